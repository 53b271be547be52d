package ble.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import ble.robot.StandInRobot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Also passed to notifyDisconnection, so the shadow drops the link to this robot.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Casts each int to a byte so hex values above 0x7f, such as 0xaa, need no cast at the call
     * site; 0xaa becomes -86.
     */
    static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        return frame;
    }

    /** Starts the app with the stand-in robot in range; the app finds it and opens a connection. */
    static StandInRobot launchWithRobotInRange() {
        BleManager bleManager = ControllerModel.getInstance().bleManager;
        // the model lives as long as the process: each test starts with what a new scan knows
        bleManager.scannedDevices = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        StandInRobot robot = new StandInRobot(bleManager.adapter, ADDRESS);
        robot.advertise();
        return robot;
    }

    @Test
    public void startFindsTheRobotConnectsAndAsksForReadings() {
        ControllerModel model = ControllerModel.getInstance();
        StandInRobot robot = launchWithRobotInRange();
        assertFalse(model.bleManager.scanning);
        assertEquals(robot.device, model.bleManager.connectedDevice);

        robot.accept();
        assertEquals(ControllerModel.ConnectionState.CONNECTION_STATE_CONNECTED, model.connectionState);
        // onStateChanged asks in this order, so status, temperature and pH are the first three
        // writes, and the pH query is still the last frame.
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x45, 0x00, 0x47), robot.written.get(0));
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x42, 0x00, 0x44), robot.written.get(1));
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x43, 0x00, 0x45), robot.written.get(2));
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x43, 0x00, 0x45), robot.lastFrame());
        // the robot's answers reach the model once the app has subscribed to them
        robot.send(frame(0xaa, 0x55, 0x04, 0x43, 0x06, 0x09, 0x00));
        assertEquals(6.9f, model.ph, 0.001f);

        // the same address advertised again is neither added nor connected to
        model.bleManager.startScan();
        robot.advertise();
        // Scanning stays on because the repeated advertisement never reached onDeviceDiscovered,
        // which is the call that stops the scan.
        assertEquals(1, model.bleManager.scannedDevices.size());
        assertEquals(1, shadowOf(robot.device).getBluetoothGatts().size());
        assertTrue(model.bleManager.scanning);
    }

    @Test
    public void aFailedOrDroppedConnectionLeavesTheModelDisconnected() {
        ControllerModel model = ControllerModel.getInstance();
        StandInRobot robot = launchWithRobotInRange();
        BluetoothGatt gatt = model.bleManager.gatt;
        // The connecting state reaches the model at once. The failed change to disconnected then
        // closes the gatt and clears connectedDevice without accept ever being called.
        shadowOf(robot.device).simulateGattConnectionChange(
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
        assertEquals(ControllerModel.ConnectionState.CONNECTION_STATE_CONNECTING, model.connectionState);
        shadowOf(robot.device).simulateGattConnectionChange(
                BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(ControllerModel.ConnectionState.CONNECTION_STATE_DISCONNECTED, model.connectionState);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(model.bleManager.connectedDevice);

        // The second launch resets the scanned list, so the same address is found and connected
        // again, this time through accept, before the link is dropped.
        robot = launchWithRobotInRange();
        robot.accept();
        gatt = model.bleManager.gatt;
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(ControllerModel.ConnectionState.CONNECTION_STATE_DISCONNECTED, model.connectionState);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(model.bleManager.connectedDevice);
    }
}
