/*
 * Records install facts in a private SharedPreferences file the first time a session starts, and
 * counts sessions in the same file; the getters only read it. The getters mean little before
 * onSessionStart has run: the id, date and version read as null, the count as 0, and
 * isFirstInstall as true. firstRun lives only in memory, so it is true only in the process that
 * wrote the install id.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Install information kept in the app's SharedPreferences: what the first run records (an install
 * id, the date, the app's version name and whether it is a first install) and the number of
 * sessions started.
 */
object AnalyticsInfoRetriever {
    private const val PREFS_NAME = "analytics_info"
    private const val INSTALL_ID = "installId"
    private const val ACTIVATION_DATE = "activationDate"
    private const val APP_VERSION = "appVersion"
    private const val FIRST_INSTALL = "firstInstall"
    private const val SESSION_COUNT = "sessionCount"

    /**
     * Whether this process recorded the install, that is, whether this is the app's first run.
     */
    @Volatile
    private var firstRun = false

    @Synchronized
    internal fun onSessionStart(context: Context, isReinstall: Boolean) {
        val sharedPrefs = sharedPrefs(context)
        val editor = sharedPrefs.edit()
        // The install fields are written only when no install id is stored, so later sessions
        // leave them untouched.
        if (!sharedPrefs.contains(INSTALL_ID)) {
            firstRun = true
            editor.putString(INSTALL_ID, UUID.randomUUID().toString())
                .putString(ACTIVATION_DATE, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
                .putString(APP_VERSION, context.packageManager.getPackageInfo(context.packageName, 0).versionName)
                .putBoolean(FIRST_INSTALL, !isReinstall)
        }
        // A single apply stores the install fields together with the count. On the first run the
        // count goes from 0 to 1.
        editor.putLong(SESSION_COUNT, sharedPrefs.getLong(SESSION_COUNT, 0) + 1).apply()
    }

    /**
     * Needs both the in-memory flag and the stored id, so it turns false if the prefs are cleared
     * after the first session.
     */
    @JvmStatic
    fun isFirstRun(context: Context) = firstRun && sharedPrefs(context).contains(INSTALL_ID)

    /**
     * Reads true when nothing is stored yet, before the first session.
     */
    @JvmStatic
    fun isFirstInstall(context: Context) = sharedPrefs(context).getBoolean(FIRST_INSTALL, true)

    @JvmStatic
    fun getActivationDate(context: Context): String? = sharedPrefs(context).getString(ACTIVATION_DATE, null)

    @JvmStatic
    fun getSessionCount(context: Context) = sharedPrefs(context).getLong(SESSION_COUNT, 0)

    @JvmStatic
    fun getFirstInstallId(context: Context): String? = sharedPrefs(context).getString(INSTALL_ID, null)

    @JvmStatic
    fun getFirstInstallAppVersion(context: Context): String? = sharedPrefs(context).getString(APP_VERSION, null)

    private fun sharedPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
