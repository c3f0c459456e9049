/*
 * Maps a few lowercase UUID strings to display names and falls back to a caller-given default;
 * BluetoothLeService uses it to label services and characteristics.
 */
package com.qc.ailed.bleCommunication;

import java.util.HashMap;

public class UuidNames {

    private static HashMap<String, String> uuidNames = new HashMap<String, String>();

    static {
        uuidNames.put("0000ffe5-0000-1000-8000-00805f9b34fb", "Led Service");
        uuidNames.put("0000ffe9-0000-1000-8000-00805f9b34fb", "Led Characteristic");
    }

    /**
     * The lookup is an exact string match, so an uppercase UUID gets the default.
     */
    public static String getNameOrDefault(String uuidStr, String defautName) {
        String name = uuidNames.get(uuidStr);
        if (null != name) {
            return name;
        } else {
            return defautName;
        }
    }

}
