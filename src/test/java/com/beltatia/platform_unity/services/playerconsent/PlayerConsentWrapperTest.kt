/*
 * Exercises PlayerConsentWrapper under Robolectric by choosing the region through the default
 * locale, running Init with a bridge that records each callback as a "kind:value" string, and then
 * checking the order of those strings. It also checks the consent that was stored, by reading it
 * back through a fresh PlayerConsent.Builder, and the language tag that Localization derives from
 * the locale. Locale.setDefault is process-wide, so every test sets it before Init rather than
 * relying on whatever an earlier test left behind.
 */
package com.beltatia.platform_unity.services.playerconsent

import android.app.Activity
import com.beltatia.awaitUntil
import com.beltatia.platform.services.playerconsent.Localization
import com.beltatia.platform.services.playerconsent.PlayerConsent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PlayerConsentWrapperTest {
    /**
     * awaitUntil polls this list while callbacks may append to it. A copy-on-write list lets that
     * iteration run without concurrent-modification failures.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val bridge = object : IPlayerConsentUnityAndroidCallbackBridge {
        override fun OnConsentStatusUpdated(consentStatus: Int) { calls += "status:$consentStatus" }
        override fun OnShouldAskForConsentUpdated(shouldAskForConsent: Boolean) { calls += "ask:$shouldAskForConsent" }
        override fun OnConsentResolved(consentStatus: Int) { calls += "resolved:$consentStatus" }
    }
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    @Before
    fun setUp() {
        // JUnit creates a new test instance for each test, so calls starts empty every time.
        // Clearing the singleton makes Init build a new wrapper that is tied to this test's
        // activity and bridge.
        PlayerConsentWrapper.instance = null
    }

    private fun init(locale: Locale) {
        Locale.setDefault(locale)
        PlayerConsentWrapper.Init(activity, bridge)
        // The wait is only for the first status callback. Outside a regulated region the resolved
        // callback comes before it, as the US test shows, so both are already recorded when the
        // wait ends.
        awaitUntil { calls.any { it.startsWith("status:") } }
    }

    @Test
    fun initOutsideARegulatedRegionResolvesAndAttachesTheFragmentOnce() {
        init(Locale.US)
        // In the US, which is not regulated, consent resolves at once as status 1, and resolved is
        // reported before status.
        assertEquals(listOf("resolved:1", "status:1"), calls)
        PlayerConsentFragment.attach(activity)
        activity.fragmentManager.executePendingTransactions()
        assertEquals(1, activity.fragmentManager.fragments.count { it is PlayerConsentFragment })
    }

    @Test
    fun grantAndResetAreSavedAndReachTheBridge() {
        init(Locale.FRANCE)
        assertEquals(listOf("status:0"), calls)
        PlayerConsentWrapper.grantConsent()
        // Granting in France appends three callbacks after the initial status:0: resolved:2,
        // status:2 and ask:false.
        assertEquals(listOf("status:0", "resolved:2", "status:2", "ask:false"), calls)
        assertEquals(PlayerConsent.ConsentStatus.Granted, PlayerConsent.Builder(activity).build().getCurrentConsent())
        PlayerConsentWrapper.resetConsent()
        PlayerConsentWrapper.instance.revokeConsent()
        // drop(4) skips the initial status and the three grant callbacks. Reset then reports
        // status 0 and ask true, and revoke reports status 3 and ask false.
        assertEquals(listOf("status:0", "ask:true", "status:3", "ask:false"), calls.drop(4))
        assertEquals(PlayerConsent.ConsentStatus.NotGranted, PlayerConsent.Builder(activity).build().getCurrentConsent())
    }

    @Test
    fun consentIsAskedOnlyInARegulatedRegionUntilGranted() {
        init(Locale.FRANCE)
        assertEquals(0, PlayerConsentWrapper.getCurrentConsentStatus())
        assertTrue(PlayerConsentWrapper.shouldAskForConsent())
        assertTrue(PlayerConsentWrapper.isInRegulatedRegion())
        PlayerConsentWrapper.grantConsent()
        assertFalse(PlayerConsentWrapper.shouldAskForConsent())
        Locale.setDefault(Locale.US)
        PlayerConsentWrapper.resetConsent()
        // Reset checks the region again, so after the locale switch to the US it reports status 1
        // and no longer asks for consent.
        assertEquals(1, PlayerConsentWrapper.getCurrentConsentStatus())
        assertFalse(PlayerConsentWrapper.shouldAskForConsent())
        assertFalse(PlayerConsentWrapper.isInRegulatedRegion())
    }

    @Test
    fun aNewResolvedCallbackWaitsUntilConsentIsGranted() {
        init(Locale.FRANCE)
        PlayerConsentWrapper.addNewConsentResolvedCallbackForUnity()
        assertFalse(calls.any { it.startsWith("resolved") })
        PlayerConsentWrapper.grantConsent()
        // Two resolved:2 entries are expected: one from the callback that Init registered and one
        // from the callback added here. Both are held until the grant.
        assertEquals(2, calls.count { it == "resolved:2" })
    }

    @Test
    fun theActivityStartRerunsTheCheck() {
        init(Locale.US)
        Locale.setDefault(Locale.GERMANY)
        // Driving the activity through a stop and a start makes the wrapper check the region
        // again, now under the German locale. calls[2] is the first entry after the US init's
        // resolved:1 and status:1.
        controller.pause().stop().restart().start()
        awaitUntil { calls.contains("ask:true") }
        assertEquals("status:0", calls[2])
    }

    @Test
    fun chineseGetsItsScriptFromTheCountry() {
        Locale.setDefault(Locale.TAIWAN)
        assertEquals("zh-Hant", Localization.getLocaleLanguage())
        Locale.setDefault(Locale.CHINA)
        assertEquals("zh-Hans", Localization.getLocaleLanguage())
        Locale.setDefault(Locale.FRANCE)
        assertEquals("fr", Localization.getLocaleLanguage())
    }
}
