/*
 * Drives one camera through the Camera2 API, exposing it through the shared CameraViewImpl
 * interface. start() picks the camera and the preview and picture sizes, starts a background
 * handler thread and opens the device. startCaptureSession() runs once both the device and the
 * preview surface are ready, creating a frame reader, a picture reader and the capture session.
 * The repeating preview request is rebuilt by updatePreview() whenever flash, focus or zoom
 * change, and takePicture() and focusAt() send one-off captures through the same session. stop()
 * releases all of this, and facing or ratio changes go through stop() then start().
 */
package com.evrozo.android.cameraview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedSet;

/**
 * Camera2 back end: a repeating preview request to the preview surface and a YUV frame reader
 * (frames go to the frame callback as NV21), and a JPEG reader for taken pictures, left in the
 * sensor's orientation, as Camera1Impl leaves them.
 */
@TargetApi(21)
class Camera2Impl extends CameraViewImpl {

    private final CameraManager cameraManager;
    private final SizeMap previewSizes = new SizeMap();
    private final SizeMap pictureSizes = new SizeMap();
    private String cameraId;
    private CameraCharacteristics characteristics;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewRequest;
    /**
     * Also marks a session already under way: it is set only in startCaptureSession and cleared
     * only in stop().
     */
    private ImageReader frameReader;
    private ImageReader pictureReader;
    private HandlerThread backgroundThread;
    private Handler handler;
    private AspectRatio aspectRatio = CameraDefaults.DEFAULT_ASPECT_RATIO;
    private int facing = CameraView.FACING_BACK;
    private int flash = CameraView.FLASH_OFF;
    private boolean autoFocus = true;
    /**
     * Fraction from 0 to 1 of the camera's maximum digital zoom; applySettings turns it into a
     * sensor crop.
     */
    private float zoom;
    /**
     * Finger distance at the last zoom step, or null when no pinch is in progress.
     */
    private Float pinchDistance;

    Camera2Impl(Preview preview, Context context) {
        super(preview, context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The preview and onOpened both call startCaptureSession, so whichever of the two gets
        // ready last actually builds the session.
        preview.setCallback(new Preview.ReadyCallback() {
            @Override
            public void onReady() {
                startCaptureSession();
            }
        });
    }

    /** Picture sizes: the JPEG output sizes. */
    protected void collectSizes(SizeMap sizes, StreamConfigurationMap map) {
        // Every JPEG size goes in unfiltered; chooseSizes applies the side and area limits
        // afterwards.
        for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            sizes.add(new CameraSize(size.getWidth(), size.getHeight()));
        }
    }

    /** Starts the camera; returns whether it is being opened. */
    @SuppressLint("MissingPermission")
    @Override
    boolean start() {
        try {
            // Fails before any thread is started when no camera faces the requested way.
            if (!chooseCamera()) {
                return false;
            }
            // chooseSizes needs the characteristics that chooseCamera stored, so that call must
            // stay first.
            rotationSensor.start(orientationListener);
            backgroundThread = new HandlerThread("Camera2Background");
            backgroundThread.start();
            handler = new Handler(backgroundThread.getLooper());
            chooseSizes();
            // These callbacks run on the background handler, so camera is written from that
            // thread.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    camera = cameraDevice;
                    startCaptureSession();
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    // The device is closed but the session and readers stay until stop();
                    // isCameraOpened() reports false from here.
                    cameraDevice.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    cameraDevice.close();
                    camera = null;
                    reportError(new Exception("camera error " + error), "初始化摄像头错误");
                }
            }, handler);
            return true;
        } catch (Exception e) {
            reportError(e, "初始化摄像头错误");
            return false;
        }
    }

    private boolean chooseCamera() throws CameraAccessException {
        // Takes the first listed id whose lens faces the wanted way; lenses of any other facing
        // never match.
        int lensFacing = facing == CameraView.FACING_FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            Integer f = c.get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == lensFacing) {
                cameraId = id;
                characteristics = c;
                return true;
            }
        }
        if (exceptionCallback != null) {
            exceptionCallback.onException(new RuntimeException("Cannot find suitable camera."));
        }
        return false;
    }

    /** The same limits as Camera1Impl: sides at most the maximum width, areas at least 384000. */
    private void chooseSizes() {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        previewSizes.clear();
        // Preview sizes are the YUV output sizes, because the frame reader receives preview frames
        // in that format.
        for (Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
            if (fits(size.getWidth(), size.getHeight(), maximumPreviewWidth)) {
                previewSizes.add(new CameraSize(size.getWidth(), size.getHeight()));
            }
        }
        SizeMap all = new SizeMap();
        collectSizes(all, map);
        pictureSizes.clear();
        // Picture sizes are filtered ratio by ratio so pictureSizes keeps the same grouping.
        for (AspectRatio ratio : all.getRatios()) {
            for (CameraSize size : all.getSizes(ratio)) {
                if (fits(size.getWidth(), size.getHeight(), maximumPictureWidth)) {
                    pictureSizes.add(size);
                }
            }
        }
        // When the wanted ratio has no preview size, the last ratio the loop visits becomes the
        // ratio, and getAspectRatio() reports it from then on.
        SortedSet<CameraSize> sizes = previewSizes.getSizes(aspectRatio);
        if (sizes == null) {
            for (AspectRatio ratio : previewSizes.getRatios()) {
                aspectRatio = ratio;
            }
            sizes = previewSizes.getSizes(aspectRatio);
        }
        // Walks the sizes in set order and keeps the first whose longer side reaches the view's
        // longer side, else the last one visited; with a 1080x1920 view (wanted 1920) and sizes
        // 1280x720, 1920x1080, 2560x1440, the result is 1920x1080.
        previewSize = sizes.first();
        int wanted = Math.max(preview.getWidth(), preview.getHeight());
        for (CameraSize size : sizes) {
            previewSize = size;
            if (Math.max(size.getWidth(), size.getHeight()) >= wanted) {
                break;
            }
        }
        SortedSet<CameraSize> pictures = pictureSizes.getSizes(aspectRatio);
        // The picture is the last size of the same ratio, or the preview size when no picture size
        // has that ratio.
        pictureSize = pictures == null ? previewSize : pictures.last();
    }

    private static boolean fits(int width, int height, int max) {
        // A zero limit accepts everything; otherwise, with limit 1920, 640x480 (307200 pixels) is
        // rejected and 800x480 (exactly 384000) passes.
        return max == 0 || (width <= max && height <= max && width * height >= 384000);
    }

    private void startCaptureSession() {
        // Once per opening: the camera and the preview surface may get ready in either order.
        if (camera == null || !preview.isReady() || frameReader != null) {
            // frameReader is only cleared by stop(), so a second call during the same opening
            // returns here.
            return;
        }
        try {
            // Makes the texture's buffers match previewSize, so the preview and the frame reader
            // carry the same image size.
            if (preview.getOutputClass() == SurfaceTexture.class) {
                ((SurfaceTexture) preview.getOutput()).setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            Surface surface = preview.getSurface();
            // Two buffers, so the camera can fill one while the listener converts the other.
            frameReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            frameReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage drops older queued frames, so a slow callback skips
                    // frames rather than falling behind.
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    byte[] data = ImageConverter.convertToYuv(image);
                    // Closed right after conversion and before the callback, so the reader's two
                    // buffers are freed as soon as possible.
                    image.close();
                    if (frameCallback != null) {
                        frameCallback.onFrame(data, previewSize.getWidth(), previewSize.getHeight(), getCorrectedOrientation());
                    }
                }
            }, handler);
            pictureReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            pictureReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    // A JPEG image has a single plane, and its bytes are copied out because the
                    // buffer is not usable after close().
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    image.close();
                    if (dataCallback != null) {
                        dataCallback.onData(data, getCorrectedOrientation());
                    }
                    // Reports the configured pictureSize, not a size read from the image.
                    processTakenPicture(data, pictureSize.getWidth(), pictureSize.getHeight(), DATA_FROM_TYPE.JPEG);
                }
            }, handler);
            // The preview request feeds the screen and the frame reader; the picture reader is
            // targeted only by takePicture's request, though the session must list all three
            // surfaces up front.
            previewRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(surface);
            previewRequest.addTarget(frameReader.getSurface());
            camera.createCaptureSession(Arrays.asList(surface, frameReader.getSurface(), pictureReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession captureSession) {
                            // stop() may have closed the camera while the session was being
                            // configured.
                            if (camera == null) {
                                return;
                            }
                            session = captureSession;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession captureSession) {
                            reportError(new Exception("session configure failed"), "设置Preview失败");
                        }
                    }, handler);
        } catch (Exception e) {
            reportError(e, "设置Preview失败");
        }
    }

    /** Applies focus, flash and zoom to the preview request and repeats it. */
    private void updatePreview() {
        if (session == null) {
            return;
        }
        try {
            // Settings are re-applied on each call, which also overwrites the AF mode that focusAt
            // leaves in the request.
            applySettings(previewRequest);
            session.setRepeatingRequest(previewRequest.build(), null, handler);
        } catch (Exception e) {
            reportError(e, "配置摄像头参数错误");
        }
    }

    private void applySettings(CaptureRequest.Builder request) {
        // Continuous auto focus only when getAutoFocus() confirms the camera supports it, else
        // focus is off.
        request.set(CaptureRequest.CONTROL_AF_MODE, getAutoFocus()
                ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE : CaptureRequest.CONTROL_AF_MODE_OFF);
        // Torch and off keep plain auto exposure and set the flash directly; the other modes hand
        // the flash to auto exposure.
        if (flash == CameraView.FLASH_TORCH) {
            request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else if (flash == CameraView.FLASH_OFF) {
            request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else {
            request.set(CaptureRequest.CONTROL_AE_MODE, flash == CameraView.FLASH_ON ? CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                    : flash == CameraView.FLASH_RED_EYE ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE
                    : CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (active != null && maxZoom != null) {
            // The crop shrinks by the scale on each side; with maxZoom 4 and zoom 0.5, scale is
            // 2.5, so on a 4000-pixel-wide array dx is 1200 and the crop spans 1200 to 2800, 1600
            // pixels wide.
            float scale = 1 + zoom * (maxZoom - 1);
            int dx = (int) (active.width() * (1 - 1 / scale) / 2);
            int dy = (int) (active.height() * (1 - 1 / scale) / 2);
            request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(dx, dy, active.width() - dx, active.height() - dy));
        }
    }

    private void reportError(final Exception e, final String info) {
        if (errorCallback != null) {
            // Posting to the preview view delivers the error on its UI thread, since most failures
            // arrive on the background handler.
            preview.getView().post(new Runnable() {
                @Override
                public void run() {
                    errorCallback.onError(e, info);
                }
            });
        }
    }

    @Override
    void stop() {
        // The session is closed before the camera that owns it, then the readers, then the thread
        // that ran their callbacks.
        rotationSensor.stop();
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (frameReader != null) {
            frameReader.close();
            frameReader = null;
        }
        if (pictureReader != null) {
            pictureReader.close();
            pictureReader = null;
        }
        if (backgroundThread != null) {
            // quitSafely lets messages already due finish before the looper stops.
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
    }

    /** Takes a picture into the JPEG reader. */
    @Override
    void takePicture() {
        if (session == null) {
            // Unlike reportError, this callback runs directly on the caller's thread.
            if (errorCallback != null) {
                errorCallback.onError(new Exception("camera open error"), "打开摄像头失败");
            }
            return;
        }
        try {
            // A separate still request aimed only at the picture reader; applySettings gives it
            // the same flash, focus and zoom crop as the preview.
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(pictureReader.getSurface());
            applySettings(request);
            session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession s, CaptureRequest r, long timestamp, long frameNumber) {
                    // Fires when the exposure starts, before the JPEG reaches the picture reader.
                    if (startCallback != null) {
                        startCallback.onStart();
                    }
                }
            }, handler);
        } catch (Exception e) {
            reportError(e, "点击拍照错误");
        }
    }

    /** Display rotation changed: the preview follows it. */
    @Override
    public void setDisplayOrientation(int displayOrientation) {
        preview.setDisplayOrientation(displayOrientation);
    }

    @Override
    public int getFacing() {
        return facing;
    }

    /** Changes facing; an open camera is reopened. */
    @Override
    void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        // A restart is needed because the camera id, characteristics and sizes all depend on
        // facing.
        if (isCameraOpened()) {
            stop();
            start();
        }
    }

    /** Sets the flash mode. */
    @Override
    void setFlash(int flash) {
        this.flash = flash;
        updatePreview();
    }

    @Override
    int getFlash() {
        return flash;
    }

    @Override
    void setZoom(float zoom) {
        // Values outside 0 to 1 are ignored, not clamped, so handlePinch clamps before calling.
        if (zoom < 0 || zoom > 1) {
            return;
        }
        this.zoom = zoom;
        updatePreview();
    }

    @Override
    AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    boolean setAspectRatio(AspectRatio ratio, boolean force) {
        if (ratio == null || ratio.equals(aspectRatio)) {
            return false;
        }
        aspectRatio = ratio;
        // Sizes are chosen again in start(), so the new ratio takes effect only through a restart.
        if (isCameraOpened()) {
            stop();
            start();
        }
        return true;
    }

    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        // Filled by chooseSizes, so empty before the first start().
        return previewSizes.getRatios();
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        updatePreview();
    }

    /** Whether continuous auto focus is on (it needs the camera to support it). */
    @Override
    boolean getAutoFocus() {
        // Before a camera is chosen, returns the requested flag; after that, true only when it was
        // requested and the camera lists continuous picture focus.
        if (characteristics == null) {
            return autoFocus;
        }
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (autoFocus && modes != null) {
            for (int mode : modes) {
                if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    boolean isCameraOpened() {
        return camera != null;
    }

    @Override
    public int getSensorOrientation() {
        Integer orientation = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // 0 when no camera is chosen or the key is absent.
        return orientation == null ? 0 : orientation;
    }

    /** Tap to focus: one auto focus pass on the tapped area. */
    @Override
    void focusAt(Point point) {
        Rect active = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (session == null || active == null || preview.getWidth() == 0 || preview.getHeight() == 0) {
            return;
        }
        try {
            // Maps view pixels onto the sensor's active array; on a 1080-wide view over a
            // 4000-wide array, a tap at x 540 becomes 2000.
            int x = point.x * active.width() / preview.getWidth();
            int y = point.y * active.height() / preview.getHeight();
            // The area is a square whose side is a fifth of the shorter sensor side, e.g. 600x600
            // on a 4000x3000 array.
            int half = Math.min(active.width(), active.height()) / 10;
            MeteringRectangle area = new MeteringRectangle(Math.max(0, x - half), Math.max(0, y - half), half * 2, half * 2,
                    MeteringRectangle.METERING_WEIGHT_MAX);
            previewRequest.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{area});
            // AUTO mode stays in the request until the next updatePreview() restores the
            // configured focus mode.
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // The single capture carries the START trigger; the repeating request is not reissued
            // here.
            session.capture(previewRequest.build(), null, handler);
            // Reset so that later builds of this request, such as updatePreview(), do not trigger
            // focus again.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception e) {
            reportError(e, "遇到错误");
        }
    }

    /** Ends a pinch. */
    @Override
    void endPinch() {
        pinchDistance = null;
    }

    @Override
    boolean handlePinch(MotionEvent event) {
        float distance = getPinchDistance(event);
        // The first event of a pinch only records the distance.
        if (pinchDistance == null) {
            pinchDistance = distance;
            return true;
        }
        // Each change of at least the minimum distance steps zoom by 0.05 and re-bases, e.g. 0.50
        // to 0.55 when the fingers spread, so 20 steps span the whole range.
        if (Math.abs(distance - pinchDistance) >= Camera1Impl.MIN_PINCH_DISTANCE) {
            setZoom(Math.max(0f, Math.min(1f, zoom + (distance > pinchDistance ? 0.05f : -0.05f))));
            pinchDistance = distance;
        }
        return true;
    }
}
