/*
 * Shows a splash screen while it tests whether the device's sensors give a compass reading that
 * changes, then opens MainActivity with the result. Each resume registers the magnetic field
 * sensor with an accelerometer or gravity sensor, or else a rotation vector sensor, and schedules
 * a check two seconds later. onSensorChanged turns readings into an azimuth and counts each change
 * in motionCounter. The check launches MainActivity with support_compass 1 if any change was
 * counted; otherwise it retries with non-magnetic sensors excluded, up to sensorCount times, and
 * then launches with 0. A pause unregisters the listeners and bumps pauseCount, so a check that is
 * still pending does nothing.
 */
package com.telnemex.cncompass;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Holds the sensors whose listener is currently registered and is emptied by
     * unregisterAllSensors, while excludedSensors only grows, so an excluded type can never be
     * registered again by this instance.
     */
    List<Sensor> registeredSensors = new ArrayList<>();
    List<Sensor> excludedSensors = new ArrayList<>();
    /**
     * Counts azimuth changes since the last registerCompassSensors call, capped at 100; the
     * delayed check reads 0 as no working compass.
     */
    int motionCounter;
    float pitch;
    float roll;
    SensorManager sensorManager = null;

    /**
     * Only the leading entries are filtered, because lowPassFilter loops over the event's value
     * count; a 16-entry rotationMatrix is filled in 4x4 form, which getRotationMatrix and
     * getOrientation both accept.
     */
    float[] accelValues = new float[16];
    float[] magneticValues = new float[16];
    float[] rotationMatrix = new float[16];
    float[] inclinationMatrix = new float[16];
    private final float[] orientationAngles = new float[3];
    /**
     * These are static, so their values carry across instances of this activity in the same
     * process.
     */
    static int sensorCount;
    static int retryCount;
    static boolean paused;
    private float smoothedAzimuth = 0;
    float azimuth = 0;
    float lastAzimuth = 0;
    int heading = 0;
    /**
     * Limits motion counting to at most one update per 10 ms.
     */
    long lastUpdateTime = 0;
    boolean compassReady = false;
    /**
     * Incremented on every pause; delayedStart captures it so that a check scheduled before a
     * pause can detect that pause.
     */
    int pauseCount;

    /**
     * Adds 0, 90, 180 or 270 degrees for the display rotation and wraps the sum into [0, 360); for
     * example, raw 300 at ROTATION_90 gives (390 + 360) % 360 = 30.
     */
    private float adjustForDisplayRotation(float rawHeading) {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        float screenRotationAdjustment = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                screenRotationAdjustment = 0;
                break;
            case Surface.ROTATION_90:
                screenRotationAdjustment = 90;
                break;
            case Surface.ROTATION_180:
                screenRotationAdjustment = 180;
                break;
            case Surface.ROTATION_270:
                screenRotationAdjustment = 270;
                break;
        }

        float adjustedHeading = rawHeading + screenRotationAdjustment;
        return (adjustedHeading + 360) % 360;
    }

    /**
     * Returns 0 when no magnetic field sensor is listed; otherwise it counts every listed gravity,
     * accelerometer and rotation vector sensor, so two sensors of one type count twice. The result
     * bounds the number of retries.
     */
    private int countMotionSensors() {
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            List<Sensor> availableSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            if (containsSensorType(availableSensors, Sensor.TYPE_MAGNETIC_FIELD)) {
                int movingSensors = 0;
                for (int i = 0; i < availableSensors.size(); ++i) {
                    int sensorType = availableSensors.get(i).getType();
                    switch (sensorType) {
                        case Sensor.TYPE_GRAVITY:
                        case Sensor.TYPE_ACCELEROMETER:
                        case Sensor.TYPE_ROTATION_VECTOR: {
                            movingSensors++;
                            break;
                        }
                    }
                }
                return movingSensors;
            }
        }
        return 0;
    }

    /**
     * Scans the whole list and is true if any entry has the type; an empty list gives false.
     */
    private boolean containsSensorType(List<Sensor> list, int type) {
        boolean result = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getType() == type) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        sensorCount = countMotionSensors();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Voids the pending check and drops the listeners; onResume registers and schedules anew.
        pauseCount++;
        unregisterAllSensors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        compassReady = registerCompassSensors();
    }

    /**
     * Sends the types of the first two registered sensors, or 0 where none exists, so they must be
     * read before unregisterAllSensors clears the list; finish takes the splash off the back
     * stack.
     */
    private void startMainActivity(int supportCompass) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("support_compass",supportCompass);
        intent.putExtra("sensor1",registeredSensors.size() > 0 ? registeredSensors.get(0).getType() : 0 );
        intent.putExtra("sensor2",registeredSensors.size() > 1 ? registeredSensors.get(1).getType() : 0);
        unregisterAllSensors();
        startActivity(intent);
        finish();
    }

    // Returns true if the sensor type is already registered or was registered now.
    private boolean registerSensorType(SensorManager m,int sensorType) {
        // Starts true, so a type that is already registered succeeds without a second
        // registration; it is false when there is no default sensor of that type, the type is
        // excluded, or registerListener fails.
        boolean result = true;
        Sensor sensor = m.getDefaultSensor(sensorType);
        if (!containsSensorType(registeredSensors, sensorType)) {
            if (sensor != null && !containsSensorType(excludedSensors,sensorType)) {
                result = m.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                if (result) {
                    registeredSensors.add(sensor);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only marks sensors as excluded; callers unregister them afterwards.
     */
    public void excludeAllSensors() {
        for (int i = 0; i < registeredSensors.size(); i++) {
            Sensor s = registeredSensors.get(i);
            if (!containsSensorType(excludedSensors,s.getType())) {
                excludedSensors.add(s);
            }
        }
    }

    /**
     * Keeps both magnetic types usable. For example, if magnetic plus accelerometer shows no
     * motion, the retry registers magnetic plus gravity; if that fails too, the next attempt
     * excludes the magnetometer as well and falls back to rotation vector alone.
     */
    public void excludeAllButMagneticSensors() {
        for (int i = 0; i < registeredSensors.size(); i++) {
            Sensor s = registeredSensors.get(i);
            if (s.getType() != Sensor.TYPE_MAGNETIC_FIELD && s.getType() != Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                if (!containsSensorType(excludedSensors,s.getType())) {
                    excludedSensors.add(s);
                }
            }
        }
    }

    /**
     * The Handler binds to the calling thread's looper, so the delayed check runs on that thread
     * even though the post comes from a new thread. Each retry calls registerCompassSensors, which
     * calls this again, chaining the checks. Nothing is scheduled while paused.
     * A pause voids a check that is still pending.
     */
    public void delayedStart(int time) {
        if (paused) {
            return;
        }
        final Handler handler = new Handler();
        // Captured now and compared when the check runs; a pause in between changes pauseCount and
        // the check returns at once.
        final int pauses = pauseCount;
        final Runnable myRun = new Runnable() {
            @Override
            public void run() {
                try {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (pauses != pauseCount) {
                                return;
                            }
                            if (motionCounter == 0) {
                                // With gravity, accelerometer and rotation vector all present,
                                // sensorCount is 3, which allows three retries before
                                // support_compass 0 is sent.
                                if (sensorCount > 0 && retryCount < sensorCount) {
                                    // Retry...
                                    retryCount++;
                                    excludeAllButMagneticSensors();
                                    unregisterAllSensors();
                                    // registerCompassSensors ends with delayedStart(2000), which
                                    // schedules the next check in the chain.
                                    compassReady = registerCompassSensors();
                                } else {
                                    startMainActivity(0);
                                }
                            } else {
                                startMainActivity(1);
                            }
                        }
                    }, time);
                } catch (Exception e) {
                    Log.d("Test", "delayedStart(): " + e.getMessage());
                }
            }
        };
        new Thread(myRun).start();
    }

    /**
     * Applies exponential smoothing with factor 0.2 in place: from 0 with input 10 it gives 2,
     * then 3.6. Output must be at least as long as input; a null output returns input itself.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if ( output == null ) return input;
        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + 0.2f * (input[i] - output[i]);
        }
        return output;
    }

    public boolean registerCompassSensors() {
        boolean result = false;
        // Resets the count so that each attempt is judged only on its own readings.
        motionCounter = 0;

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            List<Sensor> l = sensorManager.getSensorList(Sensor.TYPE_ALL);
            if (containsSensorType(l, Sensor.TYPE_MAGNETIC_FIELD)) {
                if (registerSensorType(sensorManager,Sensor.TYPE_MAGNETIC_FIELD)) {
                    if (containsSensorType(l,Sensor.TYPE_ACCELEROMETER)) {
                        result = registerSensorType(sensorManager, Sensor.TYPE_ACCELEROMETER);
                    }
                    if (!result && containsSensorType(l,Sensor.TYPE_GRAVITY)) {
                        result = registerSensorType(sensorManager,Sensor.TYPE_GRAVITY);
                    }
                    // The magnetometer registered but has no partner, so it is excluded with the
                    // rest and unregistered, leaving rotation vector to be tried alone.
                    if (!result) {
                        excludeAllSensors();
                        unregisterAllSensors();
                    }
                }
                if (!result && containsSensorType(l, Sensor.TYPE_ROTATION_VECTOR)) {
                        result = registerSensorType(sensorManager,Sensor.TYPE_ROTATION_VECTOR);

                }
                if (!result) {
                    unregisterAllSensors();
                }
            }
            if (!result) {
                unregisterAllSensors();
            }
            // Scheduled whatever the result, so a device without usable sensors still reaches
            // startMainActivity(0) after the delay.
            delayedStart(2000);
        }
        return result;
    }

    /**
     * Uses the sensorManager field set by countMotionSensors or registerCompassSensors.
     */
    public void unregisterAllSensors() {
        for (int i = 0; i < registeredSensors.size(); i++) {
            Sensor s = registeredSensors.get(i);
            if (s != null) {
                sensorManager.unregisterListener(this,s);
            }
        }
        registeredSensors.clear();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        synchronized (this) {
            switch (sensorEvent.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticValues = lowPassFilter(sensorEvent.values.clone(), magneticValues);
                    // getRotationMatrix returns false while accelValues is still all zero (it
                    // reads as free fall), so no heading is set until an accelerometer or gravity
                    // reading arrives.
                    if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magneticValues)) {
                        SensorManager.getOrientation(rotationMatrix, orientationAngles);
                        azimuth = (float)(Math.toDegrees(orientationAngles[0]) + 360.0) % 360;
                        // The value is cast to int before the modulo: -0.5 degrees becomes 359.5
                        // and then 359.
                        heading = (int)(Math.toDegrees(orientationAngles[0]) + 360.0) % 360;
                    }
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    // The rotation vector path stores its filtered vector in accelValues, the same
                    // array the accelerometer path uses.
                    accelValues = lowPassFilter(sensorEvent.values.clone(), accelValues);
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, accelValues);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    azimuth = (float)(Math.toDegrees(orientationAngles[0]) + 360.0) % 360;
                    heading = (int)(Math.toDegrees(orientationAngles[0]) + 360.0) % 360;
                    break;
                case Sensor.TYPE_ORIENTATION:
                    azimuth = sensorEvent.values[0];
                    pitch = sensorEvent.values[1];
                    roll = sensorEvent.values[2];
                    // Ignore readings that are NaN or all zero.
                    if (!Float.isNaN(azimuth) && (azimuth != 0.0f || !Float.isNaN(pitch) && pitch != 0.0f || !Float.isNaN(roll) && roll != 0.0f)) {
                        float adjustedAzimuth = adjustForDisplayRotation(azimuth);
                        // Unwraps across north before blending: adjusted 10 against smoothed 350
                        // makes adjusted 370, and 0.6 * 370 + 0.4 * 350 = 362, which wraps to 2.
                        if (Math.abs(adjustedAzimuth - smoothedAzimuth) >= 180) {
                            if (adjustedAzimuth > smoothedAzimuth) {
                                smoothedAzimuth += 360;
                            } else {
                                adjustedAzimuth += 360;
                            }
                        }
                        smoothedAzimuth = (float)(0.6f * adjustedAzimuth + (1.0 - 0.6f) * smoothedAzimuth);
                        smoothedAzimuth = smoothedAzimuth % 360;
                        heading = (int)smoothedAzimuth;
                    } else {
                        // Returns before motion counting, so ignored readings never count as
                        // motion.
                        return;
                    }
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                case Sensor.TYPE_GRAVITY:
                    accelValues = lowPassFilter(sensorEvent.values.clone(), accelValues);
                    if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magneticValues)) {
                        SensorManager.getOrientation(rotationMatrix, orientationAngles);
                        azimuth = (float)(Math.toDegrees(orientationAngles[0]) + 360.0) % 360;
                        heading = (int)(Math.toDegrees(orientationAngles[0]) + 360.0) % 360;
                    }
                    break;
            }
            Date now = new Date();
            // Detect a lack of movement indicating inability of the device to support compass.
            if (compassReady && heading > 0 && now.getTime() - lastUpdateTime >= 10) {
                lastUpdateTime = now.getTime();
                if (azimuth != lastAzimuth) {
                    lastAzimuth = azimuth;
                    if (motionCounter < 100) {
                        motionCounter++;
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
