/*
 * Robolectric tests of AnalyticsWrapper against a local AnalyticsCollector. Each test points the
 * Topaz client at the collector, calls the static wrapper methods, forces or waits for an upload,
 * and inspects the uploaded batches and events. The wrapper and client state is static, so setUp
 * clears what an earlier test left behind.
 */
package com.beltatia.platform_unity.services.analytics

import android.app.Activity
import com.beltatia.awaitUntil
import com.beltatia.platform.services.analytics.topaz.Constants
import com.beltatia.platform.services.analytics.topaz.TopazClient
import com.beltatia.stubs.AnalyticsCollector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AnalyticsWrapperTest {
    private val collector = AnalyticsCollector()
    /**
     * The activity is created and resumed before any test runs, so the pause and resume calls
     * below drive real lifecycle changes.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    @Before
    fun setUp() {
        Constants.COLLECTOR_URL = collector.url
        Constants.IS_LOGGABLE = false
        // Cleared so each test's Init sets the client up again instead of keeping the last test's
        // client.
        TopazClient.initialized = false
        // Header and extra data are static too; emptying them keeps one test's values out of the
        // next.
        AnalyticsWrapper.SetHeader(HashMap())
        AnalyticsWrapper.SetExtraData(HashMap())
    }

    @After
    fun tearDown() = collector.close()

    private fun initWithInstallValues() = AnalyticsWrapper.Init(
        activity, false, "app-1", "account-1", "first-1", "current-1",
        "2024-01-02T10:00:00Z", "2024-03-04T23:30:00Z", "1.0", "10", true, 3,
    )

    /**
     * Triggers an upload and waits until the collector holds more events than before, then returns
     * every event so far as a name and its params.
     */
    private fun upload(): List<Pair<String, Map<*, *>>> {
        val count = collector.events().size
        AnalyticsWrapper.TriggerAllEventsUpload()
        awaitUntil { collector.events().size > count }
        return collector.events().map { it["name"].asString to com.google.gson.Gson().fromJson(it["params"], Map::class.java) }
    }

    @Test
    fun initSetsUpTheClientWithTheInstallValuesAndOpensTheSession() {
        initWithInstallValues()
        AnalyticsWrapper.LogEvent("start", HashMap(), false)
        upload()
        val install = collector.uploads[0].getAsJsonObject("install")
        assertEquals("app-1", install["appId"].asString)
        // Only the date part of each install timestamp is sent: 2024-03-04T23:30:00Z arrives as
        // 2024-03-04.
        assertEquals("2024-01-02", install["firstInstallDate"].asString)
        assertEquals("2024-03-04", install["currentInstallDate"].asString)
        assertTrue(install["isReinstall"].asBoolean)
        assertEquals(3, install["sessionCount"].asInt)
        assertEquals("account-1", collector.uploads[0].getAsJsonObject("header")["accountId"].asString)
        assertTrue(collector.events()[0].has("sessionId"))
    }

    @Test
    fun theShortInitTurnsDebugOutputOn() {
        AnalyticsWrapper.Init(activity, true)
        assertTrue(Constants.IS_LOGGABLE)
        assertTrue(TopazClient.isInitialized())
        AnalyticsWrapper.LogEvent("start", HashMap(), false)
        upload()
        // The short Init leaves the install values empty.
        assertEquals("", collector.uploads[0].getAsJsonObject("install")["appId"].asString)
    }

    @Test
    fun logEventSendsMapsAndArraysWithTheExtraDataAndDoOnceOnlyOnce() {
        initWithInstallValues()
        AnalyticsWrapper.SetExtraData(mapOf("level" to "3"))
        AnalyticsWrapper.LogEvent("buy", mapOf("item" to "sword"), false)
        // The array form takes key and value arrays and a count of 2 pairs. The second tutorial
        // event is dropped as a once-only repeat, even though its params differ.
        AnalyticsWrapper.LogEvent("tutorial", arrayOf("step", "skip"), arrayOf("1", "no"), 2, true)
        AnalyticsWrapper.LogEvent("tutorial", arrayOf("step"), arrayOf("2"), 1, true)
        val events = upload()
        assertEquals(listOf("buy", "tutorial"), events.map { it.first })
        // Extra data set before logging is merged into every event's params.
        assertEquals(mapOf("item" to "sword", "level" to "3"), events[0].second)
        assertEquals(mapOf("step" to "1", "skip" to "no", "level" to "3"), events[1].second)
    }

    @Test
    fun doOnceIsRememberedByANewInit() {
        initWithInstallValues()
        AnalyticsWrapper.LogEvent("tutorial", HashMap(), true)
        // A second Init does not reset the once-only record.
        initWithInstallValues()
        AnalyticsWrapper.LogEvent("tutorial", HashMap(), true)
        AnalyticsWrapper.LogEvent("after", HashMap(), false)
        assertEquals(listOf("tutorial", "after"), upload().map { it.first })
    }

    @Test
    fun trackScreenSendsAScreenView() {
        initWithInstallValues()
        AnalyticsWrapper.TrackScreen("shop")
        assertEquals("ScreenView" to mapOf("screenName" to "shop"), upload().single())
    }

    @Test
    fun theUploadCarriesTheHeaderValuesAndModifiers() {
        initWithInstallValues()
        AnalyticsWrapper.SetHeader(mapOf("abTest" to "b", "accountId" to "from-header"))
        AnalyticsWrapper.AddHeaderModifier("abTest", "c")
        AnalyticsWrapper.LogEvent("buy", HashMap(), false)
        upload()
        val header = collector.uploads[0].getAsJsonObject("header")
        assertEquals("c", header["abTest"].asString)
        // SetHeader's accountId wins over Init's, and the modifier's c wins over the header's b,
        // while firstInstallId still comes from Init.
        assertEquals("from-header", header["accountId"].asString)
        assertEquals("first-1", header["firstInstallId"].asString)
    }

    @Test
    fun eventsThatFailToUploadStayPending() {
        initWithInstallValues()
        // Port 1 on the loopback address is expected to refuse the connection, so this upload
        // fails.
        Constants.COLLECTOR_URL = "http://127.0.0.1:1/events"
        AnalyticsWrapper.LogEvent("lost?", HashMap(), false)
        AnalyticsWrapper.TriggerAllEventsUpload()
        Constants.COLLECTOR_URL = collector.url
        // Triggers on every pass so the kept event gets another attempt once the URL is good
        // again.
        awaitUntil { AnalyticsWrapper.TriggerAllEventsUpload(); collector.events().isNotEmpty() }
        assertEquals("lost?", collector.events().single()["name"].asString)
    }

    @Test
    fun pauseAndResumeCloseAndOpenTheSession() {
        initWithInstallValues()
        controller.pause()
        // No upload is triggered here: pausing alone makes AppEnteredBackground reach the
        // collector.
        awaitUntil { collector.events().isNotEmpty() }
        val closed = collector.events().single()
        assertEquals("AppEnteredBackground", closed["name"].asString)
        controller.resume()
        // Unlike after pause, the test keeps triggering uploads until the foreground event
        // arrives.
        awaitUntil { AnalyticsWrapper.TriggerAllEventsUpload(); collector.events().size == 2 }
        val opened = collector.events().last()
        assertEquals("AppEnteredForeground", opened["name"].asString)
        // Reopening the session raises the count from 1 to 2 and gives the session a new id.
        assertEquals(2, AnalyticsWrapper.GetSessionCount())
        assertNotEquals(closed["sessionId"], opened["sessionId"])
    }

    @Test
    fun installInfoIsRecordedOnTheFirstRun() {
        initWithInstallValues()
        assertTrue(AnalyticsWrapper.IsFirstRun())
        assertTrue(AnalyticsWrapper.IsReinstall())
        // The activation date is today's date in yyyy-MM-dd form, not either install date passed
        // to Init.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), AnalyticsWrapper.GetActivationDate())
        assertEquals(1, AnalyticsWrapper.GetSessionCount())
        // Only the length of the first install id is checked, not its value.
        assertEquals(36, AnalyticsWrapper.GetFirstInstallId().length)
        assertEquals(activity.packageManager.getPackageInfo(activity.packageName, 0).versionName, AnalyticsWrapper.GetFirstInstallAppVersion())
        // Under Robolectric the device is not reported as rooted.
        assertFalse(AnalyticsWrapper.IsRooted())
    }
}
