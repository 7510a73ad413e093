/*
 * Each call opens the same private preferences file by name and reads or writes a single key.
 * Writes use apply, so the value is in memory at once and reaches disk later.
 */
package in.beltafen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's values in its SharedPreferences. A missing string reads as null, a
 * missing number as 0.
 */
public class SharedValues {
    private static final String PREFS_NAME = "beltafen_prefs";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply reports no failure, but a getString later in the same process already sees the new
     * value.
     */
    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Reads 0 both for an absent key and for a stored 0, so callers cannot tell the two apart.
     */
    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void saveLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }
}
