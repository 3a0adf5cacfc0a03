package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.tfg.libs.core.Logger
import com.topfreegames.eventscatalog.catalog.libs.analytics.AppEnteredBackground
import com.topfreegames.eventscatalog.catalog.libs.analytics.AppEnteredForeground

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Class used to track if the user (player) is navigating in the app (meaning the tracked Activity
 * is in the foreground) or not (meaning the tracked Activity is hidden). It will trigger the
 * session opening and closing as well.
 */
internal class AnalyticsLifecycleTracker(
        private val analyticsManager: AnalyticsManager,
        private val trackedActivity: Activity,
        private val backgroundThreadExecutor: Executor = Executors.newSingleThreadExecutor { Thread(it, "AnalyticsLifecycleTrackerExecutor") }
) : Application.ActivityLifecycleCallbacks {

    // Session calls get the application context, never the Activity itself.
    private val applicationContext = trackedActivity.applicationContext

    override fun onActivityPaused(activity: Activity) {
        // Only the tracked Activity drives sessions; pauses and resumes of other activities in the
        // same application are ignored.
        if (activity == this.trackedActivity) {
            // The 'Activity` lifecycle methods should be called in the UI thread, so we use a
            // background thread (actually just one thread for all the executions since it's a
            // single thread executor) to avoid long operations running in the UI thread
            backgroundThreadExecutor.execute {
                Logger.log(this, "`onActivityPaused()` called - closing session")

                // The background event is sent before the session ends so it is recorded inside
                // the closing session. Tasks run in submission order on the one thread, so this
                // close never overtakes a later resume.
                analyticsManager.sendProtobufEvent(AppEnteredBackground.getDefaultInstance())
                analyticsManager.endSession(applicationContext)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity == this.trackedActivity) {
            // The 'Activity` lifecycle methods should be called in the UI thread, so we use a
            // background thread (actually just one thread for all the executions since it's a
            // single thread executor) to avoid long operations running in the UI thread
            backgroundThreadExecutor.execute {
                Logger.log(this, "`onActivityResumed()` called - opening session")

                // The session is opened first so the foreground event belongs to the new session.
                analyticsManager.startSession(applicationContext)
                analyticsManager.sendProtobufEvent(AppEnteredForeground.getDefaultInstance())
            }
        }
    }

    // Sessions follow pause and resume only; the other callbacks do nothing.
    override fun onActivityStopped(activity: Activity) { /* NOOP */ }
    override fun onActivityStarted(activity: Activity) { /* NOOP */ }
    override fun onActivityDestroyed(activity: Activity) { /* NOOP */ }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { /* NOOP */ }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { /* NOOP */ }
}
