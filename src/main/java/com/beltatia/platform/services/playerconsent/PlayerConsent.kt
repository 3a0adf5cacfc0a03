package com.beltatia.platform.services.playerconsent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler

/**
 * The constructor is private, so instances come only from Builder.build(), which also stores the
 * shared instance; getInstance() returns null until build() has run.
 */
class PlayerConsent private constructor(context: Context) {
    // region Definitions

    private var callbacks: List<OnConsentResolvedCallback> = listOf()

    // Current status of player consent
    private var currentConsent: ConsentStatus? = null

    // Fields used for notifying listeners
    private var lastConsentStatus: ConsentStatus? = null
    private var lastShouldAskForConsentValue: Boolean = false

    // List of regulated countries
    private val regulatedCountryCodes = setOf(
            "AT",   // Austria
            "BE",   // Belgium
            "BG",   // Bulgaria
            "HR",   // Croatia
            "CY",   // Cyprus
            "CZ",   // Czech Republic
            "DK",   // Denmark
            "EE",   // Estonia
            "FI",   // Finland
            "FR",   // France
            "DE",   // Germany
            "GR",   // Greece
            "HU",   // Hungary
            "IE",   // Ireland
            "IT",   // Italy
            "LV",   // Latvia
            "LT",   // Lithuania
            "LU",   // Luxembourg
            "MT",   // Malta
            "NL",   // Netherlands
            "PL",   // Poland
            "PT",   // Portugal
            "RO",   // Romania
            "SK",   // Slovakia
            "SI",   // Slovenia
            "ES",   // Spain
            "SE",   // Sweden
            "TR",   // Turkey
            "GB",   // UK
            "BR",   // Brazil
    )


    // Used for storing consent info
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)

    // Listeners that gets notify about tipic player consent changes
    private var listeners : List<OnConsentUpdatedListener> = listOf()

    /**
     * loadConsent() must run first because shouldAskForConsent() reads currentConsent.
     * lastConsentStatus stays null, so the first posted check always sends consentStatusUpdated to
     * listeners.
     */
    init {
        loadConsent()
        lastShouldAskForConsentValue = shouldAskForConsent()
        // Posting the check lets Builder.build() register its listeners on this instance before
        // the check runs.
        checkAndTriggerCallbacksAndListeners(context)
    }

    // Resolves the pending callbacks once consent no longer needs to be asked
    private fun checkAndTriggerCallbacks() {
        // Pending callbacks are kept until consent is resolved, then each one runs exactly once
        // and the list is emptied.
        if (!shouldAskForConsent()) {
            callbacks.forEach {
                it.onConsentResolved(getCurrentConsent())
            }
            callbacks = listOf()
        }
    }

    private fun checkAndTriggerCallbacksAndListeners(context: Context) {
        // Runs the checks on the main looper, posted from a background thread
        val mainHandler = Handler(context.mainLooper)
        // The thread only posts the work, so both checks run on the main looper.
        Thread {
            mainHandler.post {
                checkAndTriggerCallbacks()
                checkAndTriggerListeners()
            }
        }.start()
    }

    private fun checkAndTriggerListeners() {
        val currentStatus = getCurrentConsent()
        // Listeners are notified only on a change, so repeated checks with the same state stay
        // silent.
        if (lastConsentStatus != currentStatus) {
            lastConsentStatus = currentStatus
            triggerConsentStatusListeners()
        }

        val currentShouldAsk = shouldAskForConsent()
        if (lastShouldAskForConsentValue != currentShouldAsk) {
            lastShouldAskForConsentValue = currentShouldAsk
            triggerShouldAskListeners()
        }
    }

    // Load consent from shared local preferences
    private fun loadConsent() {
        // Consent is stored as the enum ordinal, and a missing key falls back to Unknown. A stored
        // value outside the enum range makes valueOf throw.
        val value = sharedPreferences.getInt(SHARED_PREFERENCES_PLAYER_CONSENT_KEY, ConsentStatus.Unknown.ordinal)
        currentConsent = ConsentStatus.valueOf(value)
    }

    // Saves consent to the shared preferences so that it can be restored later
    private fun saveConsent() {
        sharedPreferences.edit()
                .putInt(SHARED_PREFERENCES_PLAYER_CONSENT_KEY, (currentConsent ?: ConsentStatus.Unknown).ordinal)
                .apply()
    }

    // Sync the stored consent status with all listeners
    private fun triggerConsentStatusListeners() {
        val consent = getCurrentConsent()
        listeners.forEach {
            it.consentStatusUpdated(consent)
        }
    }

    // Send the stored status to all listeners to sync
    private fun triggerShouldAskListeners() {
        val shouldAsk = shouldAskForConsent()
        listeners.forEach {
            it.shouldAskForConsentUpdated(shouldAsk)
        }
    }

    // endregion

    // region Static Services

    companion object {
        private var instance: PlayerConsent? = null

        private const val SHARED_PREFERENCES_TAG = "TFGGdprHelper"
        private const val SHARED_PREFERENCES_PLAYER_CONSENT_KEY = "TFG_GDPR_CONSENT_VALUE"

        // Access the instance of PlayerConsent
        @JvmStatic
        fun getInstance() : PlayerConsent? {
            return instance
        }
    }

    // endregion

    // region Public Methods

    // Adds a new listener to be notified
    fun addListener(listener : OnConsentUpdatedListener?){
        listener?.let { listeners += it }
    }

    fun addOnConsentResolvedCallback(callback : OnConsentResolvedCallback?){
        if (callback == null) {
            return
        }
        if (!shouldAskForConsent()) {
            callback.onConsentResolved(getCurrentConsent())
        } else {
            callbacks += callback
        }
    }

    // Return the current consent status, reporting unknown consent outside regulated regions as not applicable.
    //  The status can be unknown, not applicable, granted and not granted
    fun getCurrentConsent() : ConsentStatus? {
        // Because the region is read on every call, the reported status can change with the device
        // locale even when nothing is saved.
        return if (currentConsent == ConsentStatus.Unknown && !isInRegulatedRegion()) {
            // Return not applicable for non regulated regions when consent is unknown
            ConsentStatus.NotApplicable
        } else {
            // Otherwise return the stored consent
            currentConsent
        }
    }

    // Saves consent as granted, if not yet granted
    //  Do nothing in another case
    fun grantConsent() {
        // If consent is already Granted, nothing is saved and no callbacks or listeners fire.
        if (currentConsent != ConsentStatus.Granted) {
            currentConsent = ConsentStatus.Granted
            saveConsent()
            checkAndTriggerCallbacks()
            checkAndTriggerListeners()
        }
    }

    // Check if the user is on a regulated region to ask for consent
    fun isInRegulatedRegion(): Boolean {
        // This is an exact string match, so the locale country must be an uppercase two-letter
        // code to count as regulated.
        val deviceCountryCode = Localization.getLocaleCountry()
        return regulatedCountryCodes.contains(deviceCountryCode)
    }

    // If the SDK is started after the host activity starts
    //  call this function in onActivityStart of the host activity
    fun onActivityStart(context: Context) {
        // This re-runs the posted check so that region changes since the last check reach
        // callbacks and listeners.
        checkAndTriggerCallbacksAndListeners(context)
    }

    //  Removes an already added listener
    fun removeListener(listener : OnConsentUpdatedListener?) {
        listener?.let { listeners -= it }
    }

    // Clears the stored consent information
    fun resetSavedConsent() {
        sharedPreferences.edit().remove(SHARED_PREFERENCES_PLAYER_CONSENT_KEY).apply()
        // With the key removed, this reload yields Unknown, which re-opens the question in
        // regulated regions.
        loadConsent()
        checkAndTriggerCallbacks()
        checkAndTriggerListeners()
    }

    // Saves consent as not granted, if not already not granted
    //  Do nothing in another case
    fun revokeConsent() {
        if (currentConsent != ConsentStatus.NotGranted) {
            currentConsent = ConsentStatus.NotGranted
            saveConsent()
            checkAndTriggerCallbacks()
            checkAndTriggerListeners()
        }
    }

    // Check if the current situation requires asking for external consent
    //  True if the current region is regulated and when we still don't have a consent from the user
    fun shouldAskForConsent() : Boolean {
        val regulated = isInRegulatedRegion()
        // A stored NotApplicable still means consent must be asked in a regulated region. Outside
        // one, this is always false.
        return regulated && (currentConsent == ConsentStatus.Unknown || currentConsent == ConsentStatus.NotApplicable)
    }

    // endregion

    // region Enums

    // Available states of consent
    enum class ConsentStatus(val value: Int) {
        /**
         * Declaration order must stay fixed, because saved values are ordinals and valueOf reads
         * them back by index.
         */
        Unknown(0),
        NotApplicable(1),
        Granted(2),
        NotGranted(3);

        companion object {
            /**
             * This looks up by position in values(), not by the value field. For example, 2 gives
             * Granted only while the two match.
             */
            fun valueOf(value: Int) = values()[value]
        }
    }

    // endregion

    // region Builder

    // Used to create the PlayerConsent instance and configure it
    class Builder(private val context: Context) {

        // Listeners that gets notify about tipic player consent changes
        private var listeners : List<OnConsentUpdatedListener> = listOf()

        private var callbacks: List<OnConsentResolvedCallback> = listOf()

        private var useAmazonLib: Boolean = false


        fun addListener(listener : OnConsentUpdatedListener?) {
            listener?.let { listeners += it }
        }

        fun addOnConsentResolvedCallback(callback : OnConsentResolvedCallback?){
            callback?.let { callbacks += it }
        }

        // Creates the PlayerConsent instance
        fun build() : PlayerConsent {
            val consent = PlayerConsent(context)

            listeners.forEach { consent.addListener(it) }
            // If consent is already resolved, each callback runs synchronously inside build().
            // Otherwise it waits for the posted check or a later consent change.
            callbacks.forEach { consent.addOnConsentResolvedCallback(it) }

            // Each build() replaces the previously shared instance.
            instance = consent
            return consent
        }


        /**
         * Calling this method results in no effect.
         */
        @Deprecated("Calling this method results in no effect.")
        fun withAmazon() {
            // Do nothing
        }
    }

}
