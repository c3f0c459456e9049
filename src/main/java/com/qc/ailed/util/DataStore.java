/*
 * Process-wide holder of the bound BluetoothLeService. save turns a hex string into bytes and
 * writes them through that service to one device address.
 */
package com.qc.ailed.util;

import com.qc.ailed.bleCommunication.BluetoothLeService;

/**
 * Keeps the bound BluetoothLeService (set by ColorMainActivity) for the screens that have no
 * connection of their own.
 */
public final class DataStore {
    /**
     * Eager singleton, so every screen reads and writes the same service reference.
     */
    public static final DataStore instance = new DataStore();
    /**
     * Null until setBluetoothService is called, and while it is null save does nothing.
     */
    private BluetoothLeService bluetoothService;

    public BluetoothLeService getBluetoothService() {
        return bluetoothService;
    }

    public void setBluetoothService(BluetoothLeService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    /**
     * Writes the hex frame to the device at the address; nothing is written before the service is
     * bound.
     */
    public void save(String address, String hexFrame) {
        if (bluetoothService != null) {
            bluetoothService.writeData(null, CommonUtils.INSTANCE.hexToBytes(hexFrame), address);
        }
    }
}
