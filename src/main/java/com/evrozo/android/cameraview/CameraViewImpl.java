/*
 * Shared base for camera back ends: it keeps the callbacks, preview, chosen sizes, JPEG quality
 * and orientation state that subclasses fill in and read. The orientation sensor's listener keeps
 * sensorAngle up to date as one of four quadrants. getCorrectedOrientation combines that angle
 * with the subclass's sensor orientation. Captured picture bytes go to processTakenPicture, which
 * decodes them off the calling thread by source type. Front-facing results are mirrored, and every
 * result goes to the bitmap callback together with the corrected orientation. Other helpers
 * compute the display rotation in degrees, match device brand and model, and measure two-finger
 * pinch distance.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.util.Set;

public abstract class CameraViewImpl {
    protected DataCallback dataCallback;
    protected BitmapCallback bitmapCallback;
    protected ExceptionCallback exceptionCallback;
    protected ErrorCallback errorCallback;
    protected OrientationSensor rotationSensor;
    protected StartCallback startCallback;
    protected FrameCallback frameCallback;
    protected final Preview preview;
    protected Context context;
    protected DisplayOrientation displayOrientationDetector;
    protected CameraSize pictureSize;
    protected CameraSize previewSize;
    protected int jpegQuality = 80;
    /**
     * Holds 0, 90, 180 or 270 as produced by angleToRotation; written on every orientation event
     * and read by getCorrectedOrientation.
     */
    protected int sensorAngle;
    protected int maximumPictureWidth = 0;
    protected int maximumPreviewWidth = 0;
    protected int previewRotation = 720;

    /**
     * Pitch is ignored: each event replaces sensorAngle with the quadrant derived from roll alone.
     */
    protected OrientationSensor.OrientationListener orientationListener = new OrientationSensor.OrientationListener() {
        @Override
        public void onOrientation(float pitch, float roll) {
            sensorAngle = angleToRotation(pitch, roll);
        }
    };

    public void setMaximumPreviewWidth(int maximumPreviewWidth) {
        this.maximumPreviewWidth = maximumPreviewWidth;
    }

    /**
     * 返回角度值。
     *
     * @return 返回值为0、90、180、270。
     */
    protected int calculateDisplayOrientation() {
        // Maps the default display's Surface rotation constant to degrees, for example ROTATION_90
        // to 90. A missing window manager or an unmatched value leaves the result at 0.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int orientation = 0;
        if (windowManager != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0: {
                    orientation = 0;
                    break;
                }

                case Surface.ROTATION_90: {
                    orientation = 90;
                    break;
                }

                case Surface.ROTATION_180: {
                    orientation = 180;
                    break;
                }

                case Surface.ROTATION_270: {
                    orientation = 270;
                    break;
                }
            }
        }
        DebugLog.debug("display orientation:" + orientation);
        return orientation;
    }


    CameraViewImpl(Preview preview, Context context) {
        this.preview = preview;
        this.context = context;
        // The sensor is only constructed here with a delay of 300; no events arrive until its
        // start is called with a listener.
        rotationSensor = new OrientationSensor(context, 300);
    }

    public abstract void setDisplayOrientation(int displayOrientation);

    public abstract int getFacing();

    abstract void setZoom(float zoom);

    abstract AspectRatio getAspectRatio();

    abstract void setAutoFocus(boolean autoFocus);

    abstract void setFacing(int facing);

    abstract boolean setAspectRatio(AspectRatio ratio, boolean force);

    abstract Set<AspectRatio> getSupportedAspectRatios();

    public abstract int getSensorOrientation();

    abstract boolean getAutoFocus();

    abstract boolean isCameraOpened();

    abstract void setFlash(int flash);

    abstract void focusAt(Point point);

    abstract void endPinch();

    abstract int getFlash();

    abstract void takePicture();

    abstract boolean start();

    abstract void stop();

    abstract boolean handlePinch(MotionEvent event);

    public DisplayOrientation getDisplayOrientationDetector() {
        return displayOrientationDetector;
    }

    public void setDisplayOrientationDetector(DisplayOrientation displayOrientationDetector) {
        this.displayOrientationDetector = displayOrientationDetector;
    }

    public CameraSize getPictureSize() {
        return pictureSize;
    }

    public CameraSize getPreviewSize() {
        return previewSize;
    }

    /**
     * 校正后的方向值。
     */
    protected int getCorrectedOrientation() {

        // The sum is negated and not reduced modulo 360. For example, sensorAngle 90 with a sensor
        // orientation of 270 gives -360.
        return -(sensorAngle + getSensorOrientation());
    }

    View getPreviewView() {
        return preview.getView();
    }

    public int getPreviewRotation() {
        return previewRotation;
    }

    /**
     * @param jpegQuality values below 1 are ignored. Default is 80.
     */
    public void setJpegQuality(int jpegQuality) {
        if (jpegQuality <= 0) return;
        this.jpegQuality = jpegQuality;
    }

    /**
     * Case-insensitive substring test on both the build brand and the build model. For example,
     * brand "ab" matches a device brand "XAbY". An empty or null device value yields false. A null
     * brand or model argument throws NullPointerException.
     */
    protected boolean matchesDevice(String brand, String model) {
        String deviceBrand = android.os.Build.BRAND;
        String deviceModel = android.os.Build.MODEL;
        boolean result = false;
        if ((deviceBrand != null && deviceBrand.length() > 0) && (deviceModel != null && deviceModel.length() > 0)) {
            if (deviceBrand.toLowerCase().contains(brand.toLowerCase()) && deviceModel.toLowerCase().contains(model.toLowerCase())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns a new bitmap scaled by -1 on x with filtering, so the source bitmap is left as it
     * was.
     */
    private Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1); // 镜像水平翻转
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public interface FrameCallback {
        void onFrame(byte[] data, int width, int height, int format);
    }

    public void setBitmapCallback(BitmapCallback bitmapCallback) {
        this.bitmapCallback = bitmapCallback;
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap, int rotate);
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public interface DataCallback {
        void onData(byte[] data, int rotate);
    }

    public void setStartCallback(StartCallback startCallback) {
        this.startCallback = startCallback;
    }

    public interface StartCallback {
        void onStart();
    }

    public void setExceptionCallback(ExceptionCallback exceptionCallback) {
        this.exceptionCallback = exceptionCallback;
    }

    public interface ExceptionCallback {
        void onException(Exception exception);
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public interface ErrorCallback {
        void onError(Exception exception, String info);
    }


    /**
     * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers.
     * For example, touches at (0,0) and (3,4) give 5.
     */
    protected float getPinchDistance(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    public void setMaximumPictureWidth(int maximumPictureWidth) {
        this.maximumPictureWidth = maximumPictureWidth;
    }

    /**
     * Source of the taken picture data.
     */
    protected enum DATA_FROM_TYPE {
        JPEG, POSTVIEW, RAW
    }


    /**
     * Does nothing when no bitmap callback is set or the data is null or empty. width and height
     * are used only for POSTVIEW data; JPEG and RAW bytes are decoded as they are.
     */
    protected void processTakenPicture(final byte[] data, final int width, final int height, final DATA_FROM_TYPE dataType) {
        if (bitmapCallback == null || data == null || data.length <= 0) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                DebugLog.debug("byteArrayToBitmapByPictureTaken Runnable");
                Bitmap bitmap = null;
                if (dataType == DATA_FROM_TYPE.JPEG) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four and drops alpha, halving
                    // the memory of a large capture.
                    options.inMutable = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } else if (dataType == DATA_FROM_TYPE.POSTVIEW) {
                    bitmap = decodePostview(data, width, height);
                    if (bitmap == null) {
                        DebugLog.debug("postview bitmap is null");
                    } else {
                        DebugLog.debug("postview bitmap is ok");
                        DebugLog.debug("postview bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                    }
                } else if (dataType == DATA_FROM_TYPE.RAW) {
                    // Unlike the other branches, this one decodes with default options, so the
                    // bitmap keeps the default 32-bit config.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        DebugLog.debug("raw bitmap is null");
                    } else {
                        DebugLog.debug("raw bitmap is ok");
                    }
                }
                // In both branches, a failed decode reaches the callback as a null bitmap.
                if (bitmap != null) {
                    DebugLog.debug("taken bitmap size:" + bitmap.getWidth() + " x " + bitmap.getHeight() + ", ori:" + getCorrectedOrientation());
                }

                // When facing front, the callback gets a horizontally mirrored copy. The
                // orientation is read at delivery, so it reflects the sensor angle after decoding
                // rather than at capture.
                if (getFacing() == CameraView.FACING_FRONT) {
                    // The callback is checked again because setBitmapCallback can clear it on
                    // another thread after the check at entry.
                    if (bitmapCallback != null) {
                        // 水平镜像后回调
                        bitmapCallback.onBitmap(bitmap == null ? null : flipHorizontal(bitmap), getCorrectedOrientation());
                    }
                } else {
                    if (bitmapCallback != null) {
                        bitmapCallback.onBitmap(bitmap, getCorrectedOrientation());
                    }
                }
            }
        };

        // AsyncTask.execute runs on the shared serial executor, so the decode and the callback run
        // on a background thread, one capture at a time.
        AsyncTask.execute(runnable);

    }

    /**
     * Treats data as a YUY2 frame of width by height, compresses it in memory to JPEG at quality
     * 100, and decodes that JPEG into an RGB_565 bitmap. Returns null when either dimension is not
     * positive or when any Exception or OutOfMemoryError occurs.
     */
    protected Bitmap decodePostview(byte[] data, int width, int height) {
        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            try {
                YuvImage yuvImage = new YuvImage(data, ImageFormat.YUY2, width, height, null);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, width, height);
                yuvImage.compressToJpeg(rect, 100, byteArrayOutputStream);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inMutable = false;

                bitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length, options);
                byteArrayOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Buckets roll into quadrants: above 135 or below -135 gives 180, (45, 135] gives 270, [-135,
     * -45) gives 90, and everything else gives 0. For example, roll 100 gives 270, roll -45 gives
     * 0 and roll -46 gives 90.
     */
    private int angleToRotation(float pitch, float roll) {
        int result = 0;
        if (roll < -135 || roll > 135) {
            result = 180;
        } else if (roll > 45 && roll <= 135) {
            result = 270;
        } else if (roll >= -135 && roll < -45) {
            result = 90;
        } else {
            result = 0;
        }
        return result;
    }
}
