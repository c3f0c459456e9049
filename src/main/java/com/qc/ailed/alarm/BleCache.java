/*
 * Groups Bluetooth state kept in memory: maps from string keys to names, addresses, GATT
 * characteristics, nested characteristic lists, alarm record lists and switch flags, plus a list
 * of target addresses. Every collection is non-null once the object exists, and the getters hand
 * out the live objects, so callers read and change them in place.
 */
package com.qc.ailed.alarm;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @description 蓝牙缓存类
 */
public final class BleCache {
    /**
     * CrashHandler passes each key of this map to disconnectGatt when the app crashes.
     */
    private HashMap<String, String> nameCache;
    private HashMap<String, String> addressCache;
    private HashMap<String, BluetoothGattCharacteristic> characteristicCache;
    /**
     * Each value is a list of characteristic lists, two levels deep.
     */
    private HashMap<String, ArrayList<ArrayList<BluetoothGattCharacteristic>>> serviceCache;

    public final HashMap<String, String> getNameCache() {
        return nameCache;
    }

    public final HashMap<String, String> getAddressCache() {
        return addressCache;
    }

    public final HashMap<String, BluetoothGattCharacteristic> getCharacteristicCache() {
        return characteristicCache;
    }

    public final HashMap<String, ArrayList<ArrayList<BluetoothGattCharacteristic>>> getServiceCache() {
        return serviceCache;
    }

    public final List<String> getTargetAddresses() {
        return targetAddresses;
    }

    public final HashMap<String, List<String>> getAlarmRecords() {
        return alarmRecords;
    }

    public final HashMap<String, Boolean> getSwitchStates() {
        return switchStates;
    }

    /**
     * This list is set here rather than in the constructor, but it is non-null just the same.
     */
    private List<String> targetAddresses = new ArrayList<>();
    private HashMap<String, List<String>> alarmRecords;
    private HashMap<String, Boolean> switchStates;

    public BleCache() {
        nameCache = new HashMap<String, String>();
        addressCache = new HashMap<String, String>();
        characteristicCache = new HashMap<String, BluetoothGattCharacteristic>();
        serviceCache = new HashMap<String, ArrayList<ArrayList<BluetoothGattCharacteristic>>>();
        alarmRecords = new HashMap<String,  List<String>>();
        switchStates = new HashMap<String, Boolean>();
    }


}
