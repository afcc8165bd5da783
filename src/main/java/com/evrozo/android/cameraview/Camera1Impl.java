/*
 * Drives one device camera through the legacy android.hardware.Camera API behind the
 * CameraViewImpl contract. start picks the camera whose facing matches, opens it, fills the
 * preview and picture size tables, configures the cached Camera.Parameters and starts preview, and
 * stop releases it again. Preview frames come in through a preview callback that hands at most one
 * frame at a time to a HandlerThread, and none while a still capture is pending. A capture stops
 * that thread and calls takePicture, and onPictureCaptured restarts it and delivers the JPEG and
 * restarts preview there. Flash, focus, zoom, ratio and orientation setters edit the cached
 * parameters and push them only while a camera is open, otherwise they only store the wish for the
 * next configureParameters.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The whole android.hardware.Camera API is deprecated on the platform, hence the class-wide
 * suppression.
 */
@SuppressWarnings("deprecation")
class Camera1Impl extends CameraViewImpl {

    /**
     * Maps the CameraView flash constants to Camera.Parameters flash strings. A constant that is
     * not in the map gives null from get, and setFlashInternal then treats that mode as
     * unsupported.
     */
    private static final SparseArrayCompat<String> FLASH_MODES = new SparseArrayCompat<>();

    /**
     * Pixels that two fingers must move apart or together for one zoom step.
     */
    static final int MIN_PINCH_DISTANCE = 10;

    static {
        FLASH_MODES.put(CameraView.FLASH_OFF, Camera.Parameters.FLASH_MODE_OFF);
        FLASH_MODES.put(CameraView.FLASH_ON, Camera.Parameters.FLASH_MODE_ON);
        FLASH_MODES.put(CameraView.FLASH_TORCH, Camera.Parameters.FLASH_MODE_TORCH);
        FLASH_MODES.put(CameraView.FLASH_AUTO, Camera.Parameters.FLASH_MODE_AUTO);
        FLASH_MODES.put(CameraView.FLASH_RED_EYE, Camera.Parameters.FLASH_MODE_RED_EYE);
    }

    /**
     * Set from the moment takePicture is issued until the delivery task runs or stop() is called.
     * While set, preview frames are not handed off and a second capture is not issued.
     */
    private final AtomicBoolean capturing = new AtomicBoolean(false);
    /**
     * True from the moment a frame task is posted to frameHandler until that task has returned
     * from onFrame.
     */
    private final AtomicBoolean processingFrame = new AtomicBoolean(false);

    /**
     * 当前摄像头Id
     */
    private int cameraId;


    /**
     * 相机参数
     */
    private Camera.Parameters parameters;

    /**
     * 所有可支持的预览尺寸
     */
    private final SizeMap previewSizes;
    /**
     * 所有可支持的照片尺寸
     */
    private final SizeMap pictureSizes;

    /**
     * 预览帧尺寸
     */
    private int mPreviewWidth;
    /**
     * Both preview dimensions start at 0, and 0 means "read again from the camera", as the preview
     * callback does on the next frame.
     */
    private int mPreviewHeight;

    /**
     * 当前画面比例
     */
    private AspectRatio aspectRatio;
    /**
     * 当前期望的闪光灯
     */
    private int flashMode;
    /**
     * 当前期望的自动对焦
     */
    private boolean autoFocus;
    /**
     * 当前是否开启了
     */
    private boolean started;
    /**
     * 是否正在预览
     */
    private AtomicBoolean mPreviewRunning = new AtomicBoolean(false);
    /**
     * 摄像头朝向
     */
    private int facing;
    /**
     * 摄像头参数
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * 相机对象
     */
    private Camera camera;
    /**
     * 用于后台线程
     */
    private HandlerThread backgroundThread;
    /**
     * 后台线程处理器
     */
    private Handler frameHandler;
    /**
     * 当前帧数据
     */
    private byte[] latestFrame;
    /**
     * 上一次的双指距离
     */
    protected Float pinchDistance;
    /**
     * 当前拍摄数据方向
     */
    private int displayOrientation = -90;

    /**
     * The size maps start empty and are filled only in openCamera. The ready callback is installed
     * here so that a surface that becomes ready after the camera was opened still gets the preview
     * output, the parameters and the frame callback. If no camera is open yet, start() does this
     * work itself.
     */
    Camera1Impl(Preview preview, Context context) {
        super(preview, context);

        previewSizes = new SizeMap();
        pictureSizes = new SizeMap();

        preview.setCallback(new Preview.ReadyCallback() {
            @Override
            public void onReady() {
                DebugLog.debug("onSurfaceChanged() mCamera is null:" + (camera == null));
                // When the surface is ready before start(), camera is null here and nothing
                // happens, because start() then finds preview.isReady() true and calls
                // setUpPreview and setupPreviewCallback itself.
                if (camera != null) {
                    setUpPreview();
                    configureParameters();
                    setupPreviewCallback();
                }
            }
        });

    }

    /**
     * Blocks the calling thread in join until a frame task that is already running has returned
     * from onFrame. It may be called when no thread exists. If join throws, the fields are left as
     * they were and the error is only reported.
     */
    private void stopBackgroundThread() {
        DebugLog.debug("stopBackgroundThread() start");
        try {
            if (backgroundThread != null) {
                // quit drops pending frame tasks, and join waits for the thread to exit before the
                // fields are cleared, and the flag of a dropped frame task with them.
                backgroundThread.quit();
            }
            if (backgroundThread != null) {
                backgroundThread.join();
            }
            backgroundThread = null;
            frameHandler = null;
            processingFrame.set(false);
            DebugLog.debug("stopBackgroundThread() end");
        } catch (final Exception e) {
            DebugLog.debug("stopBackgroundThread() exception");
            if (errorCallback != null) {
                // View.post runs the error callback on the UI thread, whatever thread the failure
                // happened on, and the same pattern is used in every catch block below.
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }

    }

    /**
     * Runs on the thread that calls it, which is either the caller of takePicture or the camera's
     * autofocus callback. Stopping the frame thread first means no frame delivery is running while
     * the capture is in progress. When a capture is already pending, nothing is taken, and the
     * thread stays stopped until the pending capture's onPictureCaptured restarts it.
     */
    private void takePictureInternal() {
        DebugLog.debug("takePictureInternal() start");
        stopBackgroundThread();
        try {
            // Only one takePicture can be outstanding. The flag is cleared in the task posted by
            // onPictureCaptured (also reached without JPEG data), or by stop().
            if (!capturing.getAndSet(true)) {
                // Only the shutter and JPEG callbacks are given. The raw and postview slots are
                // null, so only compressed data comes back.
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        DebugLog.debug("takePictureInternal onShutter");
                        if (startCallback != null) {
                            startCallback.onStart();
                        }
                    }
                }, null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        DebugLog.debug("takePictureInternal jpeg onPictureTaken");
                        if (data != null && data.length > 0) {
                            DebugLog.debug("jpeg data.length:" + data.length);
                        } else {
                            DebugLog.debug("jpeg data is null");
                        }
                        // Null or empty JPEG data is still forwarded, so that the capturing flag
                        // is cleared and preview is restarted either way.
                        onPictureCaptured(data, camera, DATA_FROM_TYPE.JPEG);
                    }
                });
            }
            DebugLog.debug("takePictureInternal() end");
        } catch (final Exception e) {
            DebugLog.debug("takePictureInternal() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "点击拍照错误");
                    }
                });
            }
            // The thread was stopped above, so it is restarted, and the flag cleared, when the
            // capture could not be started.
            capturing.set(false);
            startBackgroundThread();
        }
    }

    /**
     * Chooses the ratio, then the preview size, then the picture size. It then stops preview if it
     * is running, writes sizes, rotation, formats, focus and flash into the cached parameters,
     * pushes them, and restarts preview. It is called from openCamera, from the ready callback and
     * from setAspectRatio.
     */
    private void configureParameters() {
        try {
            SortedSet<CameraSize> sizes = previewSizes.getSizes(aspectRatio);
            // A ratio with no entry in previewSizes is replaced by chooseDefaultAspectRatio, and
            // aspectRatio itself is overwritten, so getAspectRatio reports the ratio that was
            // actually used.
            if (sizes == null) {
                aspectRatio = chooseDefaultAspectRatio();
                sizes = previewSizes.getSizes(aspectRatio);
            }
            // previewSize is an inherited field, and chooseOptimalSize depends on whether the
            // preview is already laid out.
            previewSize = chooseOptimalSize(sizes);
            SortedSet<CameraSize> sizes2 = pictureSizes.getSizes(aspectRatio);
            // When the ratio has no filtered picture sizes, the search falls back to the full list
            // of supported picture sizes, sorted largest area first by sizeComparator.
            if (sizes2 == null || sizes2.isEmpty()) {
                List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
                Collections.sort(pictureSizes, sizeComparator);
                for (Camera.Size size : pictureSizes) {
                    // Accepts the largest supported picture (the list is sorted largest area
                    // first) whose area is between 384000 and maximumPictureWidth squared. For
                    // example, 800x480 is exactly 384000 and passes.
                    if (size.width * size.height >= 384000 && size.width * size.height <= maximumPictureWidth * maximumPictureWidth) {
                        pictureSize = new CameraSize(size.width, size.height);
                        break;
                    }
                }

                // When no supported size falls in range and no earlier pictureSize exists, the
                // camera's current picture size is used as is.
                if (pictureSize == null) {
                    Camera.Size size = parameters.getPictureSize();
                    pictureSize = new CameraSize(size.width, size.height);
                }
            } else {
                // Picks the largest area in sizes2. It starts from last() and is replaced only by
                // a strictly larger area, so for {1280x720, 1920x1080} the result is 1920x1080.
                pictureSize = sizes2.last();
                for (CameraSize size : sizes2) {
                    if (pictureSize.getWidth() * pictureSize.getHeight() < size.getWidth() * size.getHeight()) {
                        pictureSize = size;
                    }
                }
            }

            // The platform asks for preview to be stopped before the preview size changes, so a
            // running preview is stopped here and restarted after setParameters.
            if (started && camera != null) {
                camera.stopPreview();
                mPreviewRunning.set(false);
            }
            DebugLog.info("Set Preview Size:" + previewSize.getWidth() + " x " + previewSize.getHeight());
            DebugLog.info("Set Picture Size:" + pictureSize.getWidth() + " x " + pictureSize.getHeight());
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            // Clears the cached frame dimensions so that the preview callback reads the newly
            // chosen preview size.
            mPreviewWidth = 0;
            mPreviewHeight = 0;
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
            // Without a detector, the last value of displayOrientation is kept (initially -90) and
            // becomes the JPEG rotation.
            if (getDisplayOrientationDetector() != null) {
                displayOrientation = getDisplayOrientationDetector().getOrientation();
            }
            parameters.setRotation(displayOrientation);

            List<Integer> preFormats = parameters.getSupportedPreviewFormats();
            DebugLog.debug("preFormats:" + preFormats.toString());
            // NV21 is requested only when the camera lists it, otherwise the camera's default
            // preview format is kept.
            if (preFormats.contains(ImageFormat.NV21)) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }

            List<Integer> picFormats = parameters.getSupportedPictureFormats();
            DebugLog.debug("picFormats:" + picFormats.toString());
            // JPEG is set, at quality 100, only when it is listed.
            if (picFormats.contains(ImageFormat.JPEG)) {
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setJpegQuality(100);
            }

            // Focus and flash are written into the same parameters object here, and the
            // setParameters call below pushes them together with the sizes.
            setAutoFocusInternal(autoFocus);
            setFlashInternal(flashMode);

            // On the first start() this runs while started is still false, so preview is not
            // started here and start() starts it afterwards.
            if (camera != null) {
                camera.setParameters(parameters);
                if (started) {
                    camera.startPreview();
                    mPreviewRunning.set(true);
                }
            }
        } catch (final Exception e) {
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "配置摄像头参数错误");
                    }
                });
            }
        }
    }

    /**
     * Returns CameraDefaults.DEFAULT_ASPECT_RATIO when previewSizes has it, otherwise the last
     * ratio iterated, and null when the map has no ratios.
     */
    private AspectRatio chooseDefaultAspectRatio() {
        AspectRatio r = null;
        for (AspectRatio ratio : previewSizes.getRatios()) {
            r = ratio;
            if (ratio.equals(CameraDefaults.DEFAULT_ASPECT_RATIO)) {
                break;
            }
        }
        return r;
    }

    /**
     * Takes the first camera index whose facing equals the requested one. On a match, cameraInfo
     * keeps that camera's info, which the orientation math reads later. With no match, cameraId
     * becomes -1, cameraInfo holds the last camera queried, and exceptionCallback is told.
     */
    private void chooseCamera() {
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                return;
            }
        }
        cameraId = -1;
        if (exceptionCallback != null) {
            exceptionCallback.onException(new RuntimeException("Cannot find suitable camera."));
        }
    }

    /**
     * Releases any camera that is already open before Camera.open, so only one instance is held.
     * The size maps are rebuilt from the new camera's lists on every open.
     */
    private void openCamera() {
        DebugLog.debug("openCamera");
        try {
            if (camera != null) {
                DebugLog.debug("mCamera is not null, releaseCamera()");
                releaseCamera();
            }
            DebugLog.info("open camera id:" + cameraId);
            camera = Camera.open(cameraId);
            // Cached once per open. The setters change this object and push it with
            // camera.setParameters.
            parameters = camera.getParameters();
            previewSizes.clear();
            List<Camera.Size> psizes = parameters.getSupportedPreviewSizes();
            // Sorted largest area first before filtering. The string built alongside is used only
            // for the log line.
            Collections.sort(psizes, sizeComparator);
            String psizestr = "Supported Preview Size: ";
            for (Camera.Size size : psizes) {
                psizestr += (size.width + " x " + size.height) + " ";
                // A maximumPreviewWidth of 0 keeps all preview sizes. Otherwise both sides must be
                // at most maximumPreviewWidth and the area at least 384000. With 1920, 1920x1080 is
                // kept, while 640x480 (307200) and 3840x2160 are dropped.
                if (maximumPreviewWidth == 0) {
                    previewSizes.add(new CameraSize(size.width, size.height));
                } else {
                    if (size.width <= maximumPreviewWidth
                            && size.height <= maximumPreviewWidth
                            && size.width * size.height >= 384000) {
                        previewSizes.add(new CameraSize(size.width, size.height));
                    }
                }
            }
            DebugLog.info(psizestr);

            pictureSizes.clear();
            List<Camera.Size> pictureSizes2 = parameters.getSupportedPictureSizes();
            Collections.sort(pictureSizes2, sizeComparator);
            String pictureSizestr = "Supported Picture Size: ";
            for (Camera.Size pictureSize : pictureSizes2) {
                pictureSizestr += (pictureSize.width + " x " + pictureSize.height) + " ";
                // Same filter for picture sizes, capped by maximumPictureWidth.
                if (maximumPictureWidth == 0) {
                    pictureSizes.add(new CameraSize(pictureSize.width, pictureSize.height));
                } else {
                    if (pictureSize.width <= maximumPictureWidth
                            && pictureSize.height <= maximumPictureWidth
                            && pictureSize.width * pictureSize.height >= 384000) {
                        pictureSizes.add(new CameraSize(pictureSize.width, pictureSize.height));
                    }
                }
            }
            DebugLog.info(pictureSizestr);

            // AspectRatio
            if (aspectRatio == null) {
                aspectRatio = CameraDefaults.DEFAULT_ASPECT_RATIO;
            }
            // configureParameters runs before the display orientation is set, so the JPEG rotation
            // it writes uses the detector value or the previous displayOrientation.
            configureParameters();

            // The screen rotation from calculateDisplayOrientation is turned into the camera's
            // display rotation. For a back camera mounted at 90 with the screen at 0 that is 90.
            // The value is also kept in the inherited previewRotation.
            displayOrientation = calculateDisplayOrientation();
            int dorientation = getCameraDisplayOrientation(displayOrientation);
            DebugLog.debug("before open camera set camera DisplayOrientation:" + dorientation);
            camera.setDisplayOrientation(dorientation);
            previewRotation = dorientation;
            DebugLog.debug("after open camera set camera DisplayOrientation:" + dorientation);
        } catch (final Exception e) {
            DebugLog.debug("openCamera() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "初始化摄像头错误");
                    }
                });
            }
        }
    }


    /**
     * Detaches the preview callback before release. Afterwards camera is null, so isCameraOpened
     * returns false and the setters only store their wishes.
     */
    private void releaseCamera() {
        try {
            DebugLog.debug("releaseCamera() mCamera is not null:" + (camera != null));
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            DebugLog.debug("releaseCamera() end");
        } catch (final Exception e) {
            DebugLog.debug("releaseCamera() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
    }


    private void setUpPreview() {
        try {
            DebugLog.debug("setUpPreview() start");
            // A SurfaceView-style preview gets its SurfaceHolder, and any other preview's output
            // is passed on as a SurfaceTexture. Callers make sure camera is not null.
            if (preview.getOutputClass() == SurfaceHolder.class) {
                camera.setPreviewDisplay(preview.getSurfaceHolder());
            } else {
                camera.setPreviewTexture((SurfaceTexture) preview.getOutput());
            }
            DebugLog.debug("setUpPreview() end");
        } catch (final Exception e) {
            DebugLog.debug("setUpPreview() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "设置Preview失败");
                    }
                });
            }
        }
    }

    private void setupPreviewCallback() {
        try {
            DebugLog.debug("setupPreviewCallback() start");
            Camera.PreviewCallback callback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, Camera camera) {
                    // Frames are dropped in this order: no data, a capture pending, no frame
                    // thread. Only then is the hand-off flag checked.
                    if (data == null || capturing.get() || frameHandler == null) {
                        if (data == null) {
                            DebugLog.debug("onPreviewFrame() data is null");
                        } else if (capturing.get()) {
                            DebugLog.debug("isPictureCaptureInProgress");
                        } else if (frameHandler == null) {
                            DebugLog.debug("mFrameHandler is null");
                        }
                        return;
                    }
                    if (processingFrame.get() || frameHandler == null) {
                        if (processingFrame.get()) {
                            DebugLog.debug("isPreviewInProgress");
                        } else if (frameHandler == null) {
                            DebugLog.debug("mFrameHandler is null");
                        }
                        return;
                    }
                    // Only one frame is handed off at a time. The flag is set when a frame is
                    // posted and cleared by the posted task after onFrame returns, and frames
                    // arriving in between are dropped.
                    if (frameCallback != null) {
                        // latestFrame is replaced only while processingFrame is false, which is
                        // after the previous task has returned from onFrame. So the array the
                        // running task reads is never swapped under it.
                        latestFrame = data;
                        // The preview size is read once and cached. stop() and
                        // configureParameters reset both to 0, so it is read again after the camera
                        // is reopened or its preview size is chosen again.
                        if (mPreviewWidth == 0) {
                            mPreviewWidth = camera.getParameters().getPreviewSize().width;
                        }
                        if (mPreviewHeight == 0) {
                            mPreviewHeight = camera.getParameters().getPreviewSize().height;
                        }
                        // A frame is dropped without setting the flag when the size could not be
                        // read or the buffer is empty, so the next frame is tried normally.
                        if (mPreviewHeight > 0 && mPreviewWidth > 0 && latestFrame.length > 0) {
                            processingFrame.set(true);
                            frameHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The orientation is read through getCorrectedOrientation when
                                    // the task runs on the frame thread, not when the frame
                                    // arrived.
                                    frameCallback.onFrame(latestFrame, mPreviewWidth, mPreviewHeight, getCorrectedOrientation());
                                    processingFrame.set(false);
                                }
                            });
                        }
                    }
                }
            };
            camera.setPreviewCallback(callback);
            DebugLog.debug("setupPreviewCallback() end");
        } catch (final Exception e) {
            DebugLog.debug("setupPreviewCallback() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "设置预览或帧回调错误");
                    }
                });
            }
        }
    }

    /**
     * Each call makes a new thread and a Handler on its looper. Callers pair it with
     * stopBackgroundThread, as takePictureInternal and onPictureCaptured do.
     */
    private void startBackgroundThread() {
        try {
            DebugLog.debug("startBackgroundThread() start");
            backgroundThread = new HandlerThread("CameraFrameBackground");
            backgroundThread.start();
            frameHandler = new Handler(backgroundThread.getLooper());
            DebugLog.debug("startBackgroundThread() end");
        } catch (final Exception e) {
            DebugLog.debug("startBackgroundThread() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }

    }

    @Override
    void endPinch() {
        // Clearing the distance makes the next pinch event only record a starting distance.
        pinchDistance = null;
    }

    @Override
    boolean start() {
        try {
            DebugLog.debug("start() start");
            rotationSensor.start(orientationListener);
            chooseCamera();
            openCamera();
            if (preview.isReady()) {
                setUpPreview();
                setupPreviewCallback();
            }
            // started is set before preview starts, so later configureParameters calls (ratio
            // changes, surface ready) restart preview after changing sizes.
            started = true;
            startBackgroundThread();
            if (camera != null) {
                camera.startPreview();
                mPreviewRunning.set(true);
                DebugLog.debug("start() end");
                return true;
            } else {
                DebugLog.debug("start() mCamera is null");
                return false;
            }
        } catch (final Exception e) {
            DebugLog.debug("start() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
            return false;
        }

    }

    @Override
    void stop() {
        try {
            DebugLog.debug("stop() start");
            rotationSensor.stop();
            mPreviewWidth = 0;
            mPreviewHeight = 0;
            stopBackgroundThread();
            if (camera != null) {
                camera.stopPreview();
                mPreviewRunning.set(false);
            }
            started = false;
            releaseCamera();
            // A released camera calls no JPEG callback, so the pending capture ends here.
            capturing.set(false);
            DebugLog.debug("stop() end");
        } catch (final Exception e) {
            DebugLog.debug("stop() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
    }

    @Override
    void takePicture() {
        try {
            DebugLog.debug("takePicture() start");
            // The error for a closed camera is delivered directly on the calling thread, unlike
            // the posted errors elsewhere.
            if (!isCameraOpened()) {
                if (errorCallback != null) {
                    errorCallback.onError(new Exception("camera open error"), "打开摄像头失败");
                }
                return;
            }
            // With a continuous focus mode active, any running focus is cancelled and one
            // autoFocus pass runs. The picture is taken when it reports, whether or not focus
            // succeeded.
            if (getAutoFocus()) {
                camera.cancelAutoFocus();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePictureInternal();
                    }
                });
            } else {
                takePictureInternal();
            }
            DebugLog.debug("takePicture() end");
        } catch (final Exception e) {
            DebugLog.debug("takePicture() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
    }

    /**
     * This rewrites {@link #flashMode} and updates the parameters if {@link #camera} is available.
     *
     * @param flash The desired flash mode.
     */
    private boolean setFlashInternal(int flash) {
        try {
            if (isCameraOpened()) {
                List<String> modes = parameters.getSupportedFlashModes();
                // Three cases follow. A supported request is applied and stored and returns true.
                // If it is unsupported and the current mode is unsupported too, or the camera
                // lists no flash modes, the mode falls back to OFF and returns true. Otherwise the
                // current mode is kept and false is returned.
                String mode = FLASH_MODES.get(flash);
                if (modes != null && modes.contains(mode)) {
                    parameters.setFlashMode(mode);
                    flashMode = flash;
                    return true;
                }
                // For example, a camera that lists no flash modes (getSupportedFlashModes null)
                // always ends up at FLASH_OFF.
                String currentMode = FLASH_MODES.get(flashMode);
                if (modes == null || !modes.contains(currentMode)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashMode = CameraView.FLASH_OFF;
                    return true;
                }
                return false;
            } else {
                // With no camera open, the wish is stored and returns false, and
                // configureParameters applies it on the next open.
                flashMode = flash;
                return false;
            }
        } catch (final Exception e) {
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "配置闪光灯错误");
                    }
                });
            }
        }
        return false;
    }

    @Override
    void setFlash(int flash) {
        // Comparing with the stored flashMode means a request equal to the current wish is a
        // no-op, even while the camera is closed.
        if (flash == flashMode) {
            return;
        }
        try {
            // Parameters are pushed only when setFlashInternal changed them, which can only happen
            // while a camera is open.
            if (setFlashInternal(flash)) {
                camera.setParameters(parameters);
            }
        } catch (final Exception e) {
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
    }

    @Override
    public int getFacing() {
        return facing;
    }

    @Override
    int getFlash() {
        return flashMode;
    }

    /**
     * Removes from previewSizes itself every ratio with no picture sizes. The removal persists
     * until openCamera rebuilds the map.
     */
    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        for (AspectRatio aspectRatio : previewSizes.getRatios()) {
            if (pictureSizes.getSizes(aspectRatio) == null) {
                previewSizes.remove(aspectRatio);
            }
        }
        return previewSizes.getRatios();
    }

    @Override
    boolean isCameraOpened() {
        return camera != null;
    }

    private int getCameraDisplayOrientation(int screenOrientationDegrees) {
        int orient = cameraInfo.orientation;
        DebugLog.debug("camera orientation:" + orient);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the sum is mirrored. With orientation 270 and the screen at 0, (360 -
            // 270) % 360 = 90.
            orient = (360 - (orient + screenOrientationDegrees) % 360) % 360;
        } else {
            // Back camera: with orientation 90 and the screen at 90, (90 - 90 + 360) % 360 = 0.
            orient = (orient - screenOrientationDegrees + 360) % 360;
        }
        DebugLog.debug("cal orientation:" + orient);
        return orient;
    }

    @Override
    void setFacing(int facing) {
        try {
            // An unchanged facing does nothing. A changed one is stored and, if a camera is open,
            // applied by a full stop and start, which goes through chooseCamera again.
            if (this.facing == facing) {
                return;
            }
            this.facing = facing;
            if (isCameraOpened()) {
                stop();
                start();
            }
        } catch (final Exception e) {
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
    }

    @Override
    boolean setAspectRatio(AspectRatio ratio, boolean force) {
        // With no ratio yet or the camera closed, the ratio is stored unchecked and returns true,
        // and openCamera or configureParameters validates it later.
        if (aspectRatio == null || !isCameraOpened()) {
            // Handle this later when camera is opened
            aspectRatio = ratio;
            return true;
        } else if (!aspectRatio.equals(ratio)) {
            // While open, a ratio that previewSizes does not hold throws, and a supported new one
            // reconfigures sizes at once. The same ratio returns false.
            final Set<CameraSize> sizes = previewSizes.getSizes(ratio);
            if (sizes == null) {
                // Not supported
                throw new UnsupportedOperationException(ratio + " is not supported");
            } else {
                aspectRatio = ratio;
                configureParameters();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public int getSensorOrientation() {
        // Front cameras report orientation minus 180, so a front sensor at 270 gives 90, while
        // back cameras report their orientation as is.
        return getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                (cameraInfo != null ? (cameraInfo.orientation - 180) : 0) :
                (cameraInfo != null ? (cameraInfo.orientation) : 0);
    }

    @Override
    boolean getAutoFocus() {
        try {
            if (!isCameraOpened()) {
                return autoFocus;
            }
            String focusMode = parameters.getFocusMode();
            // Any mode whose name contains "continuous" counts as autofocus. While closed, the
            // stored wish is returned instead.
            return focusMode != null && focusMode.contains("continuous");
        } catch (final Exception e) {
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
        return false;
    }

    @Override
    AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        DebugLog.debug("setAutoFocus() start");
        // The comparison is against the stored wish, so repeating the current wish does nothing
        // even while the camera is closed.
        if (this.autoFocus == autoFocus) {
            DebugLog.debug("setAutoFocus() mAutoFocus == autoFocus");
            return;
        }
        try {
            if (setAutoFocusInternal(autoFocus)) {
                camera.setParameters(parameters);
            }
            DebugLog.debug("setAutoFocus() end");
        } catch (final Exception e) {
            DebugLog.debug("setAutoFocus() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
    }

    private boolean setAutoFocusInternal(boolean enabled) {
        try {
            DebugLog.debug("setAutoFocusInternal() autoFocus:" + enabled);
            // The wish is stored before anything else, so configureParameters reapplies it on the
            // next open even when no camera is open now.
            autoFocus = enabled;
            if (isCameraOpened()) {
                List<String> modes = parameters.getSupportedFocusModes();
                // Fallback chain: continuous-picture only when autofocus is wanted and supported,
                // then fixed, then infinity, then the first mode listed. An empty list makes
                // get(0) throw, which is caught and reported.
                if (autoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } else {
                    parameters.setFocusMode(modes.get(0));
                }
                DebugLog.debug("setAutoFocusInternal() end true");
                return true;
            } else {
                DebugLog.debug("setAutoFocusInternal() end false");
                return false;
            }
        } catch (final Exception e) {
            DebugLog.debug("setAutoFocusInternal() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "配置对焦错误");
                    }
                });
            }
        }
        return false;
    }

    /**
     * zoom is a fraction from 0 to 1 mapped to an index into the zoom ratio list. With 10 ratios,
     * 0.45 gives Math.round(4.5) = 5, and setZoom(5) is pushed.
     */
    @Override
    void setZoom(float zoom) {
        //设置缩放, 参数为0~1之间
        if (zoom < 0 || zoom > 1) {
            return;
        }
        try {
            if (!parameters.isZoomSupported()) {
                return;
            }

            List<Integer> zoomRatios = parameters.getZoomRatios();
            if (zoomRatios == null || zoomRatios.size() <= 0) {
                return;
            }
            int scaledValue = Math.round(zoomRatios.size() * zoom);
            // An index outside the list is ignored and nothing is pushed.
            if (scaledValue >= 0 && scaledValue < zoomRatios.size()) {
                parameters.setZoom(scaledValue);
                camera.setParameters(parameters);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "改变镜头缩放失败");
                    }
                });
            }
        }
    }

    @Override
    boolean handlePinch(MotionEvent event) {
        try {
            DebugLog.debug("zoom() start");
            // A fresh copy of the camera's parameters is read, so the current zoom reflects what
            // the camera holds right now.
            Camera.Parameters params = camera.getParameters();
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom();
            float newDist = getPinchDistance(event);
            // The first event of a pinch only records the distance. endPinch clears it so a
            // new pinch starts fresh.
            if (pinchDistance == null) {
                pinchDistance = newDist;
                return true;
            }
            boolean change = false;
            // The step grows with the range. maxZoom 60 gives 60 / 30 + 1 = 3 per step, and
            // maxZoom 10 gives 1.
            int y = maxZoom / 30 + 1;
            if (newDist - pinchDistance >= MIN_PINCH_DISTANCE) { // 放大
                if (zoom < maxZoom) {
                    // Zooming in is capped at maxZoom. From 59 with a step of 3, the step shrinks
                    // to 1 and zoom becomes 60.
                    if (zoom + y > maxZoom) {
                        y = maxZoom - zoom;
                    }
                    zoom += y;
                }
                change = true;
            } else if (pinchDistance - newDist >= MIN_PINCH_DISTANCE) { // 缩小
                if (zoom > 0) {
                    // Zooming out stops at 1 rather than 0. From 2 with a step of 3, the step
                    // shrinks to 1 and zoom becomes 1.
                    if (zoom - y < 1) {
                        y = zoom - 1;
                    }
                    zoom -= y;
                }
                change = true;
            }
            // The reference distance only moves once the pinch passes MIN_PINCH_DISTANCE, so slow
            // pinches accumulate until they cross it.
            if (change) {
                pinchDistance = newDist;
                params.setZoom(zoom);
                // The cached parameters get the same zoom so that a later
                // setParameters(parameters) from another setter does not undo it.
                parameters.setZoom(zoom);
                camera.setParameters(params);
            }
            DebugLog.debug("zoom() end");
            // Returns true for every handled event, including those that change nothing. False
            // comes only from a caught exception, for example when no camera is open.
            return true;
        } catch (final Exception e) {
            DebugLog.debug("zoom() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "摄像头缩放失败");
                    }
                });
            }
        }
        return false;
    }

    @Override
    protected void focusAt(Point point) {
        //点击对焦
        try {
            DebugLog.debug("onTouchOneFocus() start");
            if (camera == null) {
                return;
            }
            List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            if (focusModes != null && focusModes.size() > 0 && !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                return;
            Camera.AutoFocusCallback cb = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    DebugLog.debug("onAutoFocus:" + success);
                    // 不对焦,恢复
                    try {
                        // The tap used a fresh parameters copy set to auto mode. This rewrites the
                        // focus mode in the cached parameters from the autoFocus wish and pushes
                        // it back.
                        Camera1Impl.this.camera.cancelAutoFocus();
                        if (setAutoFocusInternal(autoFocus)) {
                            Camera1Impl.this.camera.setParameters(parameters);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Camera.Parameters params = camera.getParameters();
            // A camera that allows no focus areas gets a plain autoFocus pass on its current
            // settings.
            if (params.getMaxNumFocusAreas() <= 0) {
                try {
                    camera.autoFocus(cb);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return;
            }
            // Cancelling first ends any focus pass still running before the new areas are set.
            camera.cancelAutoFocus();
            List<Camera.Area> focusList = new ArrayList<>();
            List<Camera.Area> meteringList = new ArrayList<>();
            Camera.Size previewSize = params.getPreviewSize();

            Rect focusRect = calculateFocusRect(point.x, point.y, 1.0f, previewSize);
            // Metering uses 1.5 times the focus side, 450 against 300 in area units, around the
            // same centre.
            Rect meteringRect = calculateFocusRect(point.x, point.y, 1.5f, previewSize);
            if (focusRect == null || meteringRect == null) {
                return;
            }
            // 1000 is the highest weight the platform accepts for an area, and each list holds a
            // single area.
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            Camera.Area meteringArea = new Camera.Area(meteringRect, 1000);
            focusList.add(focusArea);
            meteringList.add(meteringArea);

            params.setMeteringAreas(meteringList);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            params.setFocusAreas(focusList);
            try {
                camera.setParameters(params);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                // autoFocus is called only while the surface is ready, a camera is open and
                // preview is marked running.
                if (preview.isReady() && isCameraOpened() && mPreviewRunning.get()) {
                    camera.autoFocus(cb);
                }
            } catch (RuntimeException e) {
                DebugLog.debug("mCamera.autoFocus() exception");
                e.printStackTrace();
            }
            DebugLog.debug("onTouchOneFocus() end");
        } catch (final Exception e) {
            DebugLog.debug("onTouchOneFocus() exception");
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "遇到错误");
                    }
                });
            }
        }
    }

    // 获取Rect
    private Rect calculateFocusRect(float x, float y, float scale_vague, Camera.Size previewSize) {
        // Returns null when the mapping throws, for example on a preview with zero size, and
        // focusAt then returns without changes.
        Rect rect = null;
        try {
            int length = Float.valueOf(scale_vague * 300).intValue();
            // The view's vertical position feeds the area's x and the horizontal position feeds
            // its y, mapped into the camera's -1000..1000 area space. A tap at (540, 960) on a
            // 1080x1920 view gives centre (0, 0). With scale 1.0 (side 300) that yields the rect
            // (-150, -150, 150, 150). Left and top are clamped so that the whole rect stays in
            // -1000..1000.
            int cX = (int) ((y / preview.getHeight()) * 2000.0f - 1000.0f);
            int cY = (int) ((x / preview.getWidth()) * 2000.0f - 1000.0f);
            // Clamping keeps the square inside the -1000..1000 range. A tap at (0, 0) maps to
            // centre (-1000, -1000), so left = clamp(-1150, -1000, 700) = -1000 and the rect spans
            // -1000..-700 on both axes.
            int left = clamp(cX - length / 2, -1000, 1000 - length);
            int top = clamp(cY - length / 2, -1000, 1000 - length);
            RectF rectF = new RectF(left, top, left + length, top + length);
            rect = new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return rect;

    }

    /**
     * max is checked before min, so if min were above max the result would be max. The callers
     * here pass ranges with min at most max.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    /**
     * Called from the JPEG callback. The frame thread that takePictureInternal stopped is
     * restarted, and everything after capture runs there in order: the capture flag is cleared,
     * the data is delivered, the picture is processed, focus is cancelled and preview is
     * restarted.
     */
    private void onPictureCaptured(final byte[] data, final Camera cam, final DATA_FROM_TYPE type) {
        DebugLog.debug("takePcitureCallback() start");
        // Restarts the frame thread that takePictureInternal stopped, and runs result delivery on
        // it.
        startBackgroundThread();
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first so that preview frames can be handed off again as soon as preview
                // resumes below.
                capturing.set(false);

                if (dataCallback != null && data != null && data.length > 0) {
                    dataCallback.onData(data, getCorrectedOrientation());
                }

                // The width and height passed are those of the configured pictureSize, not values
                // read from the JPEG, and this is called even when data is null or empty.
                processTakenPicture(data, pictureSize.getWidth(), pictureSize.getHeight(), type);

                if (cam != null) {
                    DebugLog.debug("camera.cancelAutoFocus()");
                    cam.cancelAutoFocus();

                    try {
                        DebugLog.debug("camera.atartPreview() start");
                        // The platform stops preview after takePicture, so preview has to be
                        // restarted here before frames or the next capture.
                        cam.startPreview();
                        mPreviewRunning.set(true);
                        DebugLog.debug("camera.atartPreview() end");
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        DebugLog.debug("catch camera.startPreview()");
                        // One retry is made 500 ms later on the UI thread. If that fails too,
                        // errorCallback is posted with the error.
                        preview.getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // delay 500ms, try again
                                try {
                                    cam.startPreview();
                                    mPreviewRunning.set(true);
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                    DebugLog.debug("catch again camera.startPreview()");
                                    preview.getView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (errorCallback != null) {
                                                errorCallback.onError(e, "拍照后无法再次预览错误");
                                            }
                                        }
                                    });
                                }
                            }
                        }, 500L);
                    }
                }
            }
        });
        DebugLog.debug("takePcitureCallback() end");
    }

    @Override
    public void setDisplayOrientation(int orientation) {

        try {
            DebugLog.debug("Orientation:" + displayOrientation + "->" + orientation);
            // An unchanged value returns early. A new value is stored even while the camera is
            // closed, and configureParameters later uses it as the JPEG rotation.
            if (displayOrientation == orientation) {
                return;
            }
            displayOrientation = orientation;
            if (isCameraOpened()) {
                DebugLog.debug("isCameraOpened, parametersOrientation:" + orientation);
                int rotation;
                if (getFacing() == CameraView.FACING_BACK) {
                    // Same arithmetic as getCameraDisplayOrientation, but the facing comes from
                    // getFacing(). A back camera at 90 with the display at 270 gives (90 - 270 +
                    // 360) % 360 = 180.
                    rotation = (cameraInfo.orientation - displayOrientation + 360) % 360;
                } else {
                    rotation = (360 - (cameraInfo.orientation + displayOrientation) % 360) % 360;
                }
                DebugLog.debug("before orientation change set camera DisplayOrientation:" + rotation);
                camera.setDisplayOrientation(rotation);
                previewRotation = rotation;
                DebugLog.debug("after orientation change set camera DisplayOrientation:" + rotation);
            }
        } catch (final Exception e) {
            if (errorCallback != null) {
                preview.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(e, "设置显示方向错误");
                    }
                });
            }
        }
    }

    /**
     * 按面积从大到小排序
     */
    private Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size size, Camera.Size t1) {
            // Largest area first, and equal areas compare as 0. 1920x1080 (2073600) sorts before
            // 1280x720 (921600).
            return (size.height * size.width > t1.height * t1.width) ? -1 : ((size.height * size.width < t1.height * t1.width) ? 1 : 0);
        }
    };
    /**
     * Before layout, the first element of the set is returned. After layout, the view's size is
     * swapped for 90 or 270, and the first size in iteration order that covers both dimensions is
     * returned. If none covers them, the last one iterated is returned.
     */
    private CameraSize chooseOptimalSize(SortedSet<CameraSize> choices) {
        if (!preview.isReady()) { // Not yet laid out
            return choices.first(); // Return the smallest size
        }
        int desiredWidth;
        int desiredHeight;
        desiredWidth = preview.getWidth();
        desiredHeight = preview.getHeight();
        // Handle display rotation
        if (isSwappedOrientation(displayOrientation)) {
            int t = desiredHeight;
            desiredHeight = desiredWidth;
            desiredWidth = t;
        }
        CameraSize result = null;
        for (CameraSize size : choices) { // Iterate from small to large
            if (desiredWidth <= size.getWidth() && desiredHeight <= size.getHeight()) {
                return size;
            }
            result = size;
        }
        return result;
    }

    /**
     * Only 90 and 270 count as swapped. Every other value, including the initial -90, leaves the
     * dimensions as they are.
     */
    private boolean isSwappedOrientation(int orientation) {
        boolean swappedDimensions = false;
        switch (orientation) {
            case 90:
            case 270:
                swappedDimensions = true;
                break;
            case 0:
            case 180:
                swappedDimensions = false;
                break;
            default:
                break;
        }
        return swappedDimensions;
    }

}
