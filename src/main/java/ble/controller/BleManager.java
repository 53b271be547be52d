/*
 * Wraps the Android Bluetooth LE adapter for one controller. It scans for devices and keeps a list
 * of distinct ones by address, opens a GATT connection, and writes to or subscribes to
 * characteristics looked up by UUID string. Results flow back through two callback objects, which
 * forward scan hits, connection changes, service discovery and incoming notifications to the
 * ControllerModel held in controller. Writes and notification changes need a prior connect and a
 * successful service discovery; before that, the service lookup finds nothing and the call returns
 * after a warning.
 */
package ble.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "BLEManager";
    /**
     * Null when the device has no Bluetooth adapter, and only the constructor checks for that.
     * startScan and stopScan need it to be non-null.
     */
    public BluetoothAdapter adapter;

    public boolean scanning;
    /**
     * Created by the first scan result and only grown after that. Nothing in this class clears it
     * between scans.
     */
    public ArrayList<BluetoothDevice> scannedDevices;

    /**
     * Filled by onServicesDiscovered and reset to null when a connection fails or drops, so a
     * later lookup does not search the services of an old connection.
     */
    public ArrayList<BluetoothGattService> services;
    public BluetoothDevice connectedDevice;
    /**
     * Set by connect and used by every write and notification call, so writeData and
     * setNotification must not run before connect.
     */
    public BluetoothGatt gatt;

    public ControllerCallback controller;

    public BleManager() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) Log.i(TAG, "BLEManager: is null zed");
        else {
            Log.i(TAG, "");

        }

        // ControllerModel's constructor assigns itself to this field right after it creates the
        // manager. For the manager the model owns, the value fetched here is replaced.
        controller = ControllerModel.getInstance();
        scanning = false;
    }

    public void stop() {
        stopScan();
    }

    public void startScan() {
        // Records whether the platform accepted the scan, so stopScan only stops a scan that
        // actually started.
        scanning = adapter.startLeScan(scanCallback);
    }

    /**
     * BLE device scan house keepings
     */
    public void stopScan() {
        if (scanning) {
            adapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }

    /**
     * Deduplicates by hardware address. A device seen before returns early, so onDeviceFound fires
     * once per new address; for example, three hits from two addresses give two callbacks.
     */
    public BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, record) -> {
        Log.i(TAG, "found BLE device");
        Log.i(TAG, "onLeScan: zed scanBluetooth Callback");
        if (scannedDevices == null) {
            scannedDevices = new ArrayList<BluetoothDevice>();
            Log.i(TAG, "onLeScan: zed add device");
            scannedDevices.add(device);
        } else {
            for (int i = 0; i < scannedDevices.size(); i++) {
                BluetoothDevice bluetoothDevice = scannedDevices.get(i);
                if (bluetoothDevice.getAddress().equals(device.getAddress())) {
                    scannedDevices.set(i, bluetoothDevice);
                    Log.i(TAG, "");
                    // an already known device is not reported again
                    return;
                }
            }
            scannedDevices.add(device);
        }
        ((ControllerModel) controller).onDeviceFound();
    };

    public void connect(Context context, BluetoothDevice device) {
        connectedDevice = device;
        // With autoConnect false, the platform makes a direct connection attempt. The outcome
        // arrives in gattCallback.onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Matches the UUID without regard to case, so callers may pass upper- or lower-case strings.
     * Returns the first match, or null.
     */
    public BluetoothGattService findService(String id) {
        if (services == null) {
            return null;
        }// services will be null if gatt hasn't been connected yet
        for (BluetoothGattService s : services) {
            if (s.getUuid().toString().equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * service must be non-null; both callers here check findService's result first.
     */
    public BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, String id) {
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if (c.getUuid().toString().equalsIgnoreCase(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Writes a byte array to a given service and characteristic.
     */
    public void writeData(byte[] value, String serviceUUID, String characteristicUUID) {
        BluetoothGattService service = findService(serviceUUID);
        if (service == null) {
            Log.w(TAG, "Could not find service!");
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(
                service, characteristicUUID);
        if (characteristic == null) {
            Log.w(TAG, "Could not find characteristic!");
            return;
        }
        // The value is staged on the characteristic object and then sent by writeCharacteristic.
        // Completion is reported later to onCharacteristicWrite.
        characteristic.setValue(value);
        StringBuilder stringBuilder = new StringBuilder("<");
        for (byte dt : value)
            stringBuilder.append(String.format("", dt));
        Log.d(TAG, stringBuilder + ">");
        gatt.writeCharacteristic(characteristic);

    }

    public void setNotification(boolean enable, String serviceUUID, String characteristicUUID) {
        Log.d(TAG, "setNotification()");
        BluetoothGattService service = findService(serviceUUID);
        if (service == null) {
            Log.w(TAG, "Could not find service!");
            return;
        }
        // Find the characteristic on this service.
        BluetoothGattCharacteristic characteristic = findCharacteristic(
                service, characteristicUUID);
        if (characteristic == null) {
            Log.w(TAG, "Could not find characteristic!");
            return;
        }
        // Enabling takes two steps: this local subscription lets incoming changes reach
        // onCharacteristicChanged, and the descriptor write below tells the device to send.
        // Disabling mirrors both steps.
        gatt.setCharacteristicNotification(characteristic, enable);
        // the device only notifies once its client characteristic configuration says so
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) {
            Log.w(TAG, "Could not find descriptor!");
            return;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Like writeData, this write completes asynchronously, and its result is not checked here.
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Each callback forwards to the model through a cast to ControllerModel. The model updates its
     * own state and then notifies its listeners.
     */
    public BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                /**
                 * let the controller know that we've received data from device
                 */
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    Log.i(TAG, "Received Data");
                    ((ControllerModel) controller).onReceiveData(characteristic.getValue());
                }

                /**
                 * let the controller know the state of bluetooth device changed.
                 */
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // Any non-success status counts as a failure, whatever newState is. The GATT
                    // handle is closed and the connection fields are cleared before the model is
                    // told.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "fail to connect device");
                        BleManager.this.gatt.close();
                        services = null;
                        connectedDevice = null;
                        ((ControllerModel) controller).onConnectFailed();
                    } else {
                        Log.i(TAG, "connection state changed");
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Log.i(TAG, "connected device");
                            // Service discovery starts here. The model only reaches its connected
                            // state once onServicesDiscovered reports success, not at this point.
                            BleManager.this.gatt.discoverServices();
                            ((ControllerModel) controller).onConnected();
                        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                            Log.i(TAG, "connecting device");
                            ((ControllerModel) controller).onConnecting();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.i(TAG, "disconnected device");
                            // After close, the handle cannot be reused, so reconnecting means
                            // calling connect again.
                            BleManager.this.gatt.close();
                            services = null;
                            connectedDevice = null;
                            ((ControllerModel) controller).onDisconnected();
                        }

                    }
                }

                /**
                 * let the controller know the service has been successfully discovered.
                 */
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Replaces the cached list wholesale; findService searches this list.
                        services = (ArrayList<BluetoothGattService>)
                                gatt.getServices();
                        Log.i(TAG, "Found services.");
                        ((ControllerModel) controller).onServicesReady();
                    } else {
                        // No onServicesReady call is made, so the model does not move to the
                        // connected state from this discovery.
                        Log.w(TAG,
                                "Service is not successfully discovered.");
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic, int status) {
                    // Only logs the outcome; nothing here retries a failed write.
                    if (status == BluetoothGatt.GATT_SUCCESS) {// send succeeded
                        Log.i(TAG, "Sent data to device");
                    } else {// send failed
                        Log.w(TAG, "data is not sent to device.");
                    }
                }

            };
}
