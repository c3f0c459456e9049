/*
 * A bound Android service that connects to BLE lights by address, keeps one gatt per address in
 * gattConnections, and turns their notifications into app broadcasts. connect() opens a gatt whose
 * callback, once connected, stores it and starts service discovery. Discovery caches the
 * characteristics per address in AppCache and enables notifications on the ffe4 characteristic of
 * the ffe0 service. Incoming frames are either batched five at a time into a getAlarmData
 * broadcast or read as switch and light-type replies that update the cache and PreferenceStore.
 * writeData() posts writes to the main thread and splits them into 20-byte chunks. initialize()
 * must run before connect(), which uses the adapter it sets.
 */
package com.qc.ailed.bleCommunication;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import com.qc.ailed.util.AppCache;
import com.qc.ailed.util.PreferenceStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The binder hands out this instance itself, so clients in the same process call its public
 * methods directly, and the fields below are shared between those calls and the gatt callbacks.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BluetoothLeService extends Service {
    /**
     * Both are set by initialize(); connect() reads bluetoothAdapter with no null check, so
     * initialize() has to have returned true first.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the last address passed to connect(), including the retries made from the callback.
     */
    private String deviceAddress;
    /**
     * Characteristics are grouped per service in discovery order. buildServiceData replaces this
     * list on each discovery and caches the same instance, so the cache entry of the latest device
     * and this field are one object.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Holds 0 or 2, the same codes BluetoothProfile uses for disconnected and connected.
     */
    private int connectionState = STATE_DISCONNECTED;
    private boolean discovering = false;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;
    private String serviceUuid = "0000ff00-0000-1000-8000-00805f9b34fb";
    private String characteristicUuid = "0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * Holds the hex frames of the batch that is currently open; it is flushed when it reaches
     * five.
     */
    private List<String> receivedValues = new ArrayList<>();
    /**
     * Set by the frame that starts with "25" and cleared once its batch of five frames is
     * broadcast. While set, every frame counts as data unless its markers exclude it.
     */
    private boolean dataStarted = false;
    /**
     * Counts consecutive failed connection callbacks; any GATT_SUCCESS callback sets it back to 0.
     */
    private int reconnectCount = 0;
    // 管理所有的连接
    // Synchronized: the gatt callbacks, connect() and writeData() run on different threads.
    private Map<String, BluetoothGatt> gattConnections = Collections.synchronizedMap(new ArrayMap<String, BluetoothGatt>());

    /**
     * One callback is shared by every gatt this service opens. Per-device data is reached through
     * gatt.getDevice().getAddress(), while the batching fields are shared by all devices.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.e("666", "onConnectionStateChanged");
            Log.e("666", "connected status-->" + status);

            // Any non-success status counts as a failure whatever newState is; a disconnect with a
            // success status is reported rather than retried.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                reconnectCount = 0;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectionState = STATE_CONNECTED;
                    broadcastAction("ACTION_GATT_CONNECTED");

                    String deviceAddress = gatt.getDevice().getAddress();
                    Log.e("666", "Connected to GATT server.");
                    // The gatt is stored only once the link is up, so writeData() finds nothing
                    // for a device that is still connecting.
                    gattConnections.put(deviceAddress, gatt);
                    Log.i("666", "connect size-->" + gattConnections.size());

                    // The result of discovery arrives in onServicesDiscovered.
                    gatt.discoverServices();
                    discovering = true;

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connectionState = STATE_DISCONNECTED;
                    // closeGatt leaves the map entry in place, and it stays until connect() or
                    // disconnectGatt() for this address removes it.
                    closeGatt(gatt, gatt.getDevice().getAddress());
                    try {
                        // 延时两秒后再发送断开广播
                        Thread.sleep(2000);
                        broadcastAction("ACTION_GATT_DISCONNECTED");
                    } catch (InterruptedException e) {
                        // An interrupt during the delay skips the disconnect broadcast.
                        e.printStackTrace();
                    }
                    Log.e("666", "Disconnected from GATT server.");
                }
            } else {
                Log.e("666", "reconnectCount-->" + reconnectCount);
                // Allows up to three retries. Failures one to three reconnect. The fourth closes the
                // gatt, drops its entry, sends ACTION_GATT_DISCONNECTED with reconnectCount 3 and
                // resets the counter.
                if (reconnectCount < 3) {
                    reconnectCount += 1;
                    closeGatt(gatt, gatt.getDevice().getAddress());
                    Log.e("666", "connected fail,it will reconnect");
                    // connect() also overwrites deviceAddress.
                    connect(gatt.getDevice().getAddress());
                } else {
                    closeGatt(gatt, gatt.getDevice().getAddress());
                    // Removed here because closeGatt does not touch the map.
                    gattConnections.remove(gatt.getDevice().getAddress());
                    Intent intent = new Intent("ACTION_GATT_DISCONNECTED");
                    intent.putExtra("reconnectCount", reconnectCount);
                    sendBroadcast(intent);
                    // Reset after the broadcast so that the next connect() starts a fresh run of
                    // three retries.
                    reconnectCount = 0;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The cache is filled before the discovered broadcast is sent, under the address of
                // this gatt.
                buildServiceData(getGattServices(gatt), gatt.getDevice().getAddress());
                broadcastAction("ACTION_GATT_SERVICES_DISCOVERED");

                // Every service with the ffe0 uuid is handled. A missing ffe4 characteristic
                // yields null, which setNotification ignores.
                List<BluetoothGattService> gattServices = getGattServices(gatt);
                for (int i = 0; i < gattServices.size(); i++) {
                    BluetoothGattService service = gattServices.get(i);
                    if (service.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {

                        // Batching starts from an empty list each time the notifying service is
                        // found. setNotification also writes the client config descriptor.
                        receivedValues.clear();
                        BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
                        setNotification(true, gatt, notifyCharacteristic);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads are only logged here; bytesToHex gives null for an empty value.
            Log.i("666", "onCharacteristicRead values-->" + bytesToHex(characteristic.getValue()));

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i("666", "---------------写入成功-------------------");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Gives lowercase hex with two digits per byte; for example, bytes 0x25 0x0A give
            // "250a".
            String values = bytesToHex(characteristic.getValue());
            // A frame starting with 25 opens a batch even if one is already open, and frames
            // already collected are kept.
            if (values.startsWith("25")) {
                dataStarted = true;
            }
            Log.i("666", "onCharacteristicChanged values-->" + values);
            // Frames starting with 13 or cc, or ending with 31, never join a batch and fall
            // through to the reply handling below. The opening 25 frame is itself the first entry
            // unless it ends with 31.
            if (dataStarted && !(values.startsWith("13")) && !(values.endsWith("31")) && !values.toLowerCase().startsWith("cc")) {
                receivedValues.add(values);
                // For example, a frame starting with 25 followed by four more data frames makes
                // one getAlarmData broadcast and closes the batch.
                if (receivedValues.size() == 5) {
                    Intent intent = new Intent("getAlarmData");
                    // A copy: the list is cleared below, before a receiver in this process reads it.
                    intent.putExtra("data", (Serializable) new ArrayList<>(receivedValues));
                    sendBroadcast(intent);
                    receivedValues.clear();
                    dataStarted = false;
                }
            } else { // 控制开关返回的值
                // Reached when no batch is open or when a frame's markers exclude it.
                String address = gatt.getDevice().getAddress();
                // Matches frames that start with 66, end with 99 and have 24 as their third byte,
                // e.g. "66aa2499". The off state is written to the in-memory switch map and to
                // PreferenceStore under "<address>_isOpened", then broadcast without the address.
                if (values.startsWith("66") && values.endsWith("99") && values.substring(4, 6).equals("24")) {
                    AppCache.ScanManager.getInstance().getBleCache().getSwitchStates().put(address, false);// 这里记录外设的开关状态：关
                    Intent intent = new Intent("ACTION_UPDATE_SWITCH_STATU");
                    intent.putExtra("statu", false);
                    PreferenceStore.INSTANCE.putBoolean(BluetoothLeService.this, address + "_isOpened", false);
                    sendBroadcast(intent);
                } else if (values.startsWith("66") && values.endsWith("99") && values.substring(4, 6).equals("23")) {
                    Intent intent = new Intent("ACTION_UPDATE_SWITCH_STATU");
                    intent.putExtra("statu", true);
                    PreferenceStore.INSTANCE.putBoolean(BluetoothLeService.this, address + "_isOpened", true);
                    sendBroadcast(intent);
                    AppCache.ScanManager.getInstance().getBleCache().getSwitchStates().put(address, true);// 这里记录外设的开关状态：开
                } else if (values.startsWith("e2") && values.endsWith("33")) { // 返回值为e2xx33,xx指的就是灯具类型
                    Intent intent = new Intent("ACTION_SHOW_LIGHT_TYPE");
                    intent.putExtra("lightType", values);
                    sendBroadcast(intent);
                } else if (values.equals("cc233300")) { // 开开关
                    PreferenceStore.INSTANCE.putBoolean(BluetoothLeService.this, address + "_isOpened", true);
                } else if (values.equals("cc243300")) { // 关开关
                    PreferenceStore.INSTANCE.putBoolean(BluetoothLeService.this, address + "_isOpened", false);
                }
            }
        }
    };

    private final IBinder binder = new LocalBinder();

    /**
     * Lets a same-process client reach this service from the IBinder returned by onBind.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Returns null rather than an empty string for null or empty input; otherwise it returns two
     * lowercase hex digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // The mask maps negative bytes to 128–255, so -30 becomes 226 and gives "e2" rather
            // than "ffffffe2"; values below 16 get a leading 0.
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * Returns null and leaves the cache alone when gattServices is null. Otherwise it builds one
     * inner list per service, in service order, and caches it under deviceAddress, where
     * findCharacteristic() looks it up.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> buildServiceData(List<BluetoothGattService> gattServices, String deviceAddress) {
        if (gattServices == null)
            return null;
        String uuid = null;
        String unknownServiceString = "unknown service";
        String unknownCharaString = "unknown_characteristic";
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // A fresh list is made on each call, so the cache entry of an earlier device keeps its own
        // list.
        gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put("LIST_NAME", UuidNames.getNameOrDefault(uuid, unknownServiceString));
            currentServiceData.put("LIST_UUID", uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            // This local shadows the field, which is why the field is reached as
            // this.gattCharacteristics below.
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);

                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("LIST_NAME", UuidNames.getNameOrDefault(uuid, unknownCharaString));
                currentCharaData.put("LIST_UUID", uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                Log.e("666", "LIST_NAME : " + UuidNames.getNameOrDefault(uuid, unknownCharaString) + ", LIST_UUID : " + uuid);
            }
            // A list is added even for a service with no characteristics, so the outer index
            // follows the service order of getServices().
            this.gattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        // 将特征放入缓存
        AppCache.ScanManager.getInstance().getBleCache().getServiceCache().put(deviceAddress, this.gattCharacteristics);
        return this.gattCharacteristics;
    }

    /**
     * Does nothing if the gatt or the characteristic is null; with isEnable false, the descriptor
     * gets the disable value.
     */
    private void setNotification(boolean isEnable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != null && characteristic != null) {
            BluetoothGattCharacteristic cha = characteristic;
            gatt.setCharacteristicNotification(cha, isEnable);
            // The light sends notifications only once its client config descriptor enables them.
            BluetoothGattDescriptor clientConfig = cha.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (clientConfig != null) {
                clientConfig.setValue(isEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(clientConfig);
            }
        }
    }

    private void broadcastAction(String action) {
        Log.e("666", "broadcastUpdate");
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Scans the characteristics cached for deviceAddress and matches them against the parsed uuid
     * string. The break leaves only the inner loop, so a later service holding the same uuid
     * overwrites ch, and the last match wins. The result, null included, is cached only when the
     * device has cached services.
     */
    public BluetoothGattCharacteristic findCharacteristic(String characteristic, String deviceAddress) {
        BluetoothGattCharacteristic ch = null;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = AppCache.ScanManager.getInstance().getBleCache().getServiceCache().get(deviceAddress);
        if (gattCharacteristics != null) {
            for (int i = 0; i < gattCharacteristics.size(); i++) {
                for (int j = 0; j < gattCharacteristics.get(i).size(); j++) {
                    Log.i("666", "uuid:" + gattCharacteristics.get(i).get(j).getUuid());
                    if ((UUID.fromString(characteristic).equals(gattCharacteristics.get(i).get(j).getUuid()))) {
                        ch = gattCharacteristics.get(i).get(j);
                        break;
                    }
                }
            }
            AppCache.ScanManager.getInstance().getBleCache().getCharacteristicCache().put(deviceAddress, ch);
        }
        return ch;
    }

    /**
     * Returns null for a null gatt; before discovery finishes, gatt.getServices() gives an empty
     * list.
     */
    public List<BluetoothGattService> getGattServices(BluetoothGatt gatt) {
        return gatt == null ? null : gatt.getServices();
    }

    /**
     * Leaves gattConnections untouched; callers that drop the device remove the entry themselves,
     * as the give-up branch does.
     */
    public void closeGatt(BluetoothGatt gatt, String deviceAdress) {
        Log.e("666", "disconnect");
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Writes are posted here, so they run one runnable at a time on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once, and the write happens later on the main thread. The target is the ffe9
     * characteristic of the ffe5 service on the gatt stored for deviceAddress; if any of these is
     * missing, nothing is written and nothing is reported.
     */
    public void writeData(BluetoothGattCharacteristic c, final byte[] data, final String deviceAddress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = gattConnections.get(deviceAddress);
                Log.i("666", "---------------gatt:" + gatt);
                if (gatt != null) {
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"));
                    if (service != null) {
                        BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"));
                        if (ch != null) {
                            // 20 bytes is the payload of one write at the default ATT MTU of 23.
                            if (data.length <= 20) {
                                ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                ch.setValue(data);
                                gatt.writeCharacteristic(ch);
                            } else {
                                // 超过20字节时分包发送
                                for (int i = 0; i < data.length; i += 20) {
                                    byte[] surplusdata;
                                    if (i + 20 > data.length) {
                                        surplusdata = new byte[data.length - i];
                                    } else {
                                        surplusdata = new byte[20];
                                    }
                                    for (int j = 0, k = i; j < surplusdata.length; j++, k++) {
                                        surplusdata[j] = data[k];
                                    }
                                    ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    ch.setValue(surplusdata);
                                    gatt.writeCharacteristic(ch);
                                    try {
                                        // The pause follows every chunk, the last one included,
                                        // and it runs on the main thread; three chunks hold that
                                        // thread for 180 ms.
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {

                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns false when no BluetoothManager or adapter is available. The manager is fetched only
     * once, while the adapter is fetched on every call.
     */
    public boolean initialize() {
        Log.e("666", "initialize");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("666", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("666", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Any gatt already stored for the address is closed and removed first, so an address never has
     * two entries. Returning true means connectGatt was called, not that the link is up; the new
     * gatt is stored only when the callback reports it connected.
     */
    public boolean connect(final String deviceAddress) {
        Log.e("666", "connect");
        this.deviceAddress = deviceAddress;
        BluetoothGatt gatt = gattConnections.get(deviceAddress);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gattConnections.remove(deviceAddress);
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null)
            return false;
        // Forces LE transport; this four-argument overload exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            device.connectGatt(this, false, gattCallback);
        }
        Log.e("666", "device.connectGatt");
        return true;
    }

    /**
     * Nothing happens for an address that has no stored gatt, including one that is still
     * connecting.
     */
    public void disconnectGatt(String deviceAdress) {
        BluetoothGatt gatt = gattConnections.get(deviceAdress);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gattConnections.remove(deviceAdress);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
