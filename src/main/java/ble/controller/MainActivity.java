/*
 * Drives the shared ControllerModel from the screen's lifecycle. Creation registers this activity
 * as the model's listeners and starts a scan. The first discovery stops the scan and connects. A
 * connected state triggers the status, temperature and pH requests. Pausing saves the model, and
 * destruction stops the BLE manager.
 */
package ble.controller;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity
        implements ControllerModel.ModelListener, ControllerModel.DiscoveryListener {

    private ControllerModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = ControllerModel.getInstance();
        // The model is shared, so a newer activity replaces these listeners.
        model.listener = this;
        model.discoveryListener = this;
        model.bleManager.startScan();
    }

    @Override
    public void onDeviceDiscovered() {
        BleManager bleManager = model.bleManager;
        bleManager.stopScan();
        bleManager.connect(this, bleManager.scannedDevices.get(bleManager.scannedDevices.size() - 1));
    }

    @Override
    public void onStateChanged() {
        if (model.connectionState == ControllerModel.ConnectionState.CONNECTION_STATE_CONNECTED) {
            model.requestStatus();
            model.requestTemperature();
            model.requestPh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        model.saveModel(this);
    }

    @Override
    protected void onDestroy() {
        model.bleManager.stop();
        super.onDestroy();
    }
}
