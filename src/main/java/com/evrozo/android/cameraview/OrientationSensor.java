/*
 * Listens to the rotation-vector sensor once started with a listener and turns each reading into
 * pitch and roll for that listener. Each reading becomes a rotation matrix, which is remapped for
 * the current display rotation and converted to orientation angles. The last two angles are scaled
 * into roughly degrees with the sign flipped. Readings are dropped while no listener is set or
 * while the last reported accuracy is unreliable. stop unregisters and clears the listener, so a
 * later start with the same listener registers again.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationSensor implements SensorEventListener {
    public interface OrientationListener {
        public void onOrientation(float x, float y);
    }

    private WindowManager windowManager;
    private final SensorManager sensorManager;
    private Sensor rotationSensor;
    private OrientationListener listener;
    private int accuracy;
    /**
     * The constructor overwrites this default with its argument, which registerListener takes as a
     * sampling period in microseconds.
     */
    private int delay = 50;

    public OrientationSensor(Context context, int delay) {
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (sensorManager != null) {
            // Stays null when the device has no rotation-vector sensor; start then stores the
            // listener but registers nothing.
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        this.delay = delay;
    }

    public void start(OrientationListener listener) {
        // Calling start again with the same listener does nothing, so repeated starts do not
        // register twice. Passing null while none is set also returns here.
        if (this.listener == listener) {
            return;
        }
        this.listener = listener;
        if (rotationSensor == null) {
            DebugLog.warn("Rotation vector sensor not available; will not provide orientation data.");
            return;
        }
        sensorManager.registerListener(this, rotationSensor, delay);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
        }

    }

    public void onSensorChanged(SensorEvent event) {
        if (listener == null) {
            return;
        }
        // accuracy starts at 0, the value of SENSOR_STATUS_UNRELIABLE, so events are dropped until
        // onAccuracyChanged reports a better status.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }

        if (event.sensor == rotationSensor) {
            computeOrientation(event.values);
        }

    }

    public void stop() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    private void computeOrientation(float[] rotationVector) {
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        int worldAxisForDeviceAxisX;
        int worldAxisForDeviceAxisY;


        // 按屏幕旋转重映射坐标轴
        if (windowManager != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            // Picks the remap axes for the display rotation. ROTATION_0 and a missing window
            // manager both use AXIS_X with AXIS_Z, and ROTATION_90 uses AXIS_Z with AXIS_MINUS_X.
            if (rotation != Surface.ROTATION_270) {
                if (rotation == Surface.ROTATION_180) {
                    worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
                    worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Z;
                } else if (rotation == Surface.ROTATION_90) {
                    worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
                    worldAxisForDeviceAxisX = SensorManager.AXIS_Z;
                } else {
                    worldAxisForDeviceAxisX = SensorManager.AXIS_X;
                    worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
                }
            } else {
                worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Z;
                worldAxisForDeviceAxisY = SensorManager.AXIS_X;
            }
        } else {
            worldAxisForDeviceAxisX = SensorManager.AXIS_X;
            worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
        }

        float[] adjustedRotationMatrix = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisForDeviceAxisX,
                worldAxisForDeviceAxisY, adjustedRotationMatrix);

        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);


        // getOrientation returns radians, and -57 approximates the radians-to-degrees factor with
        // a sign flip. For example, a roll of 0.785 rad becomes about -44.7, which angleToRotation
        // buckets as 0.
        float pitch = orientation[1] * -57;
        float roll = orientation[2] * -57;

        listener.onOrientation(pitch, roll);
    }
}
