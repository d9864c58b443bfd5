package ma.achamel.ui;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The phone's heading from true north, for the Qibla compass: the rotation vector sensor, or
 * the accelerometer with the magnetometer where there is none. Callbacks come on the main thread.
 */
public class QiblaSensor implements SensorEventListener {

    public interface Listener {
        void onHeading(float degrees);
        /** True while the compass needs calibrating. */
        void onAccuracy(boolean low);
    }

    private final SensorManager sm;
    private final Sensor rotation, accel, magnet;
    private final Listener listener;
    private final float[] gravity = new float[3], field = new float[3];
    private final float[] matrix = new float[9], orientation = new float[3];
    /** Magnetic to true north, in degrees; 0 until setLocation. */
    private float declination;

    public QiblaSensor(Context c, Listener l) {
        sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnet = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        listener = l;
    }

    public boolean available() {
        return rotation != null || (accel != null && magnet != null);
    }

    public void start() {
        // Without a Handler, events are delivered on the main thread.
        if (rotation != null) {
            sm.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        } else {
            sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
            sm.registerListener(this, magnet, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() { sm.unregisterListener(this); }

    public void setLocation(double lat, double lon, double elevation) {
        declination = new GeomagneticField((float) lat, (float) lon, (float) elevation,
                System.currentTimeMillis()).getDeclination();
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e.sensor == rotation) {
            SensorManager.getRotationMatrixFromVector(matrix, e.values);
        } else {
            System.arraycopy(e.values, 0, e.sensor == accel ? gravity : field, 0, 3);
            // False until both sensors have reported, and in free fall.
            if (!SensorManager.getRotationMatrix(matrix, null, gravity, field)) return;
        }
        SensorManager.getOrientation(matrix, orientation);
        // Azimuth is in (-180, 180] from magnetic north; the result is in [0, 360) from true north.
        float heading = (float) Math.toDegrees(orientation[0]) + declination;
        listener.onHeading((heading % 360 + 360) % 360);
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {
        // Only the magnetic reading needs calibrating; the accelerometer's accuracy is ignored.
        if (s != accel) listener.onAccuracy(accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW);
    }
}
