package com.beltatia.platform_unity.services.analytics;

import android.app.Activity;
import android.content.Context;

import com.tfg.libs.core.Logger;
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.analytics.topaz.Constants;
import com.beltatia.platform.services.playerconsent.PlayerConsent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

/**
 * A Unity wrapper class for the event-tracking analytics module
 */
public class AnalyticsWrapper {

    /**
     * Null until Init runs; every method that uses it throws NullPointerException before then.
     * Billing code reads it directly.
     */
    public static IAnalyticsManager instance;

    /**
     * The application context is kept rather than the activity, so this static field does not hold
     * the activity alive.
     */
    private static Context context;

    /**
     * Replaced wholesale by SetHeader and SetExtraData and read by the modifiers at each call, so
     * later updates apply without calling Init again. Null is tolerated.
     */
    private static Map<String, String> header = new HashMap<>();
    private static Map<String, String> extraData = new HashMap<>();

    public static void AddHeaderModifier(String key, String value) {
        instance.addHeaderModifier(key, value);
    }

    /**
     * Cuts a UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ down to yyyy-MM-dd. Null in gives null
     * out; an unparsable string also gives null after printing the stack trace.
     */
    private static String FormatDateString(String date) {
        if (date == null)
            return null;

        // Locale.US keeps parsing and formatting independent of the device locale.
        SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        pattern.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));

        String parsedDate = null;
        try {
            Date dateSent = pattern.parse(date);

            pattern = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Both formats use UTC so the day is never shifted by the device time zone, e.g.
            // 23:30Z stays on the same day east of UTC.
            pattern.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
            parsedDate = pattern.format(dateSent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * Initializes analytics logging
     *
     * @param activity A reference to the current activity
     *
     * @param debug    Set SDK debug output if true, and vice - versa.
     */
    public static void Init(Activity activity, boolean debug) {
        // No ids, no dates, no reinstall flag and zero sessions.
        Init(activity, debug, null, null, null, null, null, null, null, null, false, 0);
    }

    /**
     * Initializes analytics logging
     *
     * @param activity A reference to the current activity
     *
     * @param debug    Set SDK debug output if true, and vice - versa.
     *
     * @param topazAppId Topaz specific id for the application
     */
    public static void Init(Activity activity, boolean debug, String topazAppId, String accountId, String firstInstallId,
                            String currentInstallId, String firstInstallDate, String currentInstallDate,
                            String firstInstallVersionName, String firstInstallVersionCode, boolean isReinstall,
                            int sessionCount) {

        context = activity.getApplicationContext();
        // Topaz is always enabled here, whatever ids are passed.
        instance = AnalyticsManager.init(activity, PlayerConsent.getInstance())
                .withTopaz(true)
                .withTopazAppId(topazAppId)
                .withAccountId(accountId)
                .withFirstInstallInfo(firstInstallId, FormatDateString(firstInstallDate), firstInstallVersionName, firstInstallVersionCode)
                .withCurrentInstallInfo(currentInstallId, FormatDateString(currentInstallDate))
                .withReinstallFlag(isReinstall)
                .withSessionCount(sessionCount)
                .withDebug(debug)
                .withModifier((s, map) -> {
                    // putAll overwrites any entry already in the map under the same key.
                    if (extraData != null && extraData.size() > 0)
                        map.putAll(extraData);
                })
                .withModifier((map) -> {
                    if (header != null && header.size() > 0)
                        map.putAll(header);
                })
                .finishInit();

        // Debug turns both logging flags on; outside debug neither is touched.
        if (debug) {
            Logger.setEnabled(true);
            Constants.IS_LOGGABLE = true;
        }
    }

    public static void SetHeader(Map<String, String> header) {
        AnalyticsWrapper.header = header;
    }

    public static void SetExtraData(Map<String, String> extraData) {
        AnalyticsWrapper.extraData = extraData;
    }

    public static boolean IsFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    public static boolean IsReinstall() {
        // Reinstall is defined as not being the first install.
        return !AnalyticsInfoRetriever.isFirstInstall(context);
    }

    public static boolean IsRooted() {
        // Always reports false; no check is made.
        return false;
    }

    /**
     * This will create the specified event with extra information,
     * and will add it to the events list
     *
     * @param eventName The event name
     * @param params    Key-Value-Pair event parameters.
     * @param doOnce    If true, the event is sent only once
     */
    public static void LogEvent(String eventName, Map<String, String> params, boolean doOnce) {
        // Init must have run first.
        if (doOnce)
            instance.sendEventOnce(eventName, params);
        else
            instance.sendEvent(eventName, params);
    }

    /**
     * @param eventName  The event name
     * @param paramsKey  Event parameters key
     * @param paramsVal  Event parameters value
     * @param paramsSize Size of both parameter arrays
     */
    public static void LogEvent(String eventName, String[] paramsKey, String[] paramsVal, int paramsSize, boolean doOnce) {
        // TreeMap sorts the keys, a repeated key keeps its last value and a null key throws. Both
        // arrays need at least paramsSize elements.
        Map<String, String> params = new TreeMap<>();
        for (int i = 0; i < paramsSize; i++)
            params.put(paramsKey[i], paramsVal[i]);

        LogEvent(eventName, params, doOnce);
    }

    /**
     * Returns the app activation date.
     */
    public static String GetActivationDate() {
        return AnalyticsInfoRetriever.getActivationDate(context);
    }

    public static int GetSessionCount() {
        // The cast keeps only the low 32 bits of a count beyond the int range.
        return (int) AnalyticsInfoRetriever.getSessionCount(context);
    }

    /**
     * Like the other getters, returns data only after Init has set the context.
     */
    public static String GetFirstInstallId() { return AnalyticsInfoRetriever.getFirstInstallId(context); }

    public static String GetFirstInstallAppVersion() {return AnalyticsInfoRetriever.getFirstInstallAppVersion(context); }

    /**
     * This will create a screen-navigation event with the specified screen name.
     */
    public static void TrackScreen(String screenName) {
        instance.trackScreen(screenName);
    }

    /**
     * This will trigger the upload of all pending analytics events.
     */
    public static void TriggerAllEventsUpload() {
        instance.triggerAllEventsUpload();
    }
}
