/*
 * Thin wrapper that reads and writes string and boolean values in one private preferences file,
 * looking the file up from the stored context on every call.
 */
package com.qc.ailed.alarm;

import android.content.Context;

/**
 * Every key lives in the private "prefKey" file. Writes use commit, which blocks until
 * the file is written.
 */
public class PrefsHelper {
    private Context context;

    public PrefsHelper(Context context) {
        this.context = context;
    }

    public String getString(String key, String defaultValue) {
        return context.getSharedPreferences("prefKey", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return context.getSharedPreferences("prefKey", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        // Each put is a separate commit, so writing two keys costs two blocking writes; the commit
        // result is not passed back.
        context.getSharedPreferences("prefKey", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        context.getSharedPreferences("prefKey", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

}
