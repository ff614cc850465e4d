/*
 * Holds static helpers for string settings in the private "settings" SharedPreferences, and for
 * formatting byte counts with decimal or binary prefixes.
 */
package app.lorsaza.live;

import android.content.Context;
import android.content.SharedPreferences;

class PluginTools {

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void setSetting(Context context, String name, String value) {
        // apply() writes to disk in the background, but reads in this process see the value at
        // once.
        settings(context).edit().putString(name, value).apply();
    }

    public static String getSetting(Context context, String name, String defvalue) {
        return settings(context).getString(name, defvalue);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // Example: 2048 bytes, binary: log(2048)/log(1024) ≈ 1.1, so exp is 1, the prefix is "Ki"
        // and the result is "2.0 KiB"; 1500 bytes SI gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
