/*
 * Keeps the last picked colour in the app's default shared preferences under a single key, and
 * offers a comparator that puts the newest ColorItem first.
 */
package com.qc.ailed.alarm;

import com.google.gson.reflect.TypeToken;

public final class ColorStore {
    private static final java.lang.reflect.Type listType = new TypeToken<java.util.List<com.qc.ailed.alarm.ColorItem>>() {
    }.getType();

    private static final com.google.gson.Gson gson = new com.google.gson.Gson();

    public static final java.util.Comparator<com.qc.ailed.alarm.ColorItem> TIME_DESC = new java.util.Comparator<com.qc.ailed.alarm.ColorItem>() {
        @java.lang.Override
        public int compare(com.qc.ailed.alarm.ColorItem o1, com.qc.ailed.alarm.ColorItem o2) {
            // The arguments are swapped, so larger timestamps sort earlier: items stamped 5 and 9
            // come out as 9, then 5.
            return java.lang.Long.compare(o2.getTimestamp(), o1.getTimestamp());
        }
    };

    public static int getLastPickedColor(android.content.Context context) {
        // Returns -1 when nothing is stored, which cannot be told apart from a stored -1.
        return getPreferences(context).getInt("Colors.Keys.LAST_PICKED_COLOR", -1);
    }

    public static boolean setLastPickedColor(android.content.Context context, int color) {
        android.content.SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("Colors.Keys.LAST_PICKED_COLOR", color);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    private static android.content.SharedPreferences getPreferences(android.content.Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

}
