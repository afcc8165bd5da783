/*
 * Tests the camera view on the scan screen, reusing the OCR test's camera setup and screen
 * opening. It covers frame delivery at the current preview size, the answer to an undecodable
 * front-camera picture, saved-state round trips through a Parcel, orientation readings on a
 * rotated display, and where a tap places the focus area. Frames are fed through the shadowed
 * camera's preview callback, and tests wait on the implementation's private processing flag.
 */
package com.evrozo.android.cameraview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.evrozo.android.activity.OcrCameraTest;
import com.evrozo.android.activity.WCameraActivity;
import com.evrozo.engine.EngineConfig;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ShadowCameraDevice;
import standin.ShadowYuvImage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowCameraDevice.class, ShadowYuvImage.class})
public class CameraViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The scan screen's camera view: back camera open (4:3 and 16:9 previews), surface ready. */
    private CameraView open() {
        OcrCameraTest.setUpCameras(app);
        // Adds a 4:3 preview size next to the 16:9 one from setUpCameras, so a ratio change has
        // two sizes to pick from.
        shadowOf(Camera.open(0).getParameters()).addSupportedPreviewSize(1440, 1080);
        TRECAPIImpl engine = new TRECAPIImpl();
        engine.TR_StartUP(null, engine.TR_GetEngineTimeKey());
        Intent intent = new Intent(app, WCameraActivity.class)
                .putExtra(EngineConfig.class.getSimpleName(), new EngineConfig(engine, TengineID.TIDCARD2));
        return OcrCameraTest.open(WCameraActivity.class, intent).findViewById(R.id.camera_view);
    }

    private static void frame(CameraView view, int w, int h) throws InterruptedException {
        Camera camera = ReflectionHelpers.getField(view.getCameraViewImpl(), "camera");
        // A zeroed buffer of NV21 size, w * h * 3 / 2; for 1280x720 that is 1,382,400 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[w * h * 3 / 2]);
        AtomicBoolean busy = ReflectionHelpers.getField(view.getCameraViewImpl(), "processingFrame");
        // Waits at most 200 rounds of 10 ms, about 2 seconds, for the frame to finish.
        for (int i = 0; i < 200 && busy.get(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesReachTheListenerWithTheirPreviewSize() throws Exception {
        CameraView view = open();
        List<int[]> sizes = new CopyOnWriteArrayList<>();
        // The first frame has no listener, to show that such a frame does not block later ones.
        view.setOnFrameBytesListener(null);
        frame(view, 1440, 1080);
        view.setOnFrameBytesListener((data, w, h, rotate) -> sizes.add(new int[]{w, h}));
        frame(view, 1440, 1080);
        // After switching to 16:9 the next frame arrives at 1280x720, the only 16:9 size offered.
        view.setAspectRatio(AspectRatio.of(16, 9), true);
        frame(view, 1280, 720);

        assertEquals("a frame without listener does not stop the next ones", 2, sizes.size());
        assertArrayEquals(new int[]{1440, 1080}, sizes.get(0));
        assertArrayEquals("the size after a ratio change", new int[]{1280, 720}, sizes.get(1));
    }

    @Test
    public void frontPictureThatDoesNotDecodeStillAnswers() throws Exception {
        CameraView view = open();
        view.setFacing(CameraView.FACING_FRONT);
        CountDownLatch answered = new CountDownLatch(1);
        view.setOnPictureTakenListener((bitmap, rotate) -> answered.countDown());
        // Three bytes that are not a JPEG, taken with the front camera.
        view.getCameraViewImpl().processTakenPicture(new byte[]{1, 2, 3}, 0, 0, CameraViewImpl.DATA_FROM_TYPE.JPEG);
        // The listener must still be called within 5 seconds, even though no picture could be
        // decoded.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void savedStateComesBackFromAParcel() {
        CameraView view = open();
        view.setFacing(CameraView.FACING_FRONT);
        view.setFlash(CameraView.FLASH_TORCH);
        view.setZoomEnabled(true);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(view.onSaveInstanceState(), 0);
        // The Parcel must be rewound after writing, or the read starts past the data.
        parcel.setDataPosition(0);
        CameraView.SavedState state = parcel.readParcelable(getClass().getClassLoader());

        // Changes the values first, so that restoring is what brings them back.
        view.setFacing(CameraView.FACING_BACK);
        view.setZoomEnabled(false);
        view.onRestoreInstanceState(state);
        assertEquals(CameraView.FACING_FRONT, view.getFacing());
        assertEquals(CameraView.FLASH_TORCH, view.getFlash());
        assertTrue(view.isZoomEnabled());
    }

    @Test
    public void orientationIsMeasuredAgainstTheRotatedScreen() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        // The display is rotated a quarter turn, so readings have to be turned to match the
        // landscape screen.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        float[] got = new float[2];
        OrientationSensor sensor = new OrientationSensor(app, 300);
        sensor.start((pitch, roll) -> {
            got[0] = pitch;
            got[1] = roll;
        });
        // Reports high accuracy before any reading is delivered.
        sensor.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // held upright, turned a quarter turn to the left, as the landscape screen shows it
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(rotation, new float[]{0.5f, -0.5f, 0.5f, 0.5f}).build());
        // Roll must come out within 1 of zero.
        assertEquals("roll", 0, got[1], 1);
    }

    @Test
    public void tapAtTheCornerFocusesInsideTheCameraArea() {
        CameraView view = open();
        Camera camera = ReflectionHelpers.getField(view.getCameraViewImpl(), "camera");
        // Allows one focus area, so that a tap can set one.
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        long now = SystemClock.uptimeMillis();
        // A tap at the bottom-right pixel, the farthest point from the view's origin.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() - 1, view.getHeight() - 1, 0));
        Camera.Area area = camera.getParameters().getFocusAreas().get(0);
        // Camera focus areas use coordinates from -1000 to 1000, so the area must not reach past
        // 1000 even for a corner tap.
        assertTrue(area.rect.toString(), area.rect.right <= 1000 && area.rect.bottom <= 1000);
    }
}
