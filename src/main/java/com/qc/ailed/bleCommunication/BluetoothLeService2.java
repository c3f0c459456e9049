/*
 * A second bound BLE service that keeps gatts by address and, after service discovery, enables
 * notifications on the ffe4 characteristic of the ffe0 service. The adapter is fetched in
 * onCreate. A connected gatt is stored in gattConnections and announced with
 * ACTION_GATT_CONNECTED, while a disconnect or a failed status just closes it. onDestroy closes
 * every stored gatt and clears the map, and the binder it returns exposes no methods.
 */
package com.qc.ailed.bleCommunication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import java.util.UUID;

public class BluetoothLeService2 extends Service {
    private BluetoothAdapter bluetoothAdapter;
    private final String tag = "BluetoothLeService2";
    /**
     * Not synchronized; it is written from the gatt callback and read in onDestroy. Entries are
     * removed only in onDestroy, so a gatt closed after a disconnect stays here until then.
     */
    private ArrayMap<String, BluetoothGatt> gattConnections = new ArrayMap<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery starts before the gatt is stored and announced, and its result
                    // arrives in onServicesDiscovered.
                    gatt.discoverServices();
                    gattConnections.put(address, gatt);
                    Log.i(tag, "connect succeed: ");
                    broadcastAction("ACTION_GATT_CONNECTED");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt(gatt, address);
                    Log.i(tag, "connect fail ");
                }
            } else {
                // A non-success status closes the gatt without any retry, unlike
                // BluetoothLeService.
                closeGatt(gatt, address);
                Log.i(tag, "connect fail ");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                subscribeToService(gatt);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        // 外设向手机端发送指令
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
        }


    };

    /**
     * Called from onCreate, which runs before any client binds.
     */
    private void initBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Does nothing if the gatt, the service or the characteristic is missing.
     */
    private void subscribeToService(BluetoothGatt gatt) {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
                if (null != characteristic) {
                    setNotify(gatt, characteristic, true);
                }
            }
        }
    }

    private void setNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnable) {
        if (gatt != null) {
            BluetoothGattCharacteristic cha = characteristic;
            gatt.setCharacteristicNotification(cha, isEnable);

            // Only the ffe4 characteristic gets its descriptor written, and always with the enable
            // value whatever isEnable is; other characteristics only get the local notification
            // flag.
            if (UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                BluetoothGattDescriptor clientConfig = cha.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(clientConfig);
                }
            }
        }
    }

    private void closeGatt(BluetoothGatt gatt, String deviceAdress) {
        gatt.disconnect();
        gatt.close();

    }

    private void broadcastAction(String action) {
        Log.e("BluetoothLeService2", "broadcastUpdate");
        sendBroadcast(new Intent(action));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initBluetoothAdapter();
    }

    @Override
    public void onDestroy() {
        // Closes every stored gatt, including those already closed after a disconnect, and then
        // clears the map.
        for (int i = 0; i < gattConnections.size(); i++) {
            closeGatt(gattConnections.valueAt(i), gattConnections.keyAt(i));
        }
        gattConnections.clear();
        super.onDestroy();
    }

    /**
     * Declares no methods, so a client can only hold the binder.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base Service result, which does not depend on the flags passed.
        return super.onStartCommand(intent, START_FLAG_RETRY, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private final IBinder binder = new BluetoothLeService2.LocalBinder();
}
