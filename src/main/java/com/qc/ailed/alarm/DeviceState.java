/*
 * Singleton that persists the chosen device's name and address, and a connected flag, through the
 * shared PrefsHelper under fixed keys.
 */
package com.qc.ailed.alarm;

import com.qc.ailed.MyApplication;
import com.qc.ailed.model.BleDevice;

public class DeviceState {
    private static DeviceState instance = new DeviceState();
    /**
     * Fetched once, when the singleton is built on first use of the class.
     */
    private PrefsHelper prefs = MyApplication.COMPANION.getManager();

    public static DeviceState getInstance() {
        return instance;
    }

    private DeviceState() {
    }

    public void saveDevice(BleDevice bleDevice) {
        prefs.putString("deviceName", bleDevice.getName());
        prefs.putString("deviceAddress", bleDevice.getAddress());
    }

    public void setConnected(boolean isConnected) {
        prefs.putBoolean("connectStatu", isConnected);
    }

    public String getDeviceAddress() {
        // Null until a device has been saved.
        return prefs.getString("deviceAddress", null);
    }

    public boolean isConnected() {
        return prefs.getBoolean("connectStatu", false);
    }
}
