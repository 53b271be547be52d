package ble.controller;

import static ble.controller.MainActivityTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ble.robot.StandInRobot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private final ControllerModel model = ControllerModel.getInstance();
    private StandInRobot robot;

    @Before
    public void connect() {
        robot = MainActivityTest.launchWithRobotInRange();
        robot.accept();
    }

    @Test
    public void phCalibrationRepeatsUntilTheRobotReportsIt() throws InterruptedException {
        model.startPhCalibration();
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x48, 0x01, 0x4b), robot.lastFrame());
        assertFalse(model.phCalibrated);
        int written = robot.written.size();
        // After about a second, the first frame written since the snapshot is the same start frame
        // again, sent while phCalibrationTimer is still running.
        Thread.sleep(1000);
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x48, 0x01, 0x4b), robot.written.get(written));

        robot.send(frame(0xaa, 0x55, 0x03, 0x49, 0x41, 0x8c));
        assertNull(model.phCalibrationTimer);
        assertTrue(model.phCalibrated);
        // The stop frame is third from last and the pH query is last; the frame between them is
        // not checked.
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x48, 0x00, 0x4a), robot.written.get(robot.written.size() - 3));
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x43, 0x00, 0x45), robot.lastFrame());
    }

    @Test
    public void temperatureCalibrationSendsTheOffsetToTheReferenceUntilTheRobotReportsIt() {
        model.temperature = 25;
        // With the model at 25 degrees, a 26.5 reference sends 0x00 0x0f (1.5 in tenths) and 23,
        // which is 2.0 below, sends 0x80 0x14.
        model.startTemperatureCalibration(26.5f);
        assertArrayEquals(frame(0xaa, 0x55, 0x05, 0x47, 0x01, 0x00, 0x0f, 0x5b), robot.lastFrame());
        model.startTemperatureCalibration(23);
        assertArrayEquals(frame(0xaa, 0x55, 0x05, 0x47, 0x01, 0x80, 0x14, 0xe0), robot.lastFrame());
        assertFalse(model.temperatureCalibrated);

        robot.send(frame(0xaa, 0x55, 0x03, 0x49, 0x81, 0xcc));
        assertNull(model.temperatureCalibrationTimer);
        assertTrue(model.temperatureCalibrated);
        assertArrayEquals(frame(0xaa, 0x55, 0x05, 0x47, 0x00, 0x80, 0x14, 0xdf), robot.written.get(robot.written.size() - 2));
        assertArrayEquals(frame(0xaa, 0x55, 0x03, 0x42, 0x00, 0x44), robot.lastFrame());
    }
}
