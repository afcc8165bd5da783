/*
 * Runs a camera screen that feeds preview frames or taken pictures to a recognition engine and
 * returns what it reads to the caller. onCreate reads an EngineConfig from the launching Intent
 * and configures the engine, then builds the views; onResume starts the camera and registers its
 * callbacks. In scan mode each preview frame goes through decodeByScanOnCallback; in take mode the
 * shutter button takes a picture that goes through decodeByTakeOnCallback. Atomic flags shared by
 * the camera callbacks and the UI thread allow one decode at a time and hold a mode switch until
 * the current decode ends. On success the fields go to a static callback and into the activity
 * result, and the activity finishes.
 */
package com.evrozo.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.wellebex.native_ocr.JSAPI.IOCRCallback;
import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.CameraViewImpl;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.android.cameraview.CameraConfig;
import com.evrozo.android.cameraview.FrameBuffer;
import com.evrozo.android.cameraview.FrameInfo;
import com.evrozo.engine.DecoderFactory;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.evrozo.engine.EngineDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Protected hooks let a subclass change the layout, the rotation angle, mirroring, the bitmap
 * handed to the engine, and how failures, misses and results are handled, without touching the
 * decode pipeline itself.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    protected CameraView cameraView;
    public View captureButton;
    public View turnButton;
    public View closeButton;
    public View flashButton;
    public TextView tv_mode_change;

    public View shutterEffect;
    protected TipDialog tipDialog = null;

    /**
     * Assigned from outside before the screen runs; decodeSuccess hands it the JSON text and the
     * two result bitmaps.
     */
    public static IOCRCallback gmuCallback = null;

    protected BeepManager beepManager = null;

    /**
     * Engine id read from EngineConfig; it selects the decoder, the T_SET_RECMODE values, the
     * finder rectangle, the tip text and the JSON built on success.
     */
    protected TengineID tengineID = null;

    protected TRECAPI engine = null;

    /**
     * True while one frame or picture is being decoded; both callbacks return early while it is
     * set, so frames arriving meanwhile are dropped. It is cleared after a failed scan, after any
     * take attempt, after a pending mode switch runs, or by restartDelayMS.
     */
    protected AtomicBoolean abDecodeProcessing = new AtomicBoolean(false);
    /**
     * True in take mode: preview frames are ignored and taken pictures are decoded; false does the
     * reverse. Set by initBaseView and changeMode.
     */
    protected AtomicBoolean abCurrentModeIsTaken = new AtomicBoolean(false);
    /**
     * Set by changeModePrepare; whichever decode callback finishes next sees it, posts changeMode
     * to the UI thread and clears it there.
     */
    protected AtomicBoolean toChangeMode = new AtomicBoolean(false);
    /**
     * Holds what decodeSuccess or decodeFail returned for the last frame; when true the processing
     * flag is left set, so no later frame is decoded.
     */
    protected AtomicBoolean decodeFinish = new AtomicBoolean(false);

    /**
     * Last flash state requested by changeFlash; it is not read back from the camera.
     */
    protected boolean flashOpen = false;


    //是否是release版本
    protected boolean releaseVersion = false;

    /**
     * Bitmaps last produced for or returned by the decoder; decodeSuccess passes them on, and each
     * new decode recycles the previous ones first.
     */
    public static Bitmap takeBitmap = null;
    public static Bitmap smallBitmap = null;

    /**
     * Starts as SCAN, is replaced by the config value in initBaseView and is flipped by
     * changeMode.
     */
    protected EngineConfig.EngingModeType curMode = EngineConfig.EngingModeType.SCAN;

    /**
     * Remembers whether the scan line was enabled, so leaving take mode, which hides the line, can
     * restore it.
     */
    protected boolean showScanLineBackup;

    protected EngineConfig engineConfig;


    //删除本地文件的，参数为上下文和相关path
    public static boolean deleteBitmapOnData(Context context, String path) {
        // The path is resolved under the app's private files directory. Returns true when the file
        // was deleted, did not exist, or deletion threw a SecurityException; false when context or
        // path is null or delete() reports failure.
        if (context != null && path != null) {
            File f = new File(context.getFilesDir(), path);
            if (f.exists()) {
                try {
                    return f.delete();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns one NV21 preview frame into a bitmap, rotates and mirrors it, optionally crops it to
     * the frame size, then runs the engine decoder. Returns the decoder's InfoCollection, or null
     * when anything fails or nothing is recognized. The rotaion argument is only logged; the angle
     * comes from the camera view and screen orientation instead.
     */
    protected final InfoCollection decodeByScan(byte[] data, int width,
                                                int height, int rotaion) {
        DebugLog.debug("decodeByScan() w:" + width + " h:" + height + " r:"
                + rotaion);

        // nv21ToBitmap assigns takeBitmap itself and already reports its own failures, so a null
        // here leads to a second decodeException call.
        takeBitmap = nv21ToBitmap(data, width, height);
        if (takeBitmap == null) {
            DebugLog.debug("takeBitamp is null");
            decodeException(EngineConfig.EngingModeType.SCAN,
                    new Exception("bitmap is null"));
            return null;// 这里有异常
        }

        int measureHeight = takeBitmap.getHeight();
        int measureWidth = takeBitmap.getWidth();

        // Picks the rotation from the current screen orientation and the bitmap's shape. Only in
        // landscape with a portrait-shaped bitmap is 90 subtracted from the sensor orientation.
        float degree = 0;
        // 拍出来的照片是横向的，但是在预览时又变回了纵向的，跟随手机

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (measureWidth > measureHeight) {
                DebugLog.debug("Landscape and w > h");
                degree = cameraView.getCameraViewImpl().getPreviewRotation();
            } else {
                DebugLog.debug("Landscape and w <= h");
                degree = cameraView.getCameraViewImpl().getSensorOrientation() - 90;
            }
        } else {
            DebugLog.debug("Portrait");
            degree = cameraView.getCameraViewImpl().getSensorOrientation();
        }
        // changeDegree is a subclass hook; the base version returns the angle unchanged. Example:
        // in portrait with a sensor orientation of 90, the frame is rotated by 90 degrees.
        degree = changeDegree(degree);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        if (needMirror()) {
            // 前置摄像头用matrix.postScale(-1, 1)
            matrix.postScale(-1, 1);
        }

        // A new bitmap is made only when rotation or mirroring changes the image. On
        // OutOfMemoryError the unrotated bitmap is kept and decoding goes on; any other exception
        // ends this frame with null.
        if (degree != 0 || needMirror()) {
            try {
                DebugLog.debug("Bitmap.createBitmap() degree !=0 or needMirror()");
                takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, measureWidth, measureHeight, matrix,
                        false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                DebugLog.debug("Bitmap.createBitmap() " + e.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, e);
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("Bitmap.createBitmap() " + e.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, e);
                return null;
            }
        }
        DebugLog.info("frameBitmap size2:" + takeBitmap.getWidth() + "x"
                + takeBitmap.getHeight());

        try {
            // false asks for the rectangle of the preview frame rather than a taken picture; its
            // bounds are also stored on the finder view for drawing.
            FrameInfo farme = cameraView.calculationRect(false,
                    engineConfig.isMakeMeasureSpec());
            if (farme != null && cameraView.getFinderView() != null) {
                cameraView.getFinderView().setScanRectInPhoto(farme.getBounds());
            }

            // Crops from the top-left to the size given by farme.getSize(). On a non-memory exception,
            // it retries rotated by 90 degrees with the two sizes swapped. On OutOfMemoryError it
            // keeps the uncropped bitmap.
            if (engineConfig.isMakeMeasureSpec()) {
                // 这里变成识别用的图像
                try {
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, farme
                            .getSize().getWidth(), farme.getSize().getHeight());
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    DebugLog.error("isMakeMeasureSpec() " + e.getMessage()); // 这里出现异常也再继续
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.error("isMakeMeasureSpec() " + e.getMessage());
                    Matrix m = new Matrix();
                    m.postRotate(90);
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, farme
                            .getSize().getHeight(), farme.getSize().getWidth(), m, false);
                }

            }

            // 所有需要识别的图像均从这个bitmap获取
            DebugLog.info("decodeBitmap size:" + takeBitmap.getWidth() + "x"
                    + takeBitmap.getHeight());
            // 如果是显示在图形空间, 则需要显示识别的图片
            if (engineConfig.isShowCropImage()) {
                try {
                    // Cuts the finder bounds out of the decode bitmap and shows that piece,
                    // together with the preview and picture sizes as text, in the finder view.
                    Rect r = farme.getBounds();
                    DebugLog.debug("rect:" + r.toString());
                    Bitmap fragment = Bitmap.createBitmap(takeBitmap, r.left,
                            r.top, r.width(), r.height());
                    DebugLog.info("decodeBitmap fragment size:"
                            + fragment.getWidth() + "x" + fragment.getHeight());
                    cameraView
                            .getFinderView()
                            .setPreOrPicSize(
                                    "Pre:" + cameraView.getPreviewSize()
                                            + "  Pic:"
                                            + cameraView.getPictureSize());
                    cameraView.getFinderView().setDecodeBitmap(fragment);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    DebugLog.debug("BuidlConfig.DEBUG " + e.getMessage());// 裁切失败不应最终导致异常
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.debug("BuidlConfig.DEBUG " + e.getMessage());// 裁切失败不应最终导致异常
                }
            }

            // The preview and picture sizes are given to the finder view on every frame, whether
            // or not the crop preview is shown.
            cameraView.getFinderView()
                    .setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView()
                    .setTakePhotoSize(cameraView.getPictureSize());

            // A decoder is fetched from the factory for the current engine id on every frame;
            // changeBitmap gives a subclass a last chance to replace the bitmap.
            EngineDecoder decoder = new DecoderFactory()
                    .getDecoder(tengineID);
            DebugLog.debug("decodeByBitmap() start");
            FrameBuffer result = decoder.decodeByBitmap(
                    changeBitmap(takeBitmap),
                    farme.getBounds(), cameraView.getFinderView(),
                    this, engine, engineConfig);
            DebugLog.debug("decodeByBitmap() end");
            // A null result means nothing was recognized; the method then returns null without
            // calling decodeException, which decodeByScanOnCallback treats as a plain miss.
            if (result != null) {
                takeBitmap = result.getMainBitmap();
                smallBitmap = result.getSecondaryBitmap();
                return result.getInfoCollection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug("decodeByScan() " + e.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, e);
        } catch (OutOfMemoryError e) {
            // 有可能内存太小，对于一些低端机，通用版本将无图触发这块逻辑。
            e.printStackTrace();
            DebugLog.debug("decodeByScan() " + e.getMessage());
            // OutOfMemoryError is not an Exception, so it needs this separate clause; it is
            // reported under a fixed message instead of the error itself.
            decodeException(EngineConfig.EngingModeType.SCAN,
                    new Exception("decodeByScan OutOfMemoryError"));
        }

        return null;

    }


    /**
     * Entry point for preview frames. synchronized together with the early returns gives one
     * decode at a time, and only in scan mode. A frame waiting on the lock behind a failed decode
     * is processed next; one waiting behind a success, or behind a pending mode switch, finds the
     * flag still set and is skipped.
     */
    protected final synchronized  void decodeByScanOnCallback(byte[] data, int width,
                                             int height, int rotaion) {
        if (abCurrentModeIsTaken.get()) {
            return;
        }

        if (abDecodeProcessing.get()) {
            return;
        }

        DebugLog.debug("decodeByScanOnCallback()");
        // Set before any work, so frames delivered while this one is decoding return at the check
        // above.
        abDecodeProcessing.set(true);

        // Recycling frees the pixel memory of the previous frame's bitmaps before a new frame is
        // allocated; nulling the fields keeps later code from reading recycled bitmaps.
        if (takeBitmap != null && !takeBitmap.isRecycled()) {
            takeBitmap.recycle();
            takeBitmap = null;
        }

        if (smallBitmap != null && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
            smallBitmap = null;
        }

        // Requests a collection after the old bitmaps are released and before the new frame is
        // converted.
        System.gc();

        InfoCollection infos = null;

        DebugLog.debug("decodeByScan start");
        infos = decodeByScan(data, width, height, rotaion);
        DebugLog.debug("decodeByScan end");

        if (infos != null) {
            // In this class decodeSuccess returns true and decodeFail returns false for scan mode,
            // so a success stops further scanning while a failure lets the next frame in.
            decodeFinish.set(decodeSuccess(EngineConfig.EngingModeType.SCAN,
                    infos));
        } else {
            decodeFinish.set(decodeFail(EngineConfig.EngingModeType.SCAN));
        }

        // A switch requested during this decode runs now, on the UI thread because it changes
        // views; the processing flag is cleared only inside that runnable, so no frame is decoded
        // between the decode and the switch.
        if (toChangeMode.get()) {
            // 由于这里是在线程中，故切换需要在UI线程执行
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    changeMode();
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }
            });
        } else {
            // After a success the flag stays set and keeps further frames out while the activity
            // finishes.
            if (!decodeFinish.get()) {
                abDecodeProcessing.set(false);
            }
        }


    }

    /**
     * Processes a taken picture: counter-rotates it by the given angle, crops it to the frame
     * size, optionally crops it again to the finder bounds, and runs the picture decoder. Returns
     * the decoder's InfoCollection, or null for a null bitmap, a failed decode or an exception.
     */
    protected final InfoCollection decodeByTake(Bitmap bitmap, int rotaion) {
        DebugLog.debug("decodeByTake()");

        InfoCollection infos = null;
        if (bitmap == null) {
            DebugLog.debug("bitmap is null");
            return infos;
        }


        // 拍出来的照片是横向的，但是在预览时又变回了纵向的，跟随手机

        float degree = changeDegree(rotaion);

        int measureWidth = bitmap.getWidth();
        int measureHeight = bitmap.getHeight();

        Bitmap frameBitmap = bitmap;

        Matrix matrix = new Matrix();
        // The picture is rotated by the negative of the reported angle, unlike scan mode, which
        // applies the sensor angle as it is. Example: rotaion 90 gives postRotate(-90).
        matrix.postRotate(-degree);
        if (needMirror()) {
            matrix.postScale(-1, 1);
        }

        // On OutOfMemoryError the original bitmap is used unrotated; other exceptions report
        // through decodeException and return null.
        if (degree != 0 || needMirror()) {
            DebugLog.debug("degree != 0 or needMirror()");
            try {
                frameBitmap = Bitmap.createBitmap(bitmap, 0, 0, measureWidth,
                        measureHeight, matrix, false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                DebugLog.debug("decodeByTake() " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("decodeByTake() " + e.getMessage());
                decodeException(EngineConfig.EngingModeType.TAKE, e);
                return infos;// 直接返回
            }
        }
        DebugLog.info("frameBitmap size2:" + frameBitmap.getWidth() + "x"
                + frameBitmap.getHeight());

        try {
            // true asks for the rectangle of a taken picture rather than of a preview frame.
            FrameInfo farme = cameraView.calculationRect(true,
                    engineConfig.isMakeMeasureSpec());
            try {
                // The two aspect ratios choose the crop. Example: a 1080x1920 bitmap gives bmPer
                // 0.56 and a 1600x1000 frame size gives rectPer 1.6; in landscape the crop takes
                // 1000 by 1600 from the top-left and rotates it by -90, which yields a 1600x1000
                // landscape image.
                float bmPer = (float) frameBitmap.getWidth()
                        / (float) frameBitmap.getHeight();
                float rectPer = (float) farme.getSize().getWidth()
                        / (float) farme.getSize().getHeight();
                if (bmPer < 1 && rectPer >= 1 && getResources().getConfiguration().
                        orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Matrix m = new Matrix();
                    m.postRotate(-90);
                    frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, farme
                            .getSize().getHeight(), farme.getSize().getWidth(), m, false);
                } else {
                    frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, farme
                            .getSize().getWidth(), farme.getSize().getHeight());
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                DebugLog.debug("decodeByTake() " + e.getMessage());

                frameBitmap = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                DebugLog.debug("decodeByTake() " + e.getMessage());

                // IllegalArgumentException is what createBitmap throws for a crop larger than the
                // bitmap; the retry swaps width and height and rotates 90 degrees, which fits when
                // the bitmap is oriented the other way round.
                Matrix m = new Matrix();
                m.postRotate(90);
                frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, farme.getSize()
                        .getHeight(), farme.getSize().getWidth(), m, false);
            }

            // 所有需要识别的图像均从这个bitmap获取
            DebugLog.info("decodeBitmap size:" + frameBitmap.getWidth() + "x"
                    + frameBitmap.getHeight());
            // 根据识别引擎变化而做预处理
            if (TengineID.TIDCARD2 == tengineID) {
                if (engineConfig.isDecodeInRectOfTakeMode() && !engineConfig.isbMattingOfIdcard()) {
                    // 对于身份证识别，未抠图时才按框裁切识别范围
                    Rect r = farme.getBounds();
                    frameBitmap = Bitmap.createBitmap(frameBitmap, r.left,
                            r.top, r.width(), r.height());
                    DebugLog.info("decodeBitmap fragment size:"
                            + frameBitmap.getWidth() + "x"
                            + frameBitmap.getHeight());

                }
            } else {
                // For every engine other than TIDCARD2, the finder crop depends only on the
                // take-mode setting.
                if (engineConfig.isDecodeInRectOfTakeMode()) {
                    Rect r = farme.getBounds();
                    frameBitmap = Bitmap.createBitmap(frameBitmap, r.left,
                            r.top, r.width(), r.height());
                    DebugLog.info("decodeBitmap fragment size:"
                            + frameBitmap.getWidth() + "x"
                            + frameBitmap.getHeight());
                }
            }

            // 如果是显示在图形空间, 则需要显示识别的图片
            if (engineConfig.isShowCropImage()) {
                // Shows the exact bitmap that goes to the decoder, together with the preview and
                // picture sizes as text.
                cameraView
                        .getFinderView()
                        .setPreOrPicSize(
                                "Pre:" + cameraView.getPreviewSize()
                                        + "  Pic:" + cameraView.getPictureSize());
                cameraView.getFinderView().setDecodeBitmap(frameBitmap);
            }

            cameraView.getFinderView()
                    .setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView()
                    .setTakePhotoSize(cameraView.getPictureSize());

            if (frameBitmap == null) {
                DebugLog.debug("decodeBitmap is null");
            }

            // Same decoder lookup as in scan mode, but decodeByPicture handles a full taken
            // picture.
            EngineDecoder decoder = new DecoderFactory()
                    .getDecoder(tengineID);
            DebugLog.debug("decodeByPicture() start");
            FrameBuffer result = decoder.decodeByPicture(
                    changeBitmap(frameBitmap),
                    farme.getBounds(), cameraView.getFinderView(),
                    this, engine, engineConfig);
            DebugLog.debug("decodeByPicture() end");
            // As in scan mode, the decoder's bitmaps replace the static fields so decodeSuccess
            // can pass them on.
            if (result != null) {
                takeBitmap = result.getMainBitmap();
                smallBitmap = result.getSecondaryBitmap();
                return result.getInfoCollection();
            }

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug("decodeByTake() " + e.getMessage());

            decodeException(EngineConfig.EngingModeType.TAKE, e);
        } catch (OutOfMemoryError e) {
            // 可能出现OOM错误
            e.printStackTrace();
            DebugLog.debug("decodeByTake() " + e.getMessage());

            decodeException(EngineConfig.EngingModeType.TAKE, new Exception(
                    "decodeByTake OutOfMemoryError"));
        }

        return infos;
    }

    /**
     * Entry point for taken pictures; it runs only in take mode and one picture at a time. With
     * the base hooks both success and failure finish the activity, and the processing flag is
     * cleared either way, after the pending mode switch when one was requested.
     */
    protected final synchronized void decodeByTakeOnCallback(final Bitmap bitmap,
                                            final int rotaion) {
        DebugLog.debug("decodeByTakeOnCallback() " + rotaion);
        if (!abCurrentModeIsTaken.get()) {
            return;
        }

        if (abDecodeProcessing.get()) {
            return;
        }

        abDecodeProcessing.set(true);
        // Frees the pixel memory of the previous result bitmaps before the new picture is decoded.
        if (takeBitmap != null && !takeBitmap.isRecycled()) {
            takeBitmap.recycle();
        }

        if (smallBitmap != null && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
        }

        InfoCollection infos = null;

        DebugLog.debug("decodeByTake start");

        infos = decodeByTake(bitmap, rotaion);

        DebugLog.debug("decodeByTake end");
        if (infos != null) {
			// The returned booleans are not used here; the flag handling below does not depend on
			// them.
			decodeSuccess(EngineConfig.EngingModeType.TAKE, infos);
        } else {
        	decodeFail(EngineConfig.EngingModeType.TAKE);
        }

        if (toChangeMode.get()) {
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    changeMode();
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }
            });
        } else {
            abDecodeProcessing.set(false);
        }

    }

    /**
     * Fades the overlay from its current alpha to 0 over 300 ms, then hides it and resets the
     * alpha to 0.8 so the next run starts at the same level.
     */
    private void playShutterAnimation() {
        shutterEffect.setVisibility(View.VISIBLE);
        // Show the fake shutter effect:
        shutterEffect.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                shutterEffect.setVisibility(View.GONE);
                shutterEffect.setAlpha(0.8f);
            }

        });

    }

    /**
     * Requests a switch between scan and take mode. In take mode with no decode running, the
     * switch happens at once; otherwise it waits for the next decode callback, which sees
     * toChangeMode. In scan mode the switch therefore happens only after the next frame finishes
     * decoding.
     */
    protected void changeModePrepare() {
        DebugLog.debug("changeModePrepare()");
        // Example: two quick taps show the dialog once, because the second compareAndSet finds
        // true and skips it.
        if (toChangeMode.compareAndSet(false, true)) {
            if (tipDialog != null) {
                tipDialog.show();
                tipDialog.setMessage("切换中...");
            } else {
                tipDialog = new TipDialog(this);
                tipDialog.show();
                tipDialog.setMessage("切换中...");
            }
        }
        // In scan mode frames keep arriving, so the next finished decode performs the switch
        // instead.
        if (curMode == EngineConfig.EngingModeType.TAKE) {
            // 如果当前是拍照且未在识别中,直接切换
            if (!abDecodeProcessing.get()) {
                changeMode();
                toChangeMode.set(false);
                if (tipDialog != null) {
                    tipDialog.dismiss();
                }
            }
        }
    }

    /**
     * Only starts the capture; the picture arrives later through the picture-taken listener and
     * decodeByTakeOnCallback, whose success or failure path dismisses the dialog.
     */
    protected void startTakePicture() {
        DebugLog.debug("startTakePicture()");
        if (cameraView != null) {
            cameraView.takePicture();
        }
        if (tipDialog != null) {
            tipDialog.show();
            tipDialog.setMessage("识别中...");
        }
    }

    /**
     * Installs a default handler for the whole process that prints and logs any uncaught throwable
     * and shows a toast; it neither rethrows nor ends the process.
     */
    private void catchAnyException() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                DebugLog.error("捕获到异常:" + e.toString());
                Toast.makeText(getApplication(), "初始化遇到错误:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    //读取传入的配置并设置引擎参数,并初始化tengineID
    protected void engineGetAndSetparam() {
        // When the Intent carries no EngineConfig, nothing is configured and engine and tengineID
        // stay null.
        DebugLog.debug("engineGetAndSetparam()");
        //获得传入的参数
        engineConfig = (EngineConfig) getIntent().getSerializableExtra(EngineConfig.class.getSimpleName());
        //引擎获取
        if (engineConfig != null) {
        	DebugLog.debug("engineGetAndSetparam() engineConfig != null");
        DebugLog.debug("OCR LIB ver:2.3.07-20230404");
			engine = engineConfig.getEngine();
        	// Without an engine the method stops after a toast, leaving tengineID unset and no
        	// parameters applied.
        	if(engine==null) {
        		Toast.makeText(this, "引擎为空", Toast.LENGTH_SHORT).show();
        		return;
        	}
			// releaseVersion becomes true only when the usage string contains the licensed-version
			// marker; initBaseView shows the version tip when it is false.
			String s = engine.TR_GetUseTimeString();
            //判断是否是授权版本
            releaseVersion=s != null && s.contains("授权版本");

            //设置引擎的类型
            tengineID = engineConfig.getTengineID();
          // On TR_ENGINE_ERROR the result carries code 700 under the key info; finish() only
          // schedules the close, so the setup below still runs on this call.
          TStatus status = engine.TR_SetSupportEngine(tengineID);
			if (status != null && status == TStatus.TR_ENGINE_ERROR) {
				InfoCollection infoCollection=new InfoCollection();
				infoCollection.setCode(700);
				infoCollection.setDesc("TR_SetSupportEngine() UnsatisfiedLinkError");
				//返回错误，然后内部finish
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", infoCollection);
				intent.putExtras(bundle);
				setResult(engineConfig.getResultCode(), intent);
				finish();
			}

	        // The bank engine uses the opposite T_SET_RECMODE values: 0 in scan mode and 1 in take
	        // mode, while every other engine gets 1 and 0. changeMode applies the same mapping
	        // when switching.
	        if(engineConfig.getEngingModeType()== EngineConfig.EngingModeType.SCAN) {
	            if (tengineID == TengineID.TIDBANK) {
	                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                } else {
					engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                }
            } else if( engineConfig.getEngingModeType()== EngineConfig.EngingModeType.TAKE) {
                if (tengineID == TengineID.TIDBANK) {
	                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                } else {
	            	engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                }
            }

            //================================需要共有部分设置参数变量========================
            //设置是否输出截图
            if (engineConfig.isOpenSmallPicture()) {
	            // One config flag drives both the head image output and the bank line stream
	            // output.
	            engine.TR_SetParam(TParam.T_SET_HEADIMG, 1);
				engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 1);
            } else {
				engine.TR_SetParam(TParam.T_SET_HEADIMG, 0);
				engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 0);
            }

            //是否是身份证复印件模式
            if (engineConfig.isCheckCopyOfIdcard()) {
	            engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 1);
            } else {
	            engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 0);
            }

            //图片是否检查是否旋转180度
            if (engineConfig.isOpenImageRotateCheck()) {
	            engine.TR_SetParam(TParam.T_SET_ROTATE_180, 1);
            } else {
	            engine.TR_SetParam(TParam.T_SET_ROTATE_180, 0);
            }

            //eValue质量读取
	        engine.TR_SetParam(TParam.T_SET_EVALUE_QUALITY, 1);

            //设置检测范围
            if (engineConfig.isDetectMode()) {
	            engine.TR_SetParam(TParam.T_SET_DETECT_MODE, 1);
            } else {
	            engine.TR_SetParam(TParam.T_SET_DETECT_MODE, 0);
            }

            //设置扫描范围
            if (engineConfig.getTengineID() == TengineID.TIDCARD2) {
                if (engineConfig.isScanDetectMode()) {
	                engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 1);
                } else {
	                engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);
                }
            } else {
	            engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);
            }

            //=====================================调试相关========================
            //输出到文件
            if (engineConfig.isLogcatSaveToFile()) {
                // Saving to a file needs a non-empty path; without one, logging goes to logcat
                // only, whatever the save flag says.
                if (engineConfig.getLogSaveToFilePath() == null || "".equals(engineConfig.getLogSaveToFilePath())) {
	                DebugLog.configure(engineConfig.isLogcatEnable(), false);
                } else {
	                DebugLog.setLogPath(engineConfig.getLogSaveToFilePath());
                    DebugLog.configure(engineConfig.isLogcatEnable(), engineConfig.isLogcatSaveToFile());
                }

            } else {
	            DebugLog.configure(engineConfig.isLogcatEnable(), engineConfig.isLogcatSaveToFile());
            }

            // Camera1 is used when the config forces it, or when the SDK level is below the one
            // the Camera2 backend needs.
            CameraConfig.useCamera1=engineConfig.isForceCamera1()||Build.VERSION.SDK_INT<CameraConfig.camera2MinSdkVersion;
			// Extra raw parameters are applied in order after the built-in ones, so they override
			// them; they are skipped entirely when either array is null or the lengths differ.
			TParam[] params = engineConfig.gettParams();
			int[] values = engineConfig.getParamValues();
            if(params!=null&&values!=null){
                if(params.length==values.length){
		            DebugLog.debug("params length:"+params.length);
					for (int i = 0; i < params.length; i++) {
						engine.TR_SetParam(params[i], values[i]);
                    }
                }
            }

            if (engineConfig.isEvalueQuality()) {
	            engine.TR_SetParam(TParam.T_SET_EVALUE_QUALITY, 1);
            }
            // On the call from onCreate cameraView is still null, because initBaseView runs later,
            // so this autofocus step is skipped then.
            if (cameraView!=null&&engineConfig!=null) {
                //启用自动对焦,设置
                cameraView.setAutoFocus(engineConfig.isTakeOnAutofocus());
            }
        }
    }

    /**
     * Subclass hook for the rotation angle; returning the input keeps the default orientation
     * handling.
     */
    protected float changeDegree(float degree) {
        DebugLog.debug("changeDegree() "+degree);
        return degree;
    }

    /**
     * Subclass hook; returning true adds a horizontal flip after rotation in both decode paths.
     */
    protected boolean needMirror() {
        DebugLog.debug("needMirror()");
        return false;// 用于翻转的
    }

    /**
     * Subclass hook applied to the bitmap right before it reaches the decoder; the base version
     * passes it through.
     */
    protected Bitmap changeBitmap(Bitmap bitmap) {
        DebugLog.debug("changeBitmap()");
        return bitmap;
    }

    /**
     * Converts NV21 by compressing the whole frame to JPEG at quality 70 and decoding it back as
     * RGB_565, two bytes per pixel. Example: a 1280x720 frame becomes a 1280x720 bitmap of about
     * 1.8 MB. It stores the result in the static takeBitmap as well as returning it, and returns
     * null after reporting any exception or OutOfMemoryError as a scan failure.
     */
    protected Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        try {
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height,
                    null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 70, out);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = false;
            takeBitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0,
                    out.size(), options);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug("nv21ToBitmap() YuvImage " + e.getMessage());

            decodeException(EngineConfig.EngingModeType.SCAN, e);
            takeBitmap = null;
        }catch (OutOfMemoryError er) {
            er.printStackTrace();
            DebugLog.debug("nv21ToBitmap() YuvImage " + er.getMessage());

            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("nv21ToBitmap OutOfMemoryError"));
            takeBitmap=null;
        }
        return takeBitmap;
    }

    /**
     * A null config or orientation type leaves the orientation to the system; otherwise an
     * orientation is requested only when it differs from the current request.
     */
    protected void changeScreenOrientation() {
        DebugLog.debug("changeScreenOrientation()");

        if (null == engineConfig) {
            return;
        }
        if (engineConfig.getScreenOrientationType() == null) {
            return;
        }
        if (engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.LANDSCAPE) {
            DebugLog.debug("Landscape");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.PORTRAIT) {
            DebugLog.debug("Portrait");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


    }

    /**
     * Sets the finder prompt for each known engine id; any other id keeps the finder's current
     * text. Returns the same view.
     */
    protected FinderView setTipText(FinderView finderView) {
        if (tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDCARD2) {
            finderView.setTipText("将身份证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐边缘");
        }else if (tengineID == TengineID.TIDPASSPORT) {
			finderView.setTipText("将护照放入框内，并对齐边缘");
		}else if (tengineID == TengineID.TIDBIZLIC) {
			finderView.setTipText("将营业执照放入框内，并对齐边缘");
		}else if (tengineID == TengineID.TIDEEPHK) {
			finderView.setTipText("将港澳通行证放入框内，并对齐边缘");
		}
        return finderView;
    }

    /**
     * Sizes and places the finder rectangle per engine in percentages, heights being percentages
     * of the rectangle width. In landscape, a screen wider than 1.78:1 lowers the landscape width
     * from 66 to 60 percent, plus 2 for some engines. Example: a 2340x1080 screen has a ratio of
     * about 2.17, so the default engines get 60 percent.
     */
    protected FinderView setWidthHeight(FinderView finderView) {
        //这是1080P的比例
        float standard =1.78F;
        boolean widerScreen = false;
        // This is the orientation changeScreenOrientation requested; when none was locked, the
        // wider-screen test and the recentring below are skipped.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point point = getScreenResolution(this);
            float pW = Math.max(point.x, point.y);
            float pH = Math.min(point.x, point.y);
            float now = pW / pH;
            if (now > standard) {
                widerScreen = true;
            }
        }
        int landscapeWidth = widerScreen ? 60 : 66;
        if (tengineID == TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(60);
            finderView.setRectPortraitWidthPercent(60);
            finderView.setRectPortraitHeightPercentByWidth(55);

            finderView.setRectLandscapeWidthPercent(35);
            finderView.setRectLandscapeHeightPercentByWidth(55);
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(landscapeWidth + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(landscapeWidth + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBIZLIC) {
			finderView.setRectCenterXPercent(50);
			finderView.setRectCenterYPercent(50);
			finderView.setRectPortraitWidthPercent(85);
			finderView.setRectPortraitHeightPercentByWidth(130);
			finderView.setRectLandscapeWidthPercent(landscapeWidth + 2);
			finderView.setRectLandscapeHeightPercentByWidth(67);
		}else {
			finderView.setRectCenterXPercent(50);
			finderView.setRectCenterYPercent(45);
			finderView.setRectPortraitWidthPercent(85);
			finderView.setRectPortraitHeightPercentByWidth(63);
			finderView.setRectLandscapeWidthPercent(landscapeWidth);
			finderView.setRectLandscapeHeightPercentByWidth(63);

        }
        // In landscape every engine except TIDLPR is centred at 50/50, overriding the centre set
        // above.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && tengineID != TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
        }
        return finderView;
    }

    /**
     * Reads the full display size, system bars included, by calling getRealMetrics through
     * reflection. If the lookup fails the Point stays at 0,0; setWidthHeight then computes 0/0,
     * which is NaN and compares false, so the screen is treated as not wider.
     */
    public Point getScreenResolution(Context context) {
        DebugLog.debug("getScreenResolution()");
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            // 使用反射获取 getRealMetrics 方法，若存在就能获取到分辨率
            Class<?> displayClass = Class.forName("android.view.Display");
            Method getRealMetrics = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetrics.invoke(display, dm);
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }


    /**
     * A subclass may return another layout, which must contain every view id that initBaseView
     * looks up.
     */
    protected int getCustomContentView() {
        return R.layout.activity_camera;
    }

    protected void initBaseView() {
        DebugLog.debug("initBaseView()");
        // Must run after setContentView and engineGetAndSetparam, since it looks up views in the
        // layout and reads engineConfig and tengineID.
        cameraView = findViewById(R.id.camera_view);
        shutterEffect = findViewById(R.id.shutter_effect);
        captureButton = findViewById(R.id.shutter);
        turnButton = findViewById(R.id.turn);
        closeButton = findViewById(R.id.capture_close);
        flashButton = findViewById(R.id.capture_flashlight);
        tv_mode_change = findViewById(R.id.tv_mode_change);

        captureButton.setOnClickListener(this);
        turnButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        tv_mode_change.setOnClickListener(this);

        if (!getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // 不支持闪光灯时隐藏闪光灯按钮
            flashButton.setVisibility(View.INVISIBLE);
        }

        // The capture button and abCurrentModeIsTaken follow the starting mode, so only the
        // matching camera callback does any work.
        curMode = engineConfig.getEngingModeType();

        if (curMode == EngineConfig.EngingModeType.SCAN) {
            captureButton.setVisibility(View.INVISIBLE);
            abCurrentModeIsTaken.set(false);
        } else if (curMode == EngineConfig.EngingModeType.TAKE) {
            captureButton.setVisibility(View.VISIBLE);
            abCurrentModeIsTaken.set(true);
        }

        if(!engineConfig.isShowModeChange()){
            tv_mode_change.setVisibility(View.INVISIBLE);
        }

        setWidthHeight(cameraView.getFinderView());

        setTipText(cameraView.getFinderView());

        //初始化对话框
        tipDialog = new TipDialog(this);

        //设置扫描线是否显示
        if (engineConfig.isShowScanLine()) {
            cameraView.getFinderView().setmIsShowScanLine(true);
            // The backup is written only when the scan line is enabled; otherwise it stays false,
            // so returning to scan mode keeps the line hidden.
            showScanLineBackup = engineConfig.isShowScanLine();
            // A color of 0 keeps the finder's default color.
            if (engineConfig.getScanLineColor() != 0) {
                cameraView.getFinderView().setmScanLineColor(engineConfig.getScanLineColor());
            }
        }

        // Builds without the licensed-version marker show the version tip, unless the config hides
        // it.
        cameraView.getFinderView().setVersionTip(!releaseVersion);
        //是否隐藏版本提示
        if (engineConfig.isHideVersionTip()) {
            cameraView.getFinderView().setVersionTip(false);
        }

        cameraView.getFinderView().setShowAboutInfo(engineConfig.isShowAboutInfo());

        //识别图像的大小是否计算
        cameraView.setMakeMeasureSpec(engineConfig.isMakeMeasureSpec());

        // The size limits apply only when positive; 0 or less keeps the camera view's defaults.
        if (engineConfig.getMaximumWidth() > 0) {
            cameraView.setMaximumWidth(engineConfig.getMaximumWidth());
        }
        //预览
        if (engineConfig.getMaximumPreviewWidth() > 0) {
            cameraView.setMaximumPreviewWidth(engineConfig.getMaximumPreviewWidth());
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the handlers of the five controls registered in initBaseView.
        int id = v.getId();
        if (id == R.id.shutter) {
            startTakePicture();
        } else if (id == R.id.turn) {
            switchCamera();
        } else if (id == R.id.capture_close) {
            finish();
        } else if (id == R.id.capture_flashlight) {
            changeFlash();
        } else if (id == R.id.tv_mode_change) {
            changeModePrepare();
        }

    }

    /**
     * Toggles between torch and off on each call.
     */
    protected void changeFlash(){
        DebugLog.debug("changeFlash()");
        if(!flashOpen)
        {
            cameraView.setFlash(CameraView.FLASH_TORCH);
            flashOpen = true;
        } else
        {
            cameraView.setFlash(CameraView.FLASH_OFF);
            flashOpen = false;
        }

    }

    /**
     * Flips between scan and take mode, updating the flag read by the camera callbacks, the
     * capture button and the label, which names the mode a tap switches to. The engine is
     * re-registered for tengineID and gets the same T_SET_RECMODE values as at startup. Entering
     * take mode clears the finder's alignment line, decode bitmap and scan line; leaving it
     * restores the line from showScanLineBackup. It touches views, so it must run on the UI
     * thread.
     */
    protected void changeMode(){
        DebugLog.debug("changeMode()");
        if(curMode== EngineConfig.EngingModeType.SCAN)
        {//进入拍照模式
            curMode= EngineConfig.EngingModeType.TAKE;
            abCurrentModeIsTaken.set(true);
            captureButton.setVisibility(View.VISIBLE);
            tv_mode_change.setText("扫描");

            engine.TR_SetSupportEngine(tengineID);
            if (tengineID == TengineID.TIDBANK) {
	            engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            } else {
	            engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            }
            //删除处理线和边框线
            cameraView.getFinderView().setAlignmentLine(0);
            cameraView.getFinderView().setDecodeBitmap(null);
            cameraView.getFinderView().setmIsShowScanLine(false);
        }else if(curMode== EngineConfig.EngingModeType.TAKE)
        {//进入扫描模式
            curMode= EngineConfig.EngingModeType.SCAN;
            abCurrentModeIsTaken.set(false);
            captureButton.setVisibility(View.INVISIBLE);
            tv_mode_change.setText("拍照");

            engine.TR_SetSupportEngine(tengineID);
            if (tengineID == TengineID.TIDBANK) {
	            engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            } else {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            }

            cameraView.getFinderView().setmIsShowScanLine(showScanLineBackup);
        }
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug("onCreate");
        DebugLog.debug("Brand:"+Build.BRAND+" Model:"+Build.MODEL);
        //读取配置并设置引擎参数,并初始化tengineID
        engineGetAndSetparam();
        setContentView(getCustomContentView());

        beepManager = new BeepManager(this);

        initBaseView();

    }

    @Override
    protected void onResume() {
        // The orientation is requested before super.onResume and before the camera starts.
        changeScreenOrientation();
        super.onResume();
        DebugLog.debug("onResume");
        cameraOnResume();
    }

    protected void cameraOnResume() {
        // Starts the camera only with permission; otherwise asks PermissionUtils for it with
        // PERMISSION_CODE_CAMERA, and the answer arrives in onRequestPermissionsResult. The
        // callbacks are registered again on every resume.
        if(PermissionUtils.isCameraGranted(this)) {
            DebugLog.debug("cameraOnResume()");
            cameraView.start();
            setupCameraCallbacks();
            beepManager.updatePrefs();
        }else{
            DebugLog.debug("checkPermission()");
            if(!PermissionUtils.isCameraGranted(this)) {
                PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
            }
        }
    }

    protected void setupCameraCallbacks() {
        DebugLog.debug("setupCameraCallbacks()");
        // Wires camera events to this screen: focus lock plays the shutter animation, a failed
        // camera switch shows a toast, a camera error opens the exit dialog, taken pictures go to
        // decodeByTakeOnCallback and preview frames to decodeByScanOnCallback.
        cameraView.setOnFocusLockedListener(new CameraViewImpl.StartCallback() {
            @Override
            public void onStart() {
                // 焦点锁定时播放快门动画
                playShutterAnimation();
            }

        });

        cameraView
                .setOnTurnCameraFailListener(new CameraViewImpl.ExceptionCallback() {
                    @Override
                    public void onException(Exception e) {
                        Toast.makeText(CameraActivity.this, "切换相机失败，确定设备有其它镜头吗？",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        cameraView
                .setOnCameraErrorListener(new CameraViewImpl.ErrorCallback() {

                    @Override
                    public void onError(Exception e, String msg) {
                        displayFrameworkBugMessageAndExit(e, msg);
                    }
                });
        cameraView
                .setOnPictureTakenListener(new CameraViewImpl.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap, int rotaion) {
                        decodeByTakeOnCallback(bitmap, rotaion);
                    }
                });
        cameraView
                .setOnFrameBytesListener(new CameraViewImpl.FrameCallback() {
                    @Override
                    public void onFrame(byte[] data, int width, int height,
                                  int rotaion) {
                        decodeByScanOnCallback(data, width, height, rotaion);
                    }
                });
    }

    protected void restartDelayMS(long durationMillis){
        DebugLog.debug("restartDelayMS()");
        // Clears abDecodeProcessing on the UI thread after the delay, letting the next frame or
        // picture be decoded; even a delay of 0 waits for a later turn of the message loop.
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                abDecodeProcessing.set(false);
            }
        }, durationMillis);
    }

    protected void switchCamera() {
        DebugLog.debug("switchCamera()");
        if (cameraView != null) {
            cameraView.switchCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera so no frames arrive while paused and closes the beep resources;
        // onResume starts the camera again and refreshes the beep settings.
        cameraView.stop();
        beepManager.close();
        DebugLog.debug("onPause");
    }

    public void displayFrameworkBugMessageAndExit(Exception e, String msg) {
        DebugLog.debug("displayFrameworkBugMessageAndExit()");
        // Shows the camera error text in an alert whose button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("相机出现异常，请重新尝试一下：" +msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
        return;
    }


    /**
     * Request code checked in onRequestPermissionsResult; results for other codes go to the
     * superclass.
     */
    private static final int PERMISSION_CODE_CAMERA = 3002;
    //PermissionUtils的回调
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        DebugLog.debug("onRequestPermissionsResult()");
        if (PERMISSION_CODE_CAMERA == requestCode) {
            // An empty result array, as from a cancelled request, counts as a denial and closes
            // the screen.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "没有获得相关权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (PERMISSION_CODE_CAMERA != requestCode) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    //对应"异常（错误）-引擎异常"
    protected void decodeException(EngineConfig.EngingModeType scanOrTake,Throwable e){
        // The base version only logs; both decode paths report each failure here before, or
        // instead of, returning null.
        DebugLog.error("decodeException()");
    }

    /**
     * 解码失败
     * <p/>
     * 返回true表示结束了识别，不再继续
     *
     */

    protected boolean decodeFail(EngineConfig.EngingModeType scanOrTake){
        // In take mode a failure closes the dialog and finishes without setting a result; in scan
        // mode it returns false so the next frame is tried.
        DebugLog.debug("decodeFail()");
        //拍照模式直接跳回,返回
        if(scanOrTake==EngineConfig.EngingModeType.TAKE){
            if(scanOrTake==EngineConfig.EngingModeType.TAKE) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }
            finish();
            return true;
        }
        return false;
    }

    /**
     * Only the bank card and ID card engines fill the result string; for the others it stays
     * empty. The values are quoted into JSON text, a missing one as "". This method always
     * finishes the activity and returns true.
     */
    protected boolean decodeSuccess(EngineConfig.EngingModeType scanOrTake, InfoCollection infoCollection){

        // Example: a bank result with number 1234 and no name gives the text {"bank_num":
        // "1234","bank_name": "",...}, since JSONObject.quote escapes each value and turns null
        // into "".
        String result = "",key="";
        if(tengineID == TengineID.TIDBANK) {
			key = "bank_num";
			String num = infoCollection.getFieldString(TFieldID.TBANK_NUM);
			String name = infoCollection.getFieldString(TFieldID.TBANK_NAME);
			String orgcode = infoCollection.getFieldString(TFieldID.TBANK_ORGCODE);
			String bankClass = infoCollection.getFieldString(TFieldID.TBANK_CLASS);
			String card_name = infoCollection.getFieldString(TFieldID.TBANK_CARD_NAME);
			result = "{\""+key+"\": "+JSONObject.quote(num)+",\"bank_name\": "+JSONObject.quote(name)+",\"bank_orgcode\": "
					+JSONObject.quote(orgcode)+",\"bank_class\": "+JSONObject.quote(bankClass)+",\"card_name\": "+JSONObject.quote(card_name)+"}";
        }else if(tengineID == TengineID.TIDCARD2) {
			String name = infoCollection.getFieldString(TFieldID.NAME);
			String sex = infoCollection.getFieldString(TFieldID.SEX);
			String folk = infoCollection.getFieldString(TFieldID.FOLK);
			String birthday = infoCollection.getFieldString(TFieldID.BIRTHDAY);
			String address = infoCollection.getFieldString(TFieldID.ADDRESS);
			String num = infoCollection.getFieldString(TFieldID.NUM);
			String issue = infoCollection.getFieldString(TFieldID.ISSUE);
			String period = infoCollection.getFieldString(TFieldID.PERIOD);

			result = "{\"name\": "+JSONObject.quote(name)+","
					+ "\"sex\": "+JSONObject.quote(sex)+","
					+ "\"folk\": "+JSONObject.quote(folk)+","
					+ "\"birthday\": "+JSONObject.quote(birthday)+","
					+ "\"address\": "+JSONObject.quote(address)+","
					+ "\"num\": "+JSONObject.quote(num)+","
					+ "\"issue\": "+JSONObject.quote(issue)+","
					+ "\"period\": "+JSONObject.quote(period)
					+ "}";

        }
        // The callback receives the JSON text plus the bitmaps the decoder returned.
        gmuCallback.photoResultCallback(result, takeBitmap, smallBitmap);

        // The Intent that launched the screen is reused as the result, with the InfoCollection
        // under info and the result code from the config.
        final Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", infoCollection);
        intent.putExtras(bundle);
        setResult(engineConfig.getResultCode(), intent);
        beepManager.playBeepSoundAndVibrate();
        // Only take mode shows the dialog during decoding, so only it needs closing here.
        if(scanOrTake== EngineConfig.EngingModeType.TAKE) {
            if(tipDialog!=null&&tipDialog.isShowing()){
                tipDialog.dismiss();
            }
        }
        finish();

        return true;
    }

    /**
     * Reads a bitmap from the app's private files by name and returns what BitmapFactory decodes,
     * which is null for content it cannot decode.
     */
    public static Bitmap getBitmapFromData(Context context, String bmFileName){
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(bmFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        Bitmap map=BitmapFactory.decodeStream(bis);
        try {
            // Closing the buffered stream also closes the file stream beneath it; the second close
            // below then has no further effect.
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
