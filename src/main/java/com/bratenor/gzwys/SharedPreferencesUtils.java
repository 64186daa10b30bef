/*
 * Static helpers that read and write one SharedPreferences file, named by config, for strings,
 * ints, booleans, the token and its time. Every method opens the file lazily on first use and
 * caches it in a static field, so the first caller's context decides the instance and later calls
 * ignore the context they pass. The token methods open it through APP.getAppContext, so if they
 * are the first caller they need APP.onCreate to have run. Writes use commit, which blocks until
 * the value is saved.
 */
package com.bratenor.gzwys;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /**
     * Shared by all methods; it is assigned only while null, so once set it is never replaced.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Name of the preferences file that each method opens.
     */
    private static String config;

    public static void SaveData(Context mcontext, String name, String data) {
        if (sharedPreferences == null) {
            sharedPreferences = mcontext.getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        sharedPreferences.edit()
                .putString(name, data)
                .commit();
    }

    public static void SaveData(Context mcontext, String name, int data) {
        if (sharedPreferences == null) {
            sharedPreferences = mcontext.getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        sharedPreferences.edit()
                .putInt(name, data)
                .commit();
    }

    public static void SaveData(Context mcontext, String name, boolean data) {
        if (sharedPreferences == null) {
            sharedPreferences = mcontext.getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        sharedPreferences.edit()
                .putBoolean(name, data)
                .commit();
    }

    /**
     * Returns an empty string when name is missing; the overloads below return the given default
     * instead.
     */
    public static String getData(Context mcontext, String name) {
        if (sharedPreferences == null) {
            sharedPreferences = mcontext.getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences.getString(name, "");
    }

    public static String getData(Context mcontext, String name, String data) {
        if (sharedPreferences == null) {
            sharedPreferences = mcontext.getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences.getString(name, data);
    }

    public static int getData(Context mcontext, String name, int data) {
        if (sharedPreferences == null) {
            sharedPreferences = mcontext.getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences.getInt(name, data);
    }

    public static boolean getData(Context mcontext, String name, boolean data) {
        if (sharedPreferences == null) {
            sharedPreferences = mcontext.getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences.getBoolean(name, data);
    }
    public static void setTokenTime(long tokenTime){
        if (sharedPreferences == null) {
            sharedPreferences = APP.getAppContext().getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        // Stored under the key "tokenTime"; getTokenTime returns 0 when it was never set.
        sharedPreferences.edit()
                .putLong("tokenTime", tokenTime)
                .commit();
    }

    public static long getTokenTime() {
        if (sharedPreferences == null) {
            sharedPreferences = APP.getAppContext().getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences.getLong("tokenTime",0);
    }
    /**
     * Uses the same "token" key that APP reads with getData when it builds the common request
     * header.
     */
    public static void setToken(String token){
        if (sharedPreferences == null) {
            sharedPreferences = APP.getAppContext().getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        sharedPreferences.edit()
                .putString("token", token)
                .commit();
    }

    public static String getToken() {
        if (sharedPreferences == null) {
            sharedPreferences = APP.getAppContext().getSharedPreferences(config,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences.getString("token","");
    }
}
