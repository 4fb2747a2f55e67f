/*
 * Robolectric tests that start the app through AppHost and check four things: the camera preview
 * feeding frames to the renderer, the toast for a camera that cannot preview, the accelerometer
 * turning three buttons, and the frame worker threads stopping on request. Storage is mounted
 * before each test, and the camera and sensor are set up on the shadows before the launch so the
 * activity finds them when it starts.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.animation.Animation;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.camera.CamProcThreadWithBuffer;
import com.bradetia.mikumikuar.camera.CamProcThreadWithoutBuffer;
import com.bradetia.mikumikuar.camera.CameraLogic;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The camera feed to the renderer and the buttons that follow the device's turn. */
@RunWith(RobolectricTestRunner.class)
public class CameraAndSensorTest {
  @Before
  public void setUp() {
    AppHost.mountStorage();
  }

  @Test
  public void cameraOpensNearScreenSizeAndFeedsFrames() {
    // Camera 0 is opened only to fill its shadow parameters with preview sizes, then released so
    // the app can open it itself.
    Camera device = Camera.open(0); // the device's back camera and the sizes it offers
    Camera.Parameters offered = device.getParameters();
    shadowOf(offered).initSupportedPreviewSizes();
    // Two of these sizes have the 1280x720 screen's 16:9 ratio; the test expects 960x540 to be
    // picked rather than 1920x1080.
    for (int[] size : new int[][] {{1280, 960}, {1920, 1080}, {960, 540}, {640, 480}}) {
      shadowOf(offered).addSupportedPreviewSize(size[0], size[1]);
    }
    device.release();

    AppHost.launch();
    // The app keeps its camera in a static field of CameraLogic, read here by reflection.
    ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getStaticField(CameraLogic.class, "mCamera"));
    assertTrue(camera.isPreviewing());
    List<String> calls = new ArrayList<>();
    // Frames are processed on another thread, so each pass hands the last buffer the app added
    // back through the preview callback. Lines are gathered across passes because rendererCalls
    // only returns what was logged since its previous call.
    AppHost.waitFor(() -> {
      List<byte[]> buffers = camera.getAddedCallbackBuffers();
      camera.invokePreviewCallback(buffers.get(buffers.size() - 1));
      calls.addAll(AppHost.rendererCalls());
      return calls.stream().anyMatch(line -> line.startsWith("renderer: nativeProcFrame 960 540 "));
    });
  }

  @Test
  @Config(shadows = FailingCamera.class)
  public void cameraThatFailsToPreviewSaysSo() {
    AppHost.launch();
    // The app reports a failing startPreview with this toast instead of crashing.
    assertTrue(AppHost.toasts().contains("打开相机失败"));
  }

  @Test
  public void turningTheDeviceTurnsTheButtons() {
    SensorManager sensors = (SensorManager) AppHost.context().getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    MainActivity main = AppHost.launch();

    // Held upright first; then turned right, upside down, left and upright again.
    float[][] gravity = {{9.8f, 0, 0}, {0, 9.8f, 0}, {-9.8f, 0, 0}, {0, -9.8f, 0}, {9.8f, 0, 0}};
    // Expected button angle for each gravity vector; e.g. gravity along +y, the device turned
    // right, should turn the buttons to 270.
    int[] angles = {0, 270, 180, 90, 0};
    for (int i = 0; i < gravity.length; i++) {
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity[i]).setTimestamp(i + 1).build());
      // The first event holds the device upright as it starts, so there is no turn to check yet.
      for (int id : i == 0 ? new int[0] : new int[] {R.id.btnList, R.id.btnTakePhoto, R.id.btnManualFormation}) {
        Animation turn = main.findViewById(id).getAnimation();
        float to = ReflectionHelpers.getField(turn, "mToDegrees");
        // The end angle is folded into 0..360 before comparing, e.g. -90 becomes 270 and 360
        // becomes 0.
        assertEquals("gravity " + i, angles[i], (to % 360 + 360) % 360, 0.01);
      }
    }
    // Turned upside down and straight back within the 500 ms turn: the way back starts near 0.
    for (float[] g : new float[][] {{-9.8f, 0, 0}, {9.8f, 0, 0}}) {
      // Both events are sent back to back, so the second one arrives while the 180 degree turn is
      // still under way.
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(g).setTimestamp(9).build());
    }
    float from = ReflectionHelpers.getField(main.findViewById(R.id.btnList).getAnimation(), "mFromDegrees");
    // Starting the way back from where the buttons are, rather than from the 180 they were heading
    // to, keeps them from jumping.
    assertTrue("from " + from, from < 135 || from > 225); // not the 180 it was heading to
  }

  @Test
  public void frameWorkersStopWhenToldWhileIdleOrAboutToWait() throws InterruptedException {
    List<byte[]> frames = new ArrayList<>();
    CamProcThreadWithoutBuffer idle = new CamProcThreadWithoutBuffer() {
      @Override
      public void procFrame(byte[] input) {
        frames.add(input);
      }
    };
    idle.setDaemon(true);
    idle.start();
    // WAITING means the worker is parked inside wait with no frame, so the stop must wake it
    // without ever calling procFrame.
    AppHost.waitFor(() -> idle.getState() == Thread.State.WAITING);
    idle.sendStopSignal();
    idle.join(5000);
    assertTrue(!idle.isAlive() && frames.isEmpty());

    CamProcThreadWithBuffer late = new CamProcThreadWithBuffer(4) {
      @Override
      public void procFrame(byte[] input) {}
    };
    late.setDaemon(true);
    // Holding the worker's monitor makes it block on entry, as BLOCKED shows; the stop is sent
    // then, and once the lock is released the worker must see the signal instead of waiting
    // forever.
    synchronized (late) { // the worker has decided to wait but not yet begun
      late.start();
      AppHost.waitFor(() -> late.getState() == Thread.State.BLOCKED);
      late.sendStopSignal();
    }
    late.join(5000);
    assertFalse(late.isAlive());
  }

  /** A device whose camera opens but cannot start its preview. */
  @Implements(Camera.class)
  public static class FailingCamera extends ShadowCamera {
    /**
     * Throwing from startPreview lets the camera open but fail at the preview step.
     */
    @Implementation
    @Override
    protected void startPreview() {
      throw new RuntimeException("camera in use");
    }
  }
}
