package com.qc.ailed.alarm;

import com.qc.ailed.MyApplication;
import com.qc.ailed.model.BleDevice;

/**
 * prefs is read from MyApplication once, when the singleton is built at class load. The manager
 * must already be set by then.
 */
public class DeviceState {
    private static DeviceState instance = new DeviceState();
    private PrefsHelper prefs = MyApplication.COMPANION.getManager();

    public static DeviceState getInstance() {
        return instance;
    }

    private DeviceState() {
    }

    public void saveDevice(BleDevice bleDevice) {
        prefs.putString2("deviceName", bleDevice.getName());
        prefs.putString2("deviceAddress", bleDevice.getAddress());
    }

    public void setConnected(boolean isConnected) {
        prefs.putBoolean2("connectStatu", isConnected);
    }

    public String getDeviceAddress() {
        // Returns null until saveDevice has stored an address.
        return prefs.getString2("deviceAddress", null);
    }

    public boolean isConnected() {
        return prefs.getBoolean2("connectStatu", false);
    }
}
