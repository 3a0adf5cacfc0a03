/*
 * Starts BillingActivity under Robolectric and checks what it forwards: deep links from both the
 * launch intent and later intents reach Unity in order. A billing result that arrives before
 * BillingWrapper exists is counted, both in analytics and in a shared-preferences counter.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.beltatia.RecordingAnalytics
import com.beltatia.awaitUntil
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import com.beltatia.unity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {

    @Test
    fun unityReceivesTheLaunchLinkAndEachNewOne() {
        UnityPlayer.messages.clear()
        val controller = Robolectric.buildActivity(BillingActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("game://shop"))).setup()
        awaitUntil { unity("onDeepLinkReceived").isNotEmpty() }
        // newIntent delivers a second link to the running activity, which forwards it just like
        // the launch link.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("game://event/7")))
        awaitUntil { unity("onDeepLinkReceived").size == 2 }
        assertEquals(listOf("game://shop", "game://event/7"), unity("onDeepLinkReceived"))
    }

    @Test
    fun aBillingResultBeforeBillingStartsIsCounted() {
        val analytics = RecordingAnalytics()
        AnalyticsWrapper.instance = analytics
        BillingWrapper.instance = null
        val activity = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        // Only the first request code is counted. The second call, with request code 1, leaves
        // both the analytics and the counter unchanged.
        activity.onActivityResult(5621, Activity.RESULT_OK, null)
        activity.onActivityResult(1, Activity.RESULT_OK, null)
        // Activity.RESULT_OK is -1, which is the resultCode recorded in the event.
        assertEquals(listOf("IAP_00_TMP_NullCheckHit" to mapOf("resultCode" to "-1")), analytics.events)
        assertEquals(1, activity.getSharedPreferences("_tmp_counter", 0).getInt("nullCheckCounter", 0))
    }
}
