/*
 * Reads and writes values in the private SharedPreferences file "drivelight" through the
 * application instance. The device table is stored as one Gson JSON string under the key
 * "alldevs".
 */
package com.fl.light.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fl.light.MyApplication;
import com.fl.light.bean.DmFLGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;

public abstract class PreferenceFLUtil {
    /**
     * The TypeToken keeps the generic types, so Gson rebuilds each value as a List of DmFLGroup
     * rather than as plain maps.
     */
    public static Type alldevsType = new TypeToken<Hashtable<String, List<DmFLGroup>>>(){}.getType();

    public static Object getPreference(String defaultValue, String key) {
        SharedPreferences preferences = MyApplication.instance.getSharedPreferences("drivelight", Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    public static Hashtable getAllDevices() {
        Gson gson = new Gson();
        // With no saved entry, the default "" is parsed, and Gson returns null for empty input, so
        // callers get null instead of an empty table.
        return gson.fromJson(getPreference("", "alldevs") + "", alldevsType);
    }

    public static Boolean getBooleanPref(String key, boolean defval) {
        SharedPreferences preferences = MyApplication.instance.getSharedPreferences("drivelight", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defval);
    }

    public static void saveAllDevices(Hashtable hashtable){
        Gson gson = new Gson();
        putPreference(gson.toJson(hashtable) + "", "alldevs");
    }

    public static void putPreference(Object object,
                                 String key) {
        SharedPreferences preferences  = MyApplication.instance.getSharedPreferences("drivelight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The runtime type picks the editor method, and any other object is saved as its
        // toString() text.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, ((Integer) object).intValue());
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) object).booleanValue());
        } else if (object instanceof Float) {
            editor.putFloat(key, ((Float) object).floatValue());
        } else if (object instanceof Long) {
            editor.putLong(key, ((Long) object).longValue());
        } else {
            editor.putString(key, object.toString());
        }
        // commit writes to disk before returning, unlike apply.
        editor.commit();
    }

}
