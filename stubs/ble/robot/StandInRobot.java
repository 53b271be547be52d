/*
 * Stand-in for the pool-cleaning robot: the robot is a device, so this is only a plain stand-in
 * on Robolectric's Bluetooth shadows. It shows up in the app's scan, accepts the app's connection
 * with the robot's one service and characteristic, sends the frames its caller gives it once the app
 * has enabled notifications, and keeps the frames the app writes. It answers nothing by itself.
 */
package ble.robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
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
    private final BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private Link link;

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
        characteristic.addDescriptor(configuration);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        link = new Link(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(link);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Sends a frame to the app as a notification, if the app has enabled them. */
    public void send(byte[] frame) {
        if (!link.notifying) return;
        characteristic.hold(frame);
        link.app.onCharacteristicChanged(gatt, characteristic);
    }

    /** The last frame that reached the robot through the app's connection. */
    public byte[] lastFrame() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The robot's end of the link: hands each event on to the app and sees what the app subscribed to. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        boolean notifying;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            app.onCharacteristicWrite(gatt, written, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor == configuration) {
                // Only the client configuration descriptor counts here; notifying follows its last
                // written value and decides whether send delivers anything.
                notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    private class Characteristic extends BluetoothGattCharacteristic {
        Characteristic() {
            super(UUID.fromString(CHARACTERISTIC),
                    PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            // Unlike the plain BluetoothGattCharacteristic, whose setValue only stores the value,
            // this one also appends it to written, so every value the app sets on it is recorded.
            written.add(value);
            return super.setValue(value);
        }

        void hold(byte[] value) {
            // Sets the value without recording it, so frames the robot sends never show up in
            // written.
            super.setValue(value);
        }
    }
}
