/*
 * Collects the LED lights found by a Bluetooth LE scan into a list, and observers re-read that
 * list each time it grows. create stops the previous manager's scan and makes a new manager the
 * current one for the process. start clears the list and starts scanning with this object as the
 * callback. Each scan hit is moved to the main thread, where addDevice filters it by name and
 * drops repeats, so the list is only ever changed on that thread.
 */
package com.qc.ailed.filter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.qc.ailed.model.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 扫描LED设备. Each LE scan result named LEDBlue.../LEDBLE... is listed once (by address) and the
 * observers are told on the main thread.
 */
public class ConnectionManager extends Observable implements BluetoothAdapter.LeScanCallback {

    /**
     * The one instance getCurrent returns; it is null until create is first called.
     */
    private static ConnectionManager current;

    private final BluetoothAdapter adapter;
    private final Activity activity;
    private final List<BleDevice> devices = new ArrayList<>();
    /**
     * True only while startLeScan has accepted this callback, so stop never calls stopLeScan for a
     * scan that did not start.
     */
    private boolean scanning;

    private ConnectionManager(BluetoothAdapter adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    /**
     * Replaces the current manager, stopping its scan, so a rescan starts with an empty list.
     */
    public static ConnectionManager create(BluetoothAdapter adapter, Activity activity) {
        if (current != null) {
            // Otherwise the old and the new manager would both keep receiving scan hits.
            current.stop();
        }
        current = new ConnectionManager(adapter, activity);
        return current;
    }

    public static ConnectionManager getCurrent() {
        return current;
    }

    public List<BleDevice> getDevices() {
        return devices;
    }

    public void start() {
        // Stopping first keeps the callback from being registered twice when start is called
        // during a scan.
        stop();
        devices.clear();
        // startLeScan returns false when the scan cannot start; scanning then stays false and no
        // hits arrive.
        scanning = adapter.startLeScan(this);
    }

    private void stop() {
        if (scanning) {
            adapter.stopLeScan(this);
            scanning = false;
        }
    }

    /**
     * Called on a binder thread; the list is only touched on the main thread, where the
     * observers read it.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDevice(device.getName(), device.getAddress());
            }
        });
    }

    private void addDevice(String name, String address) {
        // 没有名字的设备和非LED设备不要
        if (name == null || !DeviceNameFilter.isLedDevice(name)) {
            return;
        }
        BleDevice bleDevice = new BleDevice(name, address);
        // Scans report the same device many times, so only its first hit is added and notified.
        if (devices.contains(bleDevice)) {
            return;
        }
        devices.add(bleDevice);
        // notifyObservers does nothing unless setChanged is called first.
        setChanged();
        notifyObservers();
    }
}
