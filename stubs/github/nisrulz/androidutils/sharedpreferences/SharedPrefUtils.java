// Stands in for SharedPrefUtils of the nisrulz android-utils library
// (github.nisrulz.androidutils.sharedpreferences), which no registry here serves.
// Written from the app's calls only: saveData (int, boolean, String), saveStringData, getStringData,
// getBooleanData and getIntData, all on the context's default SharedPreferences.
package github.nisrulz.androidutils.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SharedPrefUtils {

    private SharedPrefUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveData(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveData(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveStringData(Context context, String key, String value) {
        saveData(context, key, value);
    }

    /** The stored string, or null when none is stored under the key. */
    public static String getStringData(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** The stored boolean, or false when none is stored under the key. */
    public static boolean getBooleanData(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /** The stored int, or 0 when none is stored under the key. */
    public static int getIntData(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }
}
