/*
 * Feeds robot frames straight into the BLE manager's GATT callback and checks the readings the
 * model takes from them in both protocols, then checks what pausing MainActivity writes to shared
 * preferences. Frames are 0xaa 0x55, a length byte, a type (0x42 temperature, 0x43 pH, 0x44
 * battery, 0x45 status), data bytes and a last byte.
 */
package ble.controller;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;

import ble.config.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReceiveAndSaveTest {
    private final ControllerModel model = ControllerModel.getInstance();

    /**
     * Puts back the shared default that the old-protocol test turns off.
     */
    @After
    public void newProtocol() {
        AppConfig.getInstance().newProtocol = true;
    }

    /** Hands a frame to the app as the robot's notification. */
    private void receive(int... bytes) {
        // No robot or connection is involved: the callback gets a null gatt and a characteristic
        // with a random UUID that carries the frame.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(MainActivityTest.frame(bytes));
        model.bleManager.gattCallback.onCharacteristicChanged(null, characteristic);
    }

    @Test
    public void newProtocolReportsUpdateTheModel() {
        // The last byte here is 0x00 rather than a checksum, and the length byte 0x03 in the
        // status frames does not match their nine bytes, yet all of these frames are still read.
        receive(0xaa, 0x55, 0x06, 0x42, 0x01, 0x02, 0x05, 0x03, 0x00);
        assertEquals(25.3f, model.temperature, 0.001f);
        receive(0xaa, 0x55, 0x06, 0x42, 0x00, 0x00, 0x04, 0x05, 0x00);
        assertEquals(-4.5f, model.temperature, 0.001f);
        receive(0xaa, 0x55, 0x04, 0x43, 0x07, 0x02, 0x00);
        assertEquals(7.2f, model.ph, 0.001f);
        receive(0xaa, 0x55, 0x05, 0x44, 0x00, 0x08, 0x07, 0x00);
        assertEquals(87f, model.battery, 0.001f);
        receive(0xaa, 0x55, 0x03, 0x45, 0x01, 0x00, 0x00, 0x00, 0x00);
        assertEquals(ControllerModel.AutoCleanMode.AUTO_CLEAN_MODE_POLL_WALL, model.cleanMode);
        receive(0xaa, 0x55, 0x03, 0x45, 0x03, 0x00, 0x00, 0x00, 0x00);
        assertEquals(ControllerModel.AutoCleanMode.AUTO_CLEAN_MODE_THREE_TIMES_FLOOR_ONCE_WALL, model.cleanMode);
    }

    @Test
    public void oldProtocolReportsAreCheckedBeforeTheyAreRead() {
        AppConfig.getInstance().newProtocol = false;
        // Each frame's last byte is the low byte of the sum of all the bytes before it:
        // 0xaa+0x55+0x06+0x42+0x00+0x02+0x05+0x03 = 0x151 gives 0x51. Compared with the
        // new-protocol frames, the byte after the type is swapped: 0x00 goes with 25.3 and 0x01
        // with -4.5.
        receive(0xaa, 0x55, 0x06, 0x42, 0x00, 0x02, 0x05, 0x03, 0x51);
        assertEquals(25.3f, model.temperature, 0.001f);
        receive(0xaa, 0x55, 0x06, 0x42, 0x01, 0x00, 0x04, 0x05, 0x51);
        assertEquals(-4.5f, model.temperature, 0.001f);
        receive(0xaa, 0x55, 0x04, 0x43, 0x06, 0x08, 0x54);
        assertEquals(6.8f, model.ph, 0.001f);
        receive(0xaa, 0x55, 0x05, 0x44, 0x00, 0x06, 0x02, 0x50);
        assertEquals(62f, model.battery, 0.001f);

        // a wrong checksum, or a length byte that does not fit the frame, changes nothing
        receive(0xaa, 0x55, 0x04, 0x43, 0x09, 0x01, 0x00);
        receive(0xaa, 0x55, 0x05, 0x43, 0x09, 0x01, 0x51);
        assertEquals(6.8f, model.ph, 0.001f);
    }

    @Test
    public void savingLeavesTheSettingsInUserSettings() {
        Context context = RuntimeEnvironment.getApplication();
        model.autoMode = true;
        model.cleanMode = ControllerModel.AutoCleanMode.AUTO_CLEAN_MODE_ONCE_FLOOR_ONCE_WALL;
        model.autoCleanDuration = 5400;
        Robolectric.buildActivity(MainActivity.class).setup().pause();

        // Settings are stored by name: the enum as its constant name and the duration as a long.
        SharedPreferences saved = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        assertEquals(true, saved.getBoolean("AUTO_MODE_ENABLE_KEY", false));
        assertEquals("AUTO_CLEAN_MODE_ONCE_FLOOR_ONCE_WALL", saved.getString("AUTO_MODE_STATE_KEY", null));
        assertEquals(5400, saved.getLong("AUTO_CLEAN_MODE_DURATION_KEY", 0));
    }
}
