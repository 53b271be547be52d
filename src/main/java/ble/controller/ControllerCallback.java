package ble.controller;

/**
 * What BleManager reports to: the controller model.
 */
public interface ControllerCallback {
}
