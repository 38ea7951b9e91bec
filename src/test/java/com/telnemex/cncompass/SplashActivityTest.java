/*
 * Drives SplashActivity through Robolectric by registering fake sensors on the shadow
 * SensorManager, launching the splash, feeding it sensor events and then advancing the paused main
 * looper past the delayed check that a background thread posts. Each test inspects the intent the
 * splash starts: whether it is MainActivity, and the support_compass, sensor1 and sensor2 extras
 * that carry the check's answer. Sensors are always added before the activity starts.
 * SplashActivity.retryCount is static and shared with the activity, so it is reset before every
 * test.
 */
package com.telnemex.cncompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

/** Launches the app in Robolectric, the phone here: this is how it is started. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        // retryCount outlives each test, so without this reset a test could start partway through
        // the retries left behind by an earlier one.
        SplashActivity.retryCount = 0;
        // Sensors registered on this manager's shadow are the ones the activity can find, and
        // events sent through it reach the activity's listeners.
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Events go only to listeners registered at that moment, so a reading sent while the
        // splash is paused is dropped.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** Starts the splash the way the launcher does. */
    private SplashActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry stops pointing at SplashActivity.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Waits for the background thread to post the check, due about 2000 ms on. */
    private static ShadowLooper awaitCheck() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls for at most 500 × 10 ms until the latest task queued on the main looper is due at
        // least 1500 ms ahead; for example, with uptime at 1000 a check posted for 3000 passes,
        // since 3000 ≥ 2500.
        for (int i = 0; i < 500 && looper.getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 1500; i++) {
            Thread.sleep(10);
        }
        return looper;
    }

    private static void runCheck() throws InterruptedException {
        // Advancing the frozen clock by 2000 ms runs the check that was posted about 2000 ms
        // ahead.
        awaitCheck().idleFor(Duration.ofMillis(2000));
    }

    /**
     * A default of -1 means a missing extra fails the assertion instead of matching an expected 0.
     */
    private static Intent mainActivityStarted(SplashActivity splash, int supportCompass, int sensor1, int sensor2) {
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(supportCompass, started.getIntExtra("support_compass", -1));
        assertEquals(sensor1, started.getIntExtra("sensor1", -1));
        assertEquals(sensor2, started.getIntExtra("sensor2", -1));
        assertTrue(splash.isFinishing());
        return started;
    }

    @Test
    public void turningCompassOpensMainActivityWithSupport() throws Exception {
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        SplashActivity splash = launch();
        // One reading from each of the two sensors is enough for the check to report support 1.
        send(accelerometer, 0f, 0f, 9.8f);
        send(magnetic, 20f, 0f, -40f);
        runCheck();

        Intent started = mainActivityStarted(splash, 1, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        // After handing off to MainActivity, the splash has unregistered both listeners.
        assertFalse(shadowOf(sensorManager).hasListener(splash, magnetic));
        assertFalse(shadowOf(sensorManager).hasListener(splash, accelerometer));
        assertFalse(Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void leavingTheSplashDropsItsListenersAndCheckUntilItResumes() throws Exception {
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(splash, magnetic));
        // While the splash is paused this check starts nothing, which the final assertNull
        // confirms.
        runCheck();
        controller.resume();
        // Only half of the delay passes here, so the pause and resume below must drop this pending
        // check and start a new one.
        awaitCheck().idleFor(Duration.ofMillis(1000));
        controller.pause().resume();
        send(accelerometer, 0f, 0f, 9.8f);
        send(magnetic, 20f, 0f, -40f);
        runCheck();
        mainActivityStarted(splash, 1, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        // Exactly one MainActivity start, even though several checks were scheduled along the way.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void silentCompassRetriesOnRemainingSensorsThenOpensWithoutSupport() throws Exception {
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        SplashActivity splash = launch();
        // With no events, the first check starts nothing, drops the accelerometer and listens to
        // gravity instead.
        runCheck();

        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(shadowOf(sensorManager).hasListener(splash, accelerometer));
        assertTrue(shadowOf(sensorManager).hasListener(splash, gravity));
        runCheck();
        runCheck();
        // After the third silent check, the splash gives up and sends 0 in every extra.
        mainActivityStarted(splash, 0, 0, 0);
    }

    @Test
    public void noMagneticSensorOpensWithoutSupportAfterFirstCheck() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        SplashActivity splash = launch();
        runCheck();
        mainActivityStarted(splash, 0, 0, 0);
    }

    @Test
    public void rotationVectorIsTakenWhenNothingPairsWithTheMagneticField() throws Exception {
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        SplashActivity splash = launch();
        // With no accelerometer, the splash listens to the rotation vector instead of the magnetic
        // field.
        assertFalse(shadowOf(sensorManager).hasListener(splash, magnetic));
        send(rotation, 0f, 0f, 0.7071f, 0.7071f);
        runCheck();
        // The rotation vector alone counts as support, so sensor2 is 0.
        mainActivityStarted(splash, 1, Sensor.TYPE_ROTATION_VECTOR, 0);
    }
}
