/*
 * Static holder for device sensor state. init must run first because it creates the two averaging
 * filters that the listeners and getters synchronize on. The accelerometer listener feeds its
 * filter and also classifies how the device is held, turning the buttons of the most recently
 * created activity when that changes; the magnetometer listener only feeds its filter. getGLMat
 * combines the filtered readings into a 4x4 rotation matrix, optionally using the magnetic field,
 * plus a set rotation about the model's y axis.
 */
package com.bradetia.mikumikuar.activity.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.utils.AverageFilter;
import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.MatrixUtils;

/**
 * Sensor values.
 */
public class SensorValues {

	private static final String TAG = "SendorValues";

    public enum PhotoRotation {
        NO_ROTATION,
        LEFT_ROTATE_90,
        ROTATE_180,
        RIGHT_ROTATE_90,
    }

    private static SensorManager sensorManager;
	private static Sensor gravitySensor;
	private static Sensor magneticSensor;

	// Rotation of pre-defined model, in degree
	private static float preRotAngle = 0;
	/**
	 * These are null until init, and synchronizing on null throws NullPointerException, so
	 * listeners and getters must not run before init.
	 */
	private static AverageFilter gravityFilter = null;
	private static AverageFilter magneticFilter = null;
    /**
     * An axis counts as dominant only when it exceeds the other by a factor of 1.5 and its
     * normalized value exceeds 0.2.
     */
    private static final float rotateThreshFactor = 1.5f;
    private static final float rotateThreshAbsValue = 0.2f;
    /**
     * Volatile so a value written by the listener is visible to readers on other threads.
     */
    private static volatile PhotoRotation photoRotation = PhotoRotation.NO_ROTATION;
	private static SensorEventListener gravitySensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			synchronized (gravityFilter) {
				gravityFilter.addData(values);
			}
            // Normalizing makes the thresholds independent of the reading's magnitude.
            float[] direction = MatrixUtils.vec3Normalize(values);
            float x = direction[0];
            float y = direction[1];
            PhotoRotation lastPhotoRotation = photoRotation;
            // For x 0.9 and y 0.2, the ratio is 4.5, so NO_ROTATION is chosen; when neither axis
            // dominates, the previous value is kept.
            if (Math.abs(x / y) > rotateThreshFactor && Math.abs(x) > rotateThreshAbsValue) {
                photoRotation = x < 0 ? PhotoRotation.ROTATE_180 : PhotoRotation.NO_ROTATION;
            } else if (Math.abs(y / x) > rotateThreshFactor && Math.abs(y) > rotateThreshAbsValue) {
                photoRotation = y > 0 ? PhotoRotation.RIGHT_ROTATE_90 : PhotoRotation.LEFT_ROTATE_90;
            }
            // Buttons are turned only on a change, not on every reading.
            if (!lastPhotoRotation.equals(photoRotation)) {
                MainActivity mainActivity = MainActivity.getLastCreated();
                if (mainActivity != null) {
                    mainActivity.rotateButtonTo(photoRotationToAngle(photoRotation));
                }
            }
		}
	};
	private static SensorEventListener magneticSensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			synchronized (magneticFilter) {
				magneticFilter.addData(values);
			}
		}
	};

	public static void init(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device lacks the sensor, which start and pause
		// check for.
		gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		gravityFilter = new AverageFilter(3, 20);
		magneticFilter = new AverageFilter(3, 5);
    }

	public static void startSensors() {
		if (gravitySensor != null) {
			// FASTEST asks for updates as often as the hardware allows; the filters average these
			// readings.
			sensorManager.registerListener(gravitySensorListener,
					gravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
		} else {
			Log.w(TAG, "gravity sensor not supported.");
		}
		if (magneticSensor != null) {
			sensorManager.registerListener(magneticSensorListener,
					magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
		} else {
			Log.w(TAG, "magnetic sensor not supported.");
		}
	}

	public static void pauseSensors() {
		if (gravitySensor != null) {
			sensorManager.unregisterListener(gravitySensorListener);
		} else {
			Log.i(TAG, "gravity sensor not supported.");
		}
		if (magneticSensor != null) {
			sensorManager.unregisterListener(magneticSensorListener);
		} else {
			Log.i(TAG, "gravity sensor not supported.");
		}
	}

    public static float[] getGravityValues() {
        synchronized (gravityFilter) {
            float[] ret = new float[3];
            gravityFilter.getFilteredData(ret);
            return ret;
        }
    }

	public static float[] getGLMat() {
		float[] gravityValues = new float[3];
		float[] magneticSensorValues = new float[3];
		// Gravity is locked before magnetic; any other code that takes both locks must use the
		// same order.
		synchronized (gravityFilter) {
			synchronized (magneticFilter) {
				gravityFilter.getFilteredData(gravityValues);
				magneticFilter.getFilteredData(magneticSensorValues);
				float[] ret;
				// The magnetic reading is used only when the option is on and the device has the
				// sensor.
				if (Options.isMagneticOn() && magneticSensor != null) {
					ret = calcGLRotMatFromGAndM(gravityValues,
							magneticSensorValues);
				} else {
					ret = calcGLRotMatFromGAndM(gravityValues, null);
				}
				return ret;
			}
		}
	}

	public static float getPreRotAngle() {
		return preRotAngle;
	}

	public static void setPreRotAngle(float val) {
		// Normalizes into 0 to 360 degrees: -30 adds (int)(0.08)+1=1 turn to give 330, and 725
		// drops 2 turns to give 5.
		if (val < 0) {
			val += ((int) (-val / 360.0) + 1) * 360f;
		} else {
			val -= ((int) (val / 360.0)) * 360f;
		}
		preRotAngle = val;
	}

    public static PhotoRotation getPhotoRotation() {
        return photoRotation;
    }

	private static float[] calcGLRotMatFromGAndM(float[] gravityValue,
			float[] magneticSensorValue) {
		// Sensor x and y are swapped to form GL coordinates, and the magnetic vector below gets
		// the same swap.
		float glX = gravityValue[1];
		float glY = gravityValue[0];
		float glZ = gravityValue[2];

		float[] ret = new float[16];
		// A zero gravity vector gives no direction, so identity is returned.
		if (glX == 0 && glY == 0 && glZ == 0) {
			Matrix.setIdentityM(ret, 0);
			return ret;
		}

        // Calculate the rotation matrix that can transform model's
        // face-down direction to direction of gravity, which can
        // be expressed in sensor's coordinate system.
		float[] vecDown = {0, 1, 0};
		float[] vecG = {glX, glY, glZ};
		float[] matG = MatrixUtils.rotateMatFromVecToVec(vecDown, vecG);

		if (magneticSensorValue == null) {
			// Without the magnetic field, heading comes only from preRotAngle about the y axis.
			Matrix.rotateM(matG, 0, preRotAngle, 0, 1, 0);
			return matG;
		}

        // Rotate G by 90 degrees around G x M, then rotate the transformed
        // facing direction (-Z) onto that vector.
        float[] vecM = new float[3];
        vecM[0] = magneticSensorValue[1];
        vecM[1] = magneticSensorValue[0];
        vecM[2] = magneticSensorValue[2];

        // Rotating G by 90 degrees about G×M gives a vector perpendicular to G, lying in the plane
        // of G and M.
        float[] rotVec = MatrixUtils.crossVec3(vecG, vecM);
        float[] matGToM = new float[16];
        Matrix.setIdentityM(matGToM, 0);
        Matrix.rotateM(matGToM, 0, 90, rotVec[0], rotVec[1], rotVec[2]);

        float[] vecM1 = MatrixUtils.matMultVec4(matGToM, MatrixUtils.vec3To4(vecG));
        float[] vecFacing = {0, 0, -1, 1};
        // Where the model's facing direction -Z ends up after the gravity rotation.
        float[] vecFacing1 = MatrixUtils.matMultVec4(matG, vecFacing);
        float[] matM = MatrixUtils.rotateMatFromVecToVec(vecFacing1, vecM1);
        // ret = matM × matG, so the gravity rotation applies first; rotateM then right-multiplies,
        // so preRotAngle acts on the model before both.
        Matrix.multiplyMM(ret, 0, matM, 0, matG, 0);
        Matrix.rotateM(ret, 0, preRotAngle, 0, 1, 0);
		return ret;
	}

	private SensorValues() {}

    /**
     * Degrees passed to rotateButtonTo; RIGHT_ROTATE_90 maps to 270 and LEFT_ROTATE_90 maps to 90.
     */
    private static float photoRotationToAngle(PhotoRotation photoRotation) {
        switch (photoRotation) {
            case ROTATE_180:
                return 180;
            case RIGHT_ROTATE_90:
                return 270;
            case LEFT_ROTATE_90:
                return 90;
            case NO_ROTATION:
            default:
                return 0;
        }
    }

}
