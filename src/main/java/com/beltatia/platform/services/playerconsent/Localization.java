package com.beltatia.platform.services.playerconsent;

import android.os.Build;

import java.util.Locale;

/**
 * Utility to retrieve preferred locale information found in the system object.
 */
public class Localization {

    /**
     * Localization helper to fetch the player's preferred locale country.
     *
     * @return player's system preferred locale country code
     */
    public static String getLocaleCountry() {

        // Empty when the default locale has no country, which makes getLocaleScript fall back to
        // "Hans" for Chinese.
        return Locale.getDefault().getCountry();
    }

    /**
     * Localization helper to fetch the player's preferred language
     * along with the script. The script is appended after a dash
     * only for Chinese.
     * <p>
     * Examples:
     * en
     * zh-Hans
     *
     * @return player's system preferred language and script, or only the
     * language code if the script is not required
     */
    public static String getLocaleLanguage() {

        // Computed for every language but used only when the language is "zh".
        String script = getLocaleScript();

        // Only Chinese gets a script suffix, e.g. language "zh" with script "Hant" gives
        // "zh-Hant"; every other language is returned bare.
        if (getLocaleSimpleLanguage().equals("zh"))
            return getLocaleSimpleLanguage() + "-" + script;

        return getLocaleSimpleLanguage();
    }

    /**
     * Localization helper to fetch the script code of the default locale.
     * <p>
     * When the locale has no script, Chinese in Hong Kong, Taiwan and Macau
     * is given the traditional script code <i>Hant</i>, and Chinese anywhere
     * else the simplified script code <i>Hans</i>.
     *
     * @return The script code of the locale or empty string
     * if can't be determined
     */
    public static String getLocaleScript() {

        // Locale.getScript needs API 21 (Lollipop); older devices, or locales without a script,
        // fall through to the country-based guess.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Locale.getDefault().getScript() != null
                && Locale.getDefault().getScript().length() > 0)
            return Locale.getDefault().getScript();

        else if (getLocaleSimpleLanguage().equals("zh")) {

            // Only these three countries map to "Hant"; "zh" with any other or no country gives
            // "Hans".
            if (getLocaleCountry().equals("HK")
                    || getLocaleCountry().equals("TW")
                    || getLocaleCountry().equals("MO"))
                return "Hant";
            else
                return "Hans";
        } else
            return "";
    }

    /**
     * Localization helper to fetch the player's preferred language code.
     *
     * @return player's system preferred locale language code
     */
    public static String getLocaleSimpleLanguage() {

        return Locale.getDefault().getLanguage();
    }

    /**
     * Localization helper to fetch the player's locale variant.
     *
     * @return player's system preferred locale variant
     */
    public static String getLocaleVariant() {

        return Locale.getDefault().getVariant();
    }
}
