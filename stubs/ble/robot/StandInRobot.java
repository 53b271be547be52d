/*
 * Stand-in for the pool-cleaning robot: the robot is a device, so this is only a plain stand-in
 * on Robolectric's Bluetooth shadows. It shows up in the app's scan, accepts the app's connection
 * with the robot's one service and characteristic, sends the frames its caller gives it and keeps
 * the frames the app writes. It answers nothing by itself.
 */
package ble.robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRobot {
    public static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";

    public final BluetoothDevice device;
    /** Every frame the app wrote to the robot, oldest first. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final BluetoothAdapter adapter;
    private final Characteristic characteristic = new Characteristic();
    private BluetoothGatt gatt;

    public StandInRobot(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
    }

    /** Shows up in the scans running on the adapter. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Accepts the connection the app opened last: offers the service and reports the link. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Sends a frame to the app as a notification. */
    public void send(byte[] frame) {
        characteristic.hold(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** The last frame that reached the robot through the app's connection. */
    public byte[] lastFrame() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private class Characteristic extends BluetoothGattCharacteristic {
        Characteristic() {
            super(UUID.fromString(CHARACTERISTIC),
                    PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            written.add(value);
            return super.setValue(value);
        }

        void hold(byte[] value) {
            super.setValue(value);
        }
    }
}
