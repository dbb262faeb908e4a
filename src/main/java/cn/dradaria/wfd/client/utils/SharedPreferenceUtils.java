/*
 * Saves and reads int values by key in the app's private "ZWfdClient" preferences file, so a later
 * read of a key returns what was last written under it.
 */
package cn.dradaria.wfd.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {
    private static final String NAME = "ZWfdClient";

    public static void setIntPreference(Context context, String name, int val) {
        SharedPreferences preference = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preference.edit();
        ed.putInt(name, val);
        // commit writes synchronously before returning.
        ed.commit();
    }

    public static int getIntePreference(Context context, String name, int defaultVal) {
        SharedPreferences preference = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Returns defaultVal if the key was never set.
        return preference.getInt(name, defaultVal);
    }
}
