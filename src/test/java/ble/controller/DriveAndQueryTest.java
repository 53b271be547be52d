package ble.controller;

import static ble.controller.MainActivityTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import ble.config.AppConfig;
import ble.robot.StandInRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveAndQueryTest {
    private final ControllerModel model = ControllerModel.getInstance();
    private StandInRobot robot;

    @Before
    public void connect() {
        robot = MainActivityTest.launchWithRobotInRange();
        robot.accept();
    }

    /**
     * AppConfig is one shared instance, so a test that switches to the old protocol would
     * otherwise leave it off for later tests.
     */
    @After
    public void newProtocol() {
        AppConfig.getInstance().newProtocol = true;
    }

    @Test
    public void driveCallsLandTheirFramesAndLeaveAutoMode() {
        // autoMode is set true before each command, so every assertFalse shows that this command
        // cleared it.
        model.autoMode = true;
        model.stop();
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x31, 0x00, 0x33), robot.lastFrame());
        assertFalse(model.autoMode);
        model.autoMode = true;
        model.turnLeft();
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x31, 0x01, 0x34), robot.lastFrame());
        assertFalse(model.autoMode);
        model.autoMode = true;
        model.turnRight();
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x31, 0x02, 0x35), robot.lastFrame());
        assertFalse(model.autoMode);

        // once the robot is gone nothing is written
        shadowOf(model.bleManager.gatt).notifyDisconnection(MainActivityTest.ADDRESS);
        int written = robot.written.size();
        model.stop();
        model.requestPh();
        assertEquals(written, robot.written.size());
    }

    @Test
    public void queriesLandTheirFramesAndTheOldProtocolAsksForStatusItsOwnWay() {
        model.requestStatus();
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x45, 0x00, 0x47), robot.lastFrame());
        model.requestTemperature();
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x42, 0x00, 0x44), robot.lastFrame());
        model.requestPh();
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x43, 0x00, 0x45), robot.lastFrame());

        AppConfig.getInstance().newProtocol = false;
        model.requestStatus();
        // With newProtocol off the status query changes its type to 0x40; only that query is
        // checked here.
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x40, 0x00, 0x42), robot.lastFrame());
    }
}
