/*
 * Holds the device state last reported over BLE and turns user actions into frames that are sent
 * through the BleManager it owns. Each frame sent starts 0xaa 0x55, followed by a length byte
 * equal to the frame size minus three, a command byte, a payload, and a checksum that is the low
 * byte of the sum of all earlier bytes. onReceiveData parses incoming notifications in one of two
 * layouts, chosen by AppConfig.newProtocol. Commands go out only in the CONNECTED state, and
 * calibration resends its start frame on a timer until the device confirms it or the link drops.
 */
package ble.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ble.config.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

public class ControllerModel implements ControllerCallback {

    /**
     * All traffic goes through this one service and characteristic: writes go to it, and
     * onServicesReady subscribes to its notifications.
     */
    public static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    public BleManager bleManager;
    public ConnectionState connectionState;
    /**
     * Cleared by every movement command and persisted by saveModel.
     */
    public boolean autoMode;
    public AutoCleanMode cleanMode;
    public DiscoveryListener discoveryListener;
    public ModelListener listener;
    /**
     * These start at 7 and 25 until the device reports. The temperature value is also the baseline
     * that calibration offsets are measured from.
     */
    public float ph, temperature;
    public float battery;
    public long autoCleanDuration;
    /**
     * Each timer is non-null only while its calibration is repeating. The timer tasks check this
     * under the model's lock to decide whether to keep going.
     */
    public Timer temperatureCalibrationTimer, phCalibrationTimer;
    /**
     * Each flag is set to false when a start frame is sent and to true when the finish frame is
     * sent. onReceiveData uses them so that a repeated confirmation finishes a calibration only
     * once.
     */
    public volatile boolean temperatureCalibrated, phCalibrated;//标定是否结束

    public ControllerModel() {
        bleManager = new BleManager();
        // Points the manager back at this instance, replacing the value its constructor fetched,
        // so that GATT callbacks reach this model.
        bleManager.controller = this;
        connectionState = ConnectionState.CONNECTION_STATE_DISCONNECTED;
        autoMode = false;
        cleanMode = AutoCleanMode.AUTO_CLEAN_MODE_POOL_FLOOR;
        ph = 7;
        temperature = 25;
        battery = 100.0f;

        temperatureCalibrated = false;
        phCalibrated = false;

    }

    /**
     * Holder idiom: the instance is built on the first call, and class initialization makes that
     * creation thread-safe.
     */
    public static ControllerModel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Leaves connectionState unchanged, because CONNECTED is set only in onServicesReady. Commands
     * are still refused at this point.
     */
    public void onConnected() {
        Log.i("ControllerModel", "onConnectDevice()");
        Log.i("ControllerModel", "set controller connected.");
        // listener must be set before any connection callback arrives, because it is called
        // without a null check.
        listener.onStateChanged();
    }

    public static class SingletonHolder {
        public static final ControllerModel INSTANCE = new ControllerModel();
    }

    public void onConnecting() {
        Log.i("ControllerModel", "onConnectingDevice()");
        connectionState = ConnectionState.CONNECTION_STATE_CONNECTING;
        listener.onStateChanged();
    }

    public void onDisconnected() {

        Log.i("ControllerModel", "onDisconnectDevice()");
        connectionState = ConnectionState.CONNECTION_STATE_DISCONNECTED;
        // stops the calibration timers; nothing is sent while disconnected
        finishPhCalibration();
        // Passes the last stored calibration target, because no new one is known here.
        finishTemperatureCalibration(AppConfig.getInstance().calibrationTemperature);
        Log.i("ControllerModel", "set controller disconnected.");
        listener.onStateChanged();
    }

    public void onDeviceFound() {
        Log.d("ControllerModel", "onDiscoverDevice()");
        // discoveryListener must be set before scanning starts, because it is called without a
        // null check.
        discoveryListener.onDeviceDiscovered();

    }

    public void onServicesReady() {
        Log.i("ControllerModel", "onDiscoverService()");
        // Notifications are requested before the state flips to CONNECTED. The descriptor write is
        // asynchronous, so it may still be pending when the first command goes out.
        bleManager.setNotification(true, SERVICE_UUID, CHARACTERISTIC_UUID);
        connectionState = ConnectionState.CONNECTION_STATE_CONNECTED;
        listener.onStateChanged();
    }

    public interface ModelListener {
        void onStateChanged();
    }

    public interface DiscoveryListener {
        void onDeviceDiscovered();
    }

    public enum ConnectionState {
        CONNECTION_STATE_DISCONNECTED,
        CONNECTION_STATE_CONNECTING,
        CONNECTION_STATE_CONNECTED,
        CONNECTION_STATE_DISCONNECTING
    }

    public enum AutoCleanMode {
        AUTO_CLEAN_MODE_POOL_FLOOR,
        AUTO_CLEAN_MODE_POLL_WALL,
        AUTO_CLEAN_MODE_ONCE_FLOOR_ONCE_WALL,
        AUTO_CLEAN_MODE_THREE_TIMES_FLOOR_ONCE_WALL
    }

    /**
     * Mirrors onDisconnected: the state is cleared first, so the finish calls only cancel the
     * timers and send nothing.
     */
    public void onConnectFailed() {
        Log.w("ControllerModel", "onFailToConnectDevice()");
        connectionState = ConnectionState.CONNECTION_STATE_DISCONNECTED;
        finishPhCalibration();
        finishTemperatureCalibration(AppConfig.getInstance().calibrationTemperature);
        listener.onStateChanged();
    }

    /**
     * Both protocol settings send the same six-byte frame. Its checksum is
     * 0xaa+0x55+0x03+0x31+0x00 = 307, whose low byte is 0x33. When not connected, the command is
     * dropped without notice.
     */
    public void stop() {
        Log.d("ControllerModel", "stop()");
        if (AppConfig.getInstance().newProtocol) {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x31, 0x00, 0x33};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
                autoMode = false;
            }
        } else {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x31, 0x00, 0x33};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
                autoMode = false;
            }
        }
    }

    /**
     * Differs from stop only in byte 4 (0x01), which raises the checksum by one to 0x34.
     */
    public void turnLeft() {
        Log.d("ControllerModel", "turnLeft()");
        if (AppConfig.getInstance().newProtocol) {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x31, 0x01, 0x34};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
                autoMode = false;
            }
        } else {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x31, 0x01, 0x34};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
                autoMode = false;
            }
        }
    }

    /**
     * Byte 4 is 0x02 and the checksum is 0x35. Like the other movement commands, it leaves
     * automatic mode.
     */
    public void turnRight() {
        Log.d("ControllerModel", "turnRight()");

        if (AppConfig.getInstance().newProtocol) {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x31, 0x02, 0x35};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
                autoMode = false;
            }
        } else {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x31, 0x02, 0x35};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
                autoMode = false;
            }
        }
    }

    /**
     * Stores autoMode, cleanMode by enum name, and autoCleanDuration in the UserSettings
     * preferences. apply() writes asynchronously, so the success log means the values were queued.
     * Any exception is logged and the success message is skipped.
     */
    public void saveModel(Context context) {
        Log.d("ControllerModel", "saveModel()");
        try {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("UserSettings",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            editor.putBoolean("AUTO_MODE_ENABLE_KEY", autoMode);
            editor.putString("AUTO_MODE_STATE_KEY",
                    cleanMode.toString());
            editor.putLong("AUTO_CLEAN_MODE_DURATION_KEY",
                    this.autoCleanDuration);
            editor.apply();
        } catch (Exception e) {
            Log.e("ControllerModel", "[ERROR] " + e);
            return;
        }
        Log.i("ControllerModel", "model was saved");
    }

    /**
     * Receives each notification value from the GATT callback and parses it as one frame. A frame
     * that matches no known pattern leaves the state unchanged.
     */
    public void onReceiveData(byte[] data) {

        Log.d("ControllerModel", "onReceiveData()");
        StringBuilder stringBuilder = new StringBuilder("<");
        for (byte dt : data)
            stringBuilder.append(String.format("", dt));
        Log.d("ControllerModel", stringBuilder.toString() + ">");
        StringBuilder parseStringBuilder = new StringBuilder("<");
        for (byte dt : data)
            parseStringBuilder.append(String.format("", dt));
        Log.d("ControllerModel", "zed parseData: " + parseStringBuilder.append(">"));
        // Old layout: a frame is accepted only if it has at least five bytes, its length byte plus
        // three equals its size, it starts 0xaa 0x55, and its last byte equals the wrapped sum of
        // all the other bytes.
        if (!AppConfig.getInstance().newProtocol) {// is old protocol
            // The sum is kept in a byte so it wraps like the sender's checksum. For example, the
            // bytes aa 55 03 31 00 sum to 307 and compare as 0x33.
            byte sum = 0;
            for (int i = 0; i < data.length - 1; i++) {
                sum += data[i];
            }

            if (data.length >= 5 && data[2] + 3 == data.length && data[0] == (byte) 0xaa && data[1] == (byte) 0x55 && data[data.length - 1] == sum) {
                if (data[2] == (byte) 0x5 && data[3] == (byte) 0x40) {
                    byte mode = data[4];
                    byte hours = data[5];
                    byte minutes = data[6];
                } else if (data[2] == (byte) 0x5 && data[3] == (byte) 0x41) {
                    byte mode = data[4];
                    byte hours = data[5];
                    byte minutes = data[6];
                } else if (data[2] == (byte) 0x6 && data[3] == (byte) 0x42) {//0xaa 0x55 len 0x42 symbol T T.T xor

                    // Byte 4 nonzero means negative, and bytes 5 to 7 are tens, units and tenths.
                    // For example, 0,2,5,3 gives 25.3 and 1,0,4,0 gives -4.0.
                    int signTemperature = 1;
                    if (data[4] != 0) {
                        signTemperature = -1;
                    }
                    temperature = (float) (signTemperature * (data[5] * 10 + data[6] + data[7] * 0.1));

                } else if (data[2] == (byte) 0x4 && data[3] == (byte) 0x43) { //0xaa 0x55 len 0x43 pH.pH xor

                    // Bytes 4 and 5 are units and tenths; for example, 7,2 gives 7.2.
                    ph = (float) (data[4] + data[5] * 0.1);// PH
                } else if (data[2] == (byte) 0x5 && data[3] == (byte) 0x44) {//0xaa 0x55 len 0x44 battery xor

                    // Three decimal digits; for example, 0,8,5 gives 85.
                    battery = data[4] * 100 + data[5] * 10 + data[6];// battery
                }

            }
        } else {// is new protocol
            // new protocol parse Data
            if (data.length == 9 && 0x06 == data[2] && 0x42 == data[3]) {// TAG 0x42 mean get temperature data
                int signTemperature = 1;
                if (data[4] != 0) {
                    signTemperature = 1;
                } else {
                    signTemperature = -1;
                }

                // Bytes 5 to 7 form a reading in tenths, which is then divided by ten. For
                // example, 2,5,3 gives 253 and then 25.3; the sign comes from byte 4 as set above.
                temperature = signTemperature * (data[5] * 100 + data[6] * 10 + data[7]);
                temperature /= 10;
                Log.d("ControllerModel", "parseData temperature: " + temperature);

            }
            if (data.length == 7 && 0x04 == data[2] && 0x43 == data[3]) {// TAG 0x43 mean get PH data
                // For example, 7,2 gives 72, and the division makes it 7.2.
                ph = (data[4] * 10 + data[5]);
                ph /= 10;
                Log.d("ControllerModel", "parseData ph: " + ph);

            }
            if (data.length == 8 && 0x05 == data[2] && 0x44 == data[3]) {// TAG 0x44 mean get battery data
                // Uses the same three-digit layout as the old protocol's battery frame.
                battery = data[4] * 100 + data[5] * 10 + data[6];
                Log.d("ControllerModel", "parseData battery: " + battery);

            }
            if (data.length == 9 && 0x03 == data[2] && 0x45 == data[3]) {// TAG 0x45 mean get status data

                // Maps the status byte to a clean mode; any other value keeps the current mode.
                switch (data[4]) {
                    case (byte) 0x00:
                        cleanMode = AutoCleanMode.AUTO_CLEAN_MODE_ONCE_FLOOR_ONCE_WALL;
                        break;
                    case (byte) 0x01:
                        cleanMode = AutoCleanMode.AUTO_CLEAN_MODE_POLL_WALL;
                        break;
                    case (byte) 0x02:
                        cleanMode = AutoCleanMode.AUTO_CLEAN_MODE_POOL_FLOOR;
                        break;
                    case (byte) 0x03:
                        cleanMode = AutoCleanMode.AUTO_CLEAN_MODE_THREE_TIMES_FLOOR_ONCE_WALL;
                        break;
                    default:
                        break;
                }


            }
            if (data.length == 9 && 0x00 == data[2]) {
                byte mode = data[3];
            }
            // In a calibration result, byte 4 equal to 0x81 confirms temperature and 0x41 confirms
            // pH. The flag checks make a repeated confirmation do nothing, because the finish call
            // has already set the flag to true.
            if (data.length == 6 && 0x03 == data[2] && 0x49 == data[3]) {// TAG 0x49 mean calibration result
                if ((byte) 0x81 == data[4] && !temperatureCalibrated) {

                    finishTemperatureCalibration(AppConfig.getInstance().calibrationTemperature);
                    // The new reading arrives as a 0x42 frame and updates temperature through the
                    // branch above.
                    requestTemperature();
                }

                if (0x41 == data[4] && !phCalibrated) {

                    finishPhCalibration();
                    requestPh();
                }
            }
        }
    }

    /**
     * The old and new protocols query with different command bytes, 0x40 and 0x45, each with a
     * matching checksum.
     */
    public void requestStatus() {
        if (AppConfig.getInstance().newProtocol) {
            // new protocol query Status
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x45, 0x00, 0x47};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            }
        } else {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x40, 0x00, 0x42};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            }
        }
    }

    /**
     * Queries pH data from the device.
     */

    public void requestPh() {
        // Both settings send the same query, and the reply is a 0x43 frame handled in
        // onReceiveData.
        if (AppConfig.getInstance().newProtocol) {
            // new protocol query PH
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                Log.d("ControllerModel", "getPHData: ");
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x43, 0x00, 0x45};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            }
        } else {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                Log.d("ControllerModel", "getPHData: ");
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x43, 0x00, 0x45};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            }
        }
    }

    /**
     * Queries temperature data from the device.
     */

    public void requestTemperature() {
        // The checksum 0x44 is the command 0x42 plus 0x02, which is what 0xaa+0x55+0x03 = 258
        // leaves after wrapping.
        if (AppConfig.getInstance().newProtocol) {
            // new protocol query temperature
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                Log.d("ControllerModel", "getTemperatureData: ");
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x42, 0x00, 0x44};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            }
        } else {
            if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
                Log.d("ControllerModel", "getTemperatureData: ");
                byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x42, 0x00, 0x44};
                bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            }
        }
    }


    /**
     * Sends the start frame (byte 4 = 1) and marks pH as not calibrated. On the first call only,
     * it starts a timer that calls this method again after 800 ms and then every 600 ms until the
     * timer is cancelled. Later calls from the timer resend the frame but do not create another
     * timer. Does nothing when not connected.
     */
    public synchronized void startPhCalibration() {
        if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
            byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x48, 0x01, 0x4b};
            StringBuilder stringBuilder = new StringBuilder("<");
            for (byte dt : data)
                stringBuilder.append(String.format("", dt));
            Log.d("ControllerModel", "zed calibratePHData: " + stringBuilder.append(">"));
            phCalibrated = false;
            bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            Log.d("", "parseData: receive Data and start thread");
            if (phCalibrationTimer == null) {
                phCalibrationTimer = new Timer();
                phCalibrationTimer.schedule(new PhCalibrationTask(), 800, 600);
            }
        }
    }


    /**
     * The timer is cancelled and cleared first, under the model's lock, so a task already waiting
     * for the lock sees null and stops. The finish frame and a pH query are sent only while
     * connected.
     */
    public synchronized void finishPhCalibration() {

        if (null != phCalibrationTimer) {
            phCalibrationTimer.cancel();
            phCalibrationTimer = null;
        }
        if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
            byte[] data = {(byte) 0xaa, 0x55, 0x03, 0x48, 0x00, 0x4a};
            StringBuilder stringBuilder = new StringBuilder("<");
            for (byte dt : data)
                stringBuilder.append(String.format("", dt));
            Log.d("ControllerModel", "zed calibratePHDataFinished: " + stringBuilder.append(">"));
            // phCalibrated becomes true only when the finish frame is actually sent.
            phCalibrated = true;
            bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            requestPh();
        }
    }

    /**
     * The target is stored in AppConfig before the connection check, so the repeating task and
     * later finish calls reuse it even if this call sends nothing.
     */
    public synchronized void startTemperatureCalibration(final float value) {
        AppConfig.getInstance().calibrationTemperature = value;
        if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
            byte[] data = {(byte) 0xaa, 0x55, 0x05, 0x47, 0x01, 0x00, 0x00, 0x00};
            // The offset is the target minus the last reported temperature, in tenths and
            // truncated toward zero, sent as a 16-bit big-endian value in bytes 5 and 6. For
            // example, a target of 27.5 with a reading of 25.0 gives 25, sent as bytes 0x00 0x19.
            if ((int) ((value - temperature) * 10) >= 0) {
                int offset = (int) ((value - temperature) * 10);
                data[5] = (byte) ((offset >> 8) & 0xff);
                data[6] = (byte) (offset & 0xff);
                Log.d("", "calibrateTemperatureData check +++ value: " + offset);
            } else {
                // The magnitude is encoded and the sign goes in the top bit of byte 5. For
                // example, a target of 24.0 with a reading of 25.5 gives 15, sent as bytes 0x80
                // 0x0F.
                int offset = (int) ((temperature - value) * 10);
                Log.d("", "calibrateTemperatureData check --- value: " + offset);
                data[5] = (byte) ((offset >> 8) & 0xff);
                data[6] = (byte) (offset & 0xff);
                // the high bit marks a negative offset
                data[5] |= 0x80;
            }
            // The checksum covers bytes 0 to 6, and the addition wraps to the low byte, as in
            // every other frame sent.
            data[data.length - 1] = (byte) (data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6]);

            StringBuilder stringBuilder = new StringBuilder("<");
            for (byte dt : data)
                stringBuilder.append(String.format("", dt));
            Log.d("ControllerModel", "zed calibrateTemperatureData value: " + value + " data: " + stringBuilder.append(">"));
            // Reset before sending, so that the 0x49 confirmation handled in onReceiveData is
            // accepted.
            temperatureCalibrated = false;
            bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
            // Created only once, so resends coming from the task itself do not stack timers.
            if (null == temperatureCalibrationTimer) {
                temperatureCalibrationTimer = new Timer();
                temperatureCalibrationTimer.schedule(new TemperatureCalibrationTask(), 800, 600);
            }
        }
    }


    /**
     * Builds the same frame as the start but with byte 4 = 0. The offset is recomputed from the
     * current temperature reading, which may have changed since the start.
     */
    public synchronized void finishTemperatureCalibration(final float value) {
        if (null != temperatureCalibrationTimer) {
            temperatureCalibrationTimer.cancel();
            temperatureCalibrationTimer = null;
        }
        if (connectionState == ConnectionState.CONNECTION_STATE_CONNECTED) {
            byte[] data = {(byte) 0xaa, 0x55, 0x05, 0x47, 0x00, 0x00, 0x00, 0x00};
            if ((int) ((value - temperature) * 10) >= 0) {
                int offset = (int) ((value - temperature) * 10);
                data[5] = (byte) ((offset >> 8) & 0xff);
                data[6] = (byte) (offset & 0xff);
            } else {
                int offset = (int) ((temperature - value) * 10);
                data[5] = (byte) ((offset >> 8) & 0xff);
                data[6] = (byte) (offset & 0xff);
                // the high bit marks a negative offset
                data[5] |= 0x80;
            }
            data[data.length - 1] = (byte) (data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6]);
            StringBuilder stringBuilder = new StringBuilder("<");
            for (byte dt : data)
                stringBuilder.append(String.format("", dt));
            Log.d("ControllerModel", "zed calibrateTemperatureDataFinished value: " + value + " data: " + stringBuilder.append(">"));
            // As with pH, the flag turns true only when the finish frame goes out.
            temperatureCalibrated = true;
            bleManager.writeData(data, SERVICE_UUID, CHARACTERISTIC_UUID);
        }
    }

    /**
     * Runs on the Timer's own thread. Holding the model's lock makes the check and the resend
     * atomic with respect to the finish methods.
     */
    public class PhCalibrationTask extends TimerTask {
        @Override
        public void run() {
            synchronized (ControllerModel.this) {
                // a finished or dropped calibration has no timer left to repeat it
                if (phCalibrationTimer != null) startPhCalibration();
            }
        }
    }

    public class TemperatureCalibrationTask extends TimerTask {
        @Override
        public void run() {
            synchronized (ControllerModel.this) {
                // Re-reads the stored target on each run, so every resend uses the latest target
                // and an offset from the newest reading.
                if (temperatureCalibrationTimer != null) startTemperatureCalibration(AppConfig.getInstance().calibrationTemperature);
            }
        }
    }
}
