package a.g.b;

import android.content.Context;

public class f {

    /**
     * The string stored under key in the preferences file named after the package (where
     * Add_RollNo keeps device_id and eno), def when there is none.
     */
    public static String q(String key, String def, Context context) {
        return context.getSharedPreferences(context.getPackageName(), 0).getString(key, def);
    }
}
