package com.ellenia.examapp.helper;

import android.content.Context;

public class PreferenceHelper {

    /**
     * The string stored under key in the preferences file named after the package (where
     * Add_RollNo keeps device_id and eno), def when there is none.
     */
    public static String getString(String key, String def, Context context) {
        // MODE_PRIVATE. Every reader and writer must use this same file name to share the values.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, def);
    }
}
