/*
 * Static helpers over one private SharedPreferences file, fetched on each call from
 * AppContext.context. The put methods and getters format the caller's key with a fixed prefix
 * under Locale.US, so putLong("frame.counter", 5) is read back by getLong3("frame.counter", 0) as
 * 5. Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background.
 */
package analytics.core;

import android.content.SharedPreferences;

import java.util.Locale;

public final class PrefsStore {
    public static void removeValue(String key) {
        // The key is used exactly as given; unlike every other method here, it gets no prefix.
        AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0).edit().remove(key).apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor edit = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0).edit();
        // Formatting with Locale.US keeps the stored key the same whatever the device locale.
        String prefKey = String.format(Locale.US, "com.flurry.sdk.%s", key);
        edit.putInt(prefKey, value);
        edit.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor edit = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0).edit();
        String prefKey = String.format(Locale.US, "com.flurry.sdk.%s", key);
        edit.putLong(prefKey, value);
        edit.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor edit = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0).edit();
        String prefKey = String.format(Locale.US, "com.flurry.sdk.%s", key);
        edit.putString(prefKey, value);
        edit.apply();
    }

    public static int getInt3(String key, int defaultValue) {
        SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
        return sharedPreferences.getInt(String.format(Locale.US, "com.flurry.sdk.%s", key), defaultValue);
    }

    public static long getLong3(String key, long defaultValue) {
        SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
        return sharedPreferences.getLong(String.format(Locale.US, "com.flurry.sdk.%s", key), defaultValue);
    }

    public static String getString2(String key, String defaultValue) {
        SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
        return sharedPreferences.getString(String.format(Locale.US, "com.flurry.sdk.%s", key), defaultValue);
    }
}
