/*
 * Stores and reads typed key-value settings in one process-wide SharedPreferences store. init must
 * run first with a Context: it opens the named private file and keeps it in a static field that
 * every getter and setter reaches through getSharedPreferences. Each typed setter boxes its value
 * and passes it to saveValue, which picks the matching put call by runtime type. Getters read
 * directly with a caller-supplied default, and the Context overloads first turn string resource
 * ids into keys.
 */
package renmevio.flaremessaging.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private static final String DEFAULT_PREFERENCE_NAME = "user_preferences";
    private static SharedPreferences mSharedPreferences;

    /**
     * A null name falls back to the default file, and calling init again replaces the store.
     */
    public static void init(Context context, String preferenceName) {
        System.out.println("# INIT HERE");
        mSharedPreferences =
                context.getSharedPreferences(
                        preferenceName != null ? preferenceName : DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Any getter or setter called before init fails here with a RuntimeException rather than a
     * null dereference.
     */
    private static SharedPreferences getSharedPreferences() {
        if (mSharedPreferences != null) {
            return mSharedPreferences;
        } else {
            throw new RuntimeException("Preference Helper is not initialized");
        }
    }

    public static void setString(String key, String value) {
        saveValue(key, value);
    }

    public static void setInt(String key, int value) {
        saveValue(key, value);
    }

    public static void setLong(String key, long value) {
        saveValue(key, value);
    }

    public static void setFloat(String key, float value) {
        saveValue(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        saveValue(key, value);
    }

    /**
     * The typed setters autobox their argument, so an int arrives as an Integer and matches that
     * branch. A value of no listed type adds nothing, yet apply still runs. apply updates the
     * in-memory store at once and writes to disk in the background.
     */
    private static void saveValue(String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.apply();
    }

    public static String getString(String key, String defaultValue) {
        return PreferenceHelper.getSharedPreferences().getString(key, defaultValue);
    }

    /**
     * Both the key and the default are looked up from resource ids through the Context.
     */
    public static String getString(Context context, int key, int defaultResId) {
        return PreferenceHelper.getSharedPreferences()
                .getString(context.getString(key), context.getString(defaultResId));
    }

    public static int getInt(String key, int defaultValue) {
        return PreferenceHelper.getSharedPreferences().getInt(key, defaultValue);
    }

    /**
     * The int default widens to long, so getLong(key, 5) yields 5L when the key is absent.
     */
    public static long getLong(String key, int defaultValue) {
        return PreferenceHelper.getSharedPreferences().getLong(key, defaultValue);
    }

    /**
     * The stored float widens to double on return, so callers get a double even though a float was
     * saved.
     */
    public static double getFloat(String key, float defaultValue) {
        return PreferenceHelper.getSharedPreferences().getFloat(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceHelper.getSharedPreferences().getBoolean(key, defaultValue);
    }

    public static boolean getBoolean(Context context, int key, boolean defaultValue) {
        return PreferenceHelper.getSharedPreferences()
                .getBoolean(context.getString(key), defaultValue);
    }
}
