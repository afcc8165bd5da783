/*
 * Exposes ID card and bank card OCR to a hybrid page's JavaScript. Each public entry point stores
 * the call's params, binds to the current activity, and then either picks a photo from the album
 * or starts a live camera scan. Both paths first filter and request runtime permissions, then post
 * a numbered message to scanOCRHandler, which shows a permission prompt or starts the OCR engine
 * and opens the scan activity. Album picks return through the activity-result hook, are decoded on
 * a worker thread and come back to the main thread through the second handler, which turns the
 * fields into JSON. sendResult is the one place that shapes and sends the success payload,
 * optionally adding base64 images and saved image files, and it reads the static params and plugin
 * callback left behind by the latest call.
 */
package com.wellebex.native_ocr.JSAPI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.activity.CameraActivity;
import com.evrozo.android.activity.CustomOcrDecode;
import com.evrozo.android.activity.WCameraActivity;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IOCRCallback, so results delivered through photoResultCallback reach the same
 * sendResult path as album results decoded here.
 */
public class LightJSAPI implements IOCRCallback {
    /**
     * Set by each entry point from the page manager. Every dialog, permission check, activity
     * launch and content read uses it, and the permission methods call it without a null check, so
     * an entry point must run before them.
     */
    public Activity currentActivity;

    /**
     * Progress dialog for album decoding, created lazily by showLoadingView and reused on later
     * calls.
     */
    private Dialog mProgressDialog;
    /**
     * Holds "idcard" or "bankcard". It is set only on the photo path and read on the worker thread
     * and in handler to choose the engine and the JSON shape. A scan call leaves the previous
     * value in place.
     */
    private String ocrType;
    /**
     * Request code for the album picker. handleOnActivityResult ignores every other request code.
     */
    public static final int ACTIVITY_RESULT_SELECT_PHOTO_SUCCESS = 1006;
    /**
     * what codes for handler: 1007 carries a decode result and 1008 reports that the engine did
     * not start. They are posted to a different Handler from the small codes -2 to 4 used by
     * scanOCRHandler.
     */
    public static final int PHOTO_OCR_RESULT_SUCCESS = 1007;
    public static final int PHOTO_OCR_ENGINE_FAIL = 1008;

    /**
     * Static, so it is shared by every instance. The static sendResult can reach the JS side only
     * through this field, and the last call to setPluginCallback wins.
     */
    private static IPluginCallback mPluginCallback;

    /**
     * Static options of the latest entry-point call. The instance methods write it through
     * this.params, so a second call replaces the first call's options even while the first flow is
     * still running. It is read for showModeChange, ocrScanNeedStorage, screenshot and
     * ocrReturnLightResouce.
     */
    private static JSONObject params;

    /**
     * Separate dialog that stays up between a permission grant and the handling of the delayed
     * scanOCRHandler message.
     */
    private Dialog mStartProgressDialog;


    /**
     * Also stores this instance in CameraActivity's static gmuCallback field, so only the most
     * recently registered instance is held there.
     */
    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
        CameraActivity.gmuCallback = this;
    }


    /**
     * Requests only the permissions not yet granted. On success it shows the start dialog and
     * posts message 1 after 1000 ms, which opens the ID card front scan. Any denial posts -1.
     * The ID card back and bank card checks differ only in the message code they post.
     */
    private void checkPermissionForIdCardFront() {
        String[] permissionsAll = getPermissions();
        String[] permissions;
        List<String> permissionList = new ArrayList<>();
        // Keeps only permissions reported as denied. For example, with camera granted and both
        // storage permissions denied, two entries remain and only those two are requested.
        for (int i = 0; i < permissionsAll.length; i++) {
            if (ContextCompat.checkSelfPermission(currentActivity, permissionsAll[i]) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissionsAll[i]);
            }
        }
        permissions = new String[permissionList.size()];
        for (int i = 0; i < permissionList.size(); i++) {
            permissions[i] = permissionList.get(i);
        }
        // Any exception thrown by the helper is only printed, and nothing is posted to
        // scanOCRHandler from this method in that case.
        try {
            PermissionsHelper.checkPermission(currentActivity, permissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bodyBundle) {
                    showStartLoadingView(false);
                    // what 1 selects the ID card scan with the portrait tip image. The start
                    // dialog stays visible until that message is handled about one second later.
                    scanOCRHandler.sendEmptyMessageDelayed(1, 1000);
                }

                @Override
                public void onFailed(Bundle bodyBundle) {
                    // what -1 shows the camera and storage prompt. The start dialog is never shown
                    // on this path, so nothing needs hiding.
                    Message message = Message.obtain();
                    message.what = -1;
                    scanOCRHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same filtering as the front check. Success posts 2, which opens the ID card scan with the
     * emblem tip image instead of the portrait one.
     */
    private void checkPermissionForIdCardBack() {
        String[] permissionsAll = getPermissions();
        String[] permissions;
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionsAll.length; i++) {
            if (ContextCompat.checkSelfPermission(currentActivity, permissionsAll[i]) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissionsAll[i]);
            }
        }
        permissions = new String[permissionList.size()];
        for (int i = 0; i < permissionList.size(); i++) {
            permissions[i] = permissionList.get(i);
        }
        try {
            PermissionsHelper.checkPermission(currentActivity, permissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bodyBundle) {
                    showStartLoadingView(false);
                    scanOCRHandler.sendEmptyMessageDelayed(2, 1000);
                }

                @Override
                public void onFailed(Bundle bodyBundle) {
                    Message message = Message.obtain();
                    message.what = -1;
                    scanOCRHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same filtering again. Success posts 3, and cases 3 and 4 configure the same bank card scan,
     * so front and back behave alike here.
     */
    private void checkPermissionForBankCardFront() {
        String[] permissionsAll = getPermissions();
        String[] permissions;
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionsAll.length; i++) {
            if (ContextCompat.checkSelfPermission(currentActivity, permissionsAll[i]) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissionsAll[i]);
            }
        }
        permissions = new String[permissionList.size()];
        for (int i = 0; i < permissionList.size(); i++) {
            permissions[i] = permissionList.get(i);
        }
        try {
            PermissionsHelper.checkPermission(currentActivity, permissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bodyBundle) {
                    showStartLoadingView(false);
                    scanOCRHandler.sendEmptyMessageDelayed(3, 1000);
                }

                @Override
                public void onFailed(Bundle bodyBundle) {
                    Message message = Message.obtain();
                    message.what = -1;
                    scanOCRHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Success posts 4, which launches the same TIDBANK scan as code 3.
     */
    private void checkPermissionForBankCardBack() {
        String[] permissionsAll = getPermissions();
        String[] permissions;
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionsAll.length; i++) {
            if (ContextCompat.checkSelfPermission(currentActivity, permissionsAll[i]) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissionsAll[i]);
            }
        }
        permissions = new String[permissionList.size()];
        for (int i = 0; i < permissionList.size(); i++) {
            permissions[i] = permissionList.get(i);
        }
        try {
            PermissionsHelper.checkPermission(currentActivity, permissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bodyBundle) {
                    showStartLoadingView(false);
                    scanOCRHandler.sendEmptyMessageDelayed(4, 1000);
                }

                @Override
                public void onFailed(Bundle bodyBundle) {
                    Message message = Message.obtain();
                    message.what = -1;
                    scanOCRHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Album path. Only the two storage permissions are checked, whatever ocrScanNeedStorage says,
     * and camera is not requested because no live scan follows.
     */
    private void checkPermissionForAlbum() {
        String[] permissionsAll = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionsAll.length; i++) {
            if (ContextCompat.checkSelfPermission(currentActivity, permissionsAll[i]) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissionsAll[i]);
            }
        }
        String[] permissions = new String[permissionList.size()];
        for (int i = 0; i < permissionList.size(); i++) {
            permissions[i] = permissionList.get(i);
        }
        try {
            PermissionsHelper.checkPermission(currentActivity, permissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bodyBundle) {
                    showStartLoadingView(false);
                    // what 0 hides the start dialog and opens the system image picker.
                    scanOCRHandler.sendEmptyMessageDelayed(0, 1000);
                }

                @Override
                public void onFailed(Bundle bodyBundle) {
                    Message message = Message.obtain();
                    // what -2 shows the storage-only prompt and opens nothing else.
                    message.what = -2;
                    scanOCRHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts any image type. The pick returns to the activity with request code 1006, which
     * reaches handleOnActivityResult only through the listener that the entry points register on a
     * PageBaseActivity.
     */
    public void openPhoto() {
        Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
        openAlbumIntent.setType("image/*");
        currentActivity.startActivityForResult(openAlbumIntent, ACTIVITY_RESULT_SELECT_PHOTO_SUCCESS);
    }

    //-1、-2:权限被拒绝提示，0:相册选择（存储权限），1、2:身份证扫描，3、4:银行卡扫描
    private Handler scanOCRHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler constructor binds to the Looper of the thread that
            // constructs this object, so the prompts, the engine start-up and the WCameraActivity
            // launches all run on that thread.
            switch (msg.what) {
                case -1:
                    // The message text follows the same ocrScanNeedStorage default of true used by
                    // getPermissions, so it names exactly the permission set that was requested.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
                    dialog.setTitle("提示");
                    boolean ocrScanNeedStorage = true;
                    if (params != null && params.has("ocrScanNeedStorage")) {
                        ocrScanNeedStorage = params.optBoolean("ocrScanNeedStorage", true);
                    }
                    if (ocrScanNeedStorage) {
                        dialog.setMessage("需要同时开启存储、摄像头权限，才能使用该功能");
                    } else {
                        dialog.setMessage("需要开启摄像头权限，才能使用该功能");
                    }
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The confirm button opens this app's system settings page through a
                            // package: URI so the user can grant the permission there. No negative
                            // button is set.
                            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:" + currentActivity.getPackageName()));
                            currentActivity.startActivity(settingsIntent);
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.create().show();
                    break;
                case -2:
                    AlertDialog.Builder dialog2 = new AlertDialog.Builder(currentActivity);
                    dialog2.setTitle("提示");
                    // Storage-only wording, matching the two permissions checked by
                    // checkPermissionForAlbum.
                    dialog2.setMessage("需要开启存储权限，才能使用该功能");
                    dialog2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:" + currentActivity.getPackageName()));
                            currentActivity.startActivity(settingsIntent);
                            dialogInterface.dismiss();
                        }
                    });
                    dialog2.create().show();
                    break;
                case 0:
                    // Each success case hides the start dialog first, before the picker or the
                    // scanner takes over the screen.
                    hideStartLoadingView();
                    openPhoto();
                    break;
                case 1:
                    hideStartLoadingView();
                    // Reads params set by the entry point that started this flow. showModeChange
                    // defaults to false when the key is absent.
                    boolean scanShowModeChange = params.optBoolean("showModeChange", false);

                    TRECAPI trecapi = new TRECAPIImpl();
                    // The scanner opens only if the engine starts with TR_OK. On any other status
                    // the JS side gets a failure.
                    TStatus status = trecapi.TR_StartUP(currentActivity, trecapi.TR_GetEngineTimeKey());
                    if (status == TStatus.TR_OK) {
                        // WCameraActivity receives the whole configuration as one intent extra,
                        // and the engine started above is passed into that configuration.
                        Intent intent = new Intent(currentActivity, WCameraActivity.class);
                        // TIDCARD2 with the portrait tip image is what sets this case apart from
                        // case 2, which uses the emblem tip image.
                        EngineConfig config = new EngineConfig(trecapi, TengineID.TIDCARD2);
                        config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                        config.setShowModeChange(scanShowModeChange);
                        // Matting, copy checking, in-rect decoding in take mode and saving to data
                        // are all switched off for the live scan.
                        config.setbMattingOfIdcard(false);
                        config.setCheckCopyOfIdcard(false);
                        config.setDecodeInRectOfTakeMode(false);
                        config.setSaveToData(false);
                        config.setTipBitmapType(EngineConfig.TipBitmapType.IDCARD_PORTRAIT);
                        config.setMakeMeasureSpec(true);
                        // The extra's key is the simple class name, "EngineConfig".
                        intent.putExtra(EngineConfig.class.getSimpleName(), config);
                        currentActivity.startActivity(intent);
                    } else {
                        // Error code 10004 with a null first argument is the failure shape used
                        // throughout this class.
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:OCR引擎启动失败");
                    }
                    break;
                case 2:
                    hideStartLoadingView();
                    boolean scanShowModeChange2 = params.optBoolean("showModeChange", false);
                    // Identical to case 1 except for the emblem tip image set below.
                    TRECAPI trecapi2 = new TRECAPIImpl();
                    TStatus status2 = trecapi2.TR_StartUP(currentActivity, trecapi2.TR_GetEngineTimeKey());
                    if (status2 == TStatus.TR_OK) {
                        Intent intent = new Intent(currentActivity, WCameraActivity.class);
                        EngineConfig config = new EngineConfig(trecapi2, TengineID.TIDCARD2);
                        config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                        config.setShowModeChange(scanShowModeChange2);
                        config.setbMattingOfIdcard(false);
                        config.setCheckCopyOfIdcard(false);
                        config.setDecodeInRectOfTakeMode(false);
                        config.setSaveToData(false);
                        config.setTipBitmapType(EngineConfig.TipBitmapType.IDCARD_EMBLEM);
                        config.setMakeMeasureSpec(true);
                        intent.putExtra(EngineConfig.class.getSimpleName(), config);
                        currentActivity.startActivity(intent);
                    } else {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:OCR引擎启动失败");
                    }
                    break;
                case 3:
                    hideStartLoadingView();
                    boolean scanShowModeChange3 = params.optBoolean("showModeChange", false);
                    TRECAPI trecapi3 = new TRECAPIImpl();
                    TStatus status3 = trecapi3.TR_StartUP(currentActivity, trecapi3.TR_GetEngineTimeKey());
                    if (status3 == TStatus.TR_OK) {
                        Intent intent = new Intent(currentActivity, WCameraActivity.class);
                        // Bank scans use TIDBANK and set no tip image. Cases 3 and 4 are
                        // identical.
                        EngineConfig config = new EngineConfig(trecapi3, TengineID.TIDBANK);
                        config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                        config.setShowModeChange(scanShowModeChange3);
                        config.setbMattingOfIdcard(false);
                        config.setCheckCopyOfIdcard(false);
                        config.setDecodeInRectOfTakeMode(false);
                        config.setSaveToData(false);
                        config.setMakeMeasureSpec(true);
                        intent.putExtra(EngineConfig.class.getSimpleName(), config);
                        currentActivity.startActivity(intent);
                    } else {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:OCR引擎启动失败");
                    }
                    break;
                case 4:
                    hideStartLoadingView();
                    boolean scanShowModeChange4 = params.optBoolean("showModeChange", false);
                    TRECAPI trecapi4 = new TRECAPIImpl();
                    TStatus status4 = trecapi4.TR_StartUP(currentActivity, trecapi4.TR_GetEngineTimeKey());
                    if (status4 == TStatus.TR_OK) {
                        Intent intent = new Intent(currentActivity, WCameraActivity.class);
                        EngineConfig config = new EngineConfig(trecapi4, TengineID.TIDBANK);
                        config.setEngingModeType(EngineConfig.EngingModeType.SCAN);
                        config.setShowModeChange(scanShowModeChange4);
                        config.setbMattingOfIdcard(false);
                        config.setCheckCopyOfIdcard(false);
                        config.setDecodeInRectOfTakeMode(false);
                        config.setSaveToData(false);
                        config.setMakeMeasureSpec(true);
                        intent.putExtra(EngineConfig.class.getSimpleName(), config);
                        currentActivity.startActivity(intent);
                    } else {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:OCR引擎启动失败");
                    }
                    break;

            }
        }
    };


    /**
     * Runs on the main thread and receives the album decode result from the worker thread in
     * handleOnActivityResult. It always hides the loading dialog first. When decoding yields no
     * InfoCollection, it still replies with the same keys, each holding an empty string, so
     * callers always get a fixed shape. An engine that did not start gets a failure reply.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            hideLoadingView();
            if (msg.what == PHOTO_OCR_RESULT_SUCCESS) {
                //相册选择
                Bundle bundle = msg.getData();
                InfoCollection info = (InfoCollection) bundle.getSerializable("info");
                if (info != null) {
                    // JSONObject.quote escapes each field and wraps it in quotes, so a value such
                    // as a"b becomes "a\"b" and the string stays valid JSON when sendResult parses
                    // it back.
                    if ("idcard".equals(ocrType)) {
                        //身份证
                        String infoJson = "{\"name\": " + JSONObject.quote(info.getFieldString(TFieldID.NAME)) + "," +
                                "\"sex\": " + JSONObject.quote(info.getFieldString(TFieldID.SEX)) + "," +
                                "\"folk\": " + JSONObject.quote(info.getFieldString(TFieldID.FOLK)) + "," +
                                "\"birthday\": " + JSONObject.quote(info.getFieldString(TFieldID.BIRTHDAY)) + "," +
                                "\"address\": " + JSONObject.quote(info.getFieldString(TFieldID.ADDRESS)) + "," +
                                "\"num\": " + JSONObject.quote(info.getFieldString(TFieldID.NUM)) + "," +
                                "\"issue\": " + JSONObject.quote(info.getFieldString(TFieldID.ISSUE)) + "," +
                                "\"period\": " + JSONObject.quote(info.getFieldString(TFieldID.PERIOD)) + "}";
                        // The head image arrives as a Parcelable. The instanceof check skips
                        // anything that is not a Bitmap, which leaves smallBitmap null.
                        Parcelable smallBitParcelable = bundle.getParcelable("smallBitmap");
                        Bitmap smallBitmap = null;
                        if (smallBitParcelable != null && smallBitParcelable instanceof Bitmap) {
                            smallBitmap = (Bitmap) smallBitParcelable;
                        }
                        // msg.obj is the full decoded picture. It can be null when opening or
                        // decoding the picked stream failed.
                        sendResult(infoJson, (Bitmap) msg.obj, smallBitmap);
                    } else if ("bankcard".equals(ocrType)) {
                        //银行卡
                        String bankInfoJson = "{\"bank_num\": " + JSONObject.quote(info.getFieldString(TFieldID.TBANK_NUM)) + "," +
                                "\"bank_name\": " + JSONObject.quote(info.getFieldString(TFieldID.TBANK_NAME)) + "," +
                                "\"bank_orgcode\": " + JSONObject.quote(info.getFieldString(TFieldID.TBANK_ORGCODE)) + "," +
                                "\"bank_class\": " + JSONObject.quote(info.getFieldString(TFieldID.TBANK_CLASS)) + "," +
                                "\"card_name\": " + JSONObject.quote(info.getFieldString(TFieldID.TBANK_CARD_NAME)) + "}";
                        // Bank results never carry a head image, so only the full picture is
                        // passed on.
                        sendResult(bankInfoJson, (Bitmap) msg.obj, null);
                    }
                } else {
                    if ("idcard".equals(ocrType)) {
                        //身份证
                        String infoJson = "{\"name\": \"" + "" + "\"," +
                                "\"sex\": \"" + "" + "\"," +
                                "\"folk\": \"" + "" + "\"," +
                                "\"birthday\": \"" + "" + "\"," +
                                "\"address\": \"" + "" + "\"," +
                                "\"num\": \"" + "" + "\"," +
                                "\"issue\": \"" + "" + "\"," +
                                "\"period\": \"" + "" + "\"}";
                        // Even with empty fields the full picture is still passed, so the image
                        // and resource outputs in sendResult can still appear.
                        sendResult(infoJson, (Bitmap) msg.obj, null);
                    } else if ("bankcard".equals(ocrType)) {
                        //银行卡
                        String bankInfoJson = "{\"bank_num\": \"" + "" + "\"," +
                                "\"bank_name\": \"" + "" + "\"," +
                                "\"bank_orgcode\": \"" + "" + "\"," +
                                "\"bank_class\": \"" + "" + "\"," +
                                "\"card_name\": \"" + "" + "\"}";
                        sendResult(bankInfoJson, (Bitmap) msg.obj, null);
                    }
                }
            } else if (msg.what == PHOTO_OCR_ENGINE_FAIL) {
                // Same failure reply that scanOCRHandler sends when a scan engine does not start.
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:OCR引擎启动失败");
            }
            // Returning true marks the message as handled.
            return true;
        }
    });


    @Override
    public void photoResultCallback(String resultJson, Bitmap bitmap, Bitmap smallBitmap) {
        // Forwards unchanged, so resultJson must be a JSON object string. Anything else makes
        // sendResult reply with a 10004 failure.
        sendResult(resultJson, bitmap, smallBitmap);
    }

    /**
     * Creates the dialog once and reuses it, so cancelable only takes effect on the first call. It
     * is skipped when there is no activity or the activity is finishing.
     */
    public void showLoadingView(boolean cancelable) {
        if (currentActivity != null && !currentActivity.isFinishing()) {
            if (mProgressDialog == null) {
                mProgressDialog = new Dialog(currentActivity, R.style.theme_dialog_alert);
                mProgressDialog.setContentView(R.layout.window_layout_ocr);
                mProgressDialog.setCancelable(cancelable);
                mProgressDialog.show();
            } else {
                mProgressDialog.show();
            }
        }
    }

    /**
     * Does nothing when the dialog was never created or the activity is finishing. Dismissing
     * keeps the Dialog object for reuse.
     */
    public void hideLoadingView() {
        if (currentActivity != null && !currentActivity.isFinishing()) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }


    /**
     * Static, so it can be called without an instance. It does nothing when no plugin callback is
     * set. The payload holds info, plus optional image, small_image, resourcePaths and sizes.
     */
    public static void sendResult(String infoStr, Bitmap bitmap, Bitmap smallBitmap) {
        if (mPluginCallback != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                // infoStr must parse as a JSON object. If it does not, the catch below sends a
                // 10004 failure carrying the parser's message.
                JSONObject json = new JSONObject(infoStr);
                jsonObject.put("info", json);

                boolean needScreenshot = false;
                // has() is checked first because getString throws when the key is missing.
                if (params != null && params.has("screenshot") && params.getString("screenshot").equals("true")) {
                    needScreenshot = true;
                }
                if (needScreenshot) {
                    if (bitmap != null) {
                        // Both image keys are optional. A null bitmap omits its key rather than
                        // sending an empty value.
                        jsonObject.put("image", bitmapToBase64(bitmap, 200));//压缩到200K以内再转base64
                    }
                    if (smallBitmap != null) {
                        jsonObject.put("small_image", bitmapToBase64(smallBitmap, 500));//压缩到500K以内再转base64
                    }
                }

                // Defaults to true, so without the option both images are also saved as files and
                // their keys are returned.
                Boolean ocrReturnLightResouce = true;
                if (params != null && params.has("ocrReturnLightResouce")) {
                    ocrReturnLightResouce = params.optBoolean("ocrReturnLightResouce", true);
                }
                if (ocrReturnLightResouce) {
                    // resources and sizes are parallel arrays: index i of sizes is the byte length
                    // of the file saved under key i. With only a head image, each array holds one
                    // entry.
                    JSONArray resources = new JSONArray();
                    JSONArray sizes = new JSONArray();
                    if (bitmap != null) {
                        // The same caps as the base64 images, 200 for the full picture and 500 for
                        // the head image, are passed to ImgUtil.compressImage.
                        byte[] imageJpeg = ImgUtil.compressImage(bitmap, 200);
                        // Saved under the names image1 and image2. The returned key, not the
                        // absolute path, is what goes to JS.
                        String key = GmuUtils.saveToCommonFileData("image1", "image", imageJpeg);
                        String absPathOfCommonFile = GmuUtils.getCommonFilePath(key);
                        resources.put(key);
                        File file = new File(absPathOfCommonFile);
                        // File.length returns 0 when nothing exists at the resolved path, so a
                        // size of zero is possible.
                        sizes.put(file.length());
                    }
                    if (smallBitmap != null) {
                        byte[] smallImageJpeg = ImgUtil.compressImage(smallBitmap, 500);
                        String key = GmuUtils.saveToCommonFileData("image2", "image", smallImageJpeg);
                        String absPathOfCommonFile = GmuUtils.getCommonFilePath(key);
                        resources.put(key);
                        File file = new File(absPathOfCommonFile);
                        sizes.put(file.length());
                    }
                    jsonObject.put("resourcePaths", resources);
                    jsonObject.put("sizes", sizes);
                }

                // Reached only when every step above succeeded. Any exception replaces the whole
                // reply with a failure.
                mPluginCallback.sendSuccessInfoJavascript(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Builds the scan permission list. With ocrScanNeedStorage absent it holds three entries
     * (storage write, storage read, camera). With the option false it holds camera alone.
     */
    private String[] getPermissions() {
        boolean ocrScanNeedStorage = true;
        if (params != null && params.has("ocrScanNeedStorage")) {
            ocrScanNeedStorage = params.optBoolean("ocrScanNeedStorage", true);
        }

        List<String> permissionList = new ArrayList<>();
        if (ocrScanNeedStorage) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissionList.add(Manifest.permission.CAMERA);

        return permissionList.toArray(new String[0]);
    }


    /**
     * JS entry for the ID card front. sourceType "photo" goes to the album. Any other value starts
     * the live scan, including a missing key, which optString turns into an empty string.
     */
    public void certificate_front(JSONObject params) {
        // Writes the static params, so concurrent flows share one set of options.
        this.params = params;
        // The activity is looked up anew on every call, so the dialogs and launches use whichever
        // page is current at this moment.
        currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        // Only a PageBaseActivity gets the result listener. On any other activity, nothing in this
        // class receives the album pick.
        if (currentActivity instanceof PageBaseActivity) {
            ((PageBaseActivity) currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    handleOnActivityResult(requestCode, resultCode, data);
                }
            });
        }
        try {
            String sourceType = params.optString("sourceType");
            if ("photo".equals(sourceType)) {
                // ocrType is set here, before the permission request, so the worker thread later
                // knows to run the ID card engine.
                ocrType = "idcard";
                checkPermissionForAlbum();
            } else {
                //权限获取，1:身份证扫描
                checkPermissionForIdCardFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For photos this behaves exactly like certificate_front. Only the scan path differs, posting
     * 2 instead of 1.
     */
    public void certificate_back(JSONObject params) {
        this.params = params;
        currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if (currentActivity instanceof PageBaseActivity) {
            ((PageBaseActivity) currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    handleOnActivityResult(requestCode, resultCode, data);
                }
            });
        }
        try {
            String sourceType = params.optString("sourceType");
            if ("photo".equals(sourceType)) {
                ocrType = "idcard";
                checkPermissionForAlbum();
            } else {
                //权限获取，2：身份证扫描
                checkPermissionForIdCardBack();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bank card entry. Photo picks set ocrType to bankcard, and scans post 3.
     */
    public void bankcard_front(JSONObject params) {
        this.params = params;
        currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if (currentActivity instanceof PageBaseActivity) {
            ((PageBaseActivity) currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    handleOnActivityResult(requestCode, resultCode, data);
                }
            });
        }
        try {
            String sourceType = params.optString("sourceType");
            if ("photo".equals(sourceType)) {
                ocrType = "bankcard";
                checkPermissionForAlbum();
            } else {
                //权限获取，3：银行卡扫描
                checkPermissionForBankCardFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as bankcard_front except that scans post 4, which configures the same bank scan.
     */
    public void bankcard_back(JSONObject params) {
        this.params = params;
        currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if (currentActivity instanceof PageBaseActivity) {
            ((PageBaseActivity) currentActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    handleOnActivityResult(requestCode, resultCode, data);
                }
            });
        }
        try {
            String sourceType = params.optString("sourceType");
            if ("photo".equals(sourceType)) {
                ocrType = "bankcard";
                checkPermissionForAlbum();
            } else {
                //权限获取，4：银行卡扫描
                checkPermissionForBankCardBack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Acts only on the album request code with non-null data. The ID card and bank card branches
     * each end by posting a message to handler, which then hides the loading dialog.
     */
    private void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentActivity != null && data != null) {
            if (requestCode == ACTIVITY_RESULT_SELECT_PHOTO_SUCCESS) {
                // Shown before the worker thread starts. handler hides it when a result or failure
                // message arrives.
                showLoadingView(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        //处理图片
                        Uri uri = data.getData();
                        if (uri != null) {
                            if ("idcard".equals(ocrType)) {
                                //身份证
                                TRECAPI mTrecAPI = new TRECAPIImpl();
                                // A new engine is started for every pick, on this worker thread.
                                TStatus status = mTrecAPI.TR_StartUP(currentActivity, mTrecAPI.TR_GetEngineTimeKey());
                                // RECMODE is 1 for ID cards and 0 for bank cards. Both branches
                                // enable the head image, but only this branch reads it back. These
                                // set calls run before the status check.
                                mTrecAPI.TR_SetParam(TParam.T_SET_RECMODE, 1);
                                mTrecAPI.TR_SetParam(TParam.T_SET_HEADIMG, 1);
                                // If the engine fails to start, the failure message hides the
                                // loading dialog and tells the JS side.
                                if (status == TStatus.TR_OK) {
                                    Bitmap bitmap = null;
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // RGB_565 stores 2 bytes per pixel instead of the default 4,
                                    // which halves the decoded picture's memory.
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    // try-with-resources closes the stream. If opening or decoding
                                    // throws, bitmap stays null and is still handed to the decoder
                                    // and the reply.
                                    try (InputStream in = currentActivity.getContentResolver().openInputStream(uri)) {
                                        bitmap = BitmapFactory.decodeStream(in, null, options);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Decoding runs here with a fresh TIDCARD2 configuration built
                                    // around the engine started above.
                                    InfoCollection info = CustomOcrDecode.decode(new EngineConfig(mTrecAPI, TengineID.TIDCARD2), bitmap, mTrecAPI, TengineID.TIDCARD2);
                                    msg.obj = bitmap;
                                    msg.what = PHOTO_OCR_RESULT_SUCCESS;
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("info", info);
                                    // The head image is decoded using the engine's reported size,
                                    // not the array length. Both the size and the array length
                                    // must be positive, otherwise smallBitmap stays null, and
                                    // putParcelable accepts null.
                                    byte[] smallBitByte = mTrecAPI.TR_GetHeadImgBuf();
                                    int smallBitByteLen = mTrecAPI.TR_GetHeadImgBufSize();
                                    Bitmap smallBitmap = null;
                                    if (smallBitByteLen > 0 && smallBitByte != null && smallBitByte.length > 0) {
                                        smallBitmap = BitmapFactory.decodeByteArray(smallBitByte, 0, smallBitByteLen);
                                    }
                                    bundle.putParcelable("smallBitmap", smallBitmap);
                                    msg.setData(bundle);
                                    // Posts to handler, which runs on the Looper of the thread
                                    // that constructed this object.
                                    handler.sendMessage(msg);
                                } else {
                                    handler.sendEmptyMessage(PHOTO_OCR_ENGINE_FAIL);
                                }
                            } else if ("bankcard".equals(ocrType)) {
                                //银行卡
                                TRECAPI trecapi = new TRECAPIImpl();
                                TStatus status = trecapi.TR_StartUP(currentActivity, trecapi.TR_GetEngineTimeKey());
                                trecapi.TR_SetParam(TParam.T_SET_RECMODE, 0);
                                trecapi.TR_SetParam(TParam.T_SET_HEADIMG, 1);
                                if (status == TStatus.TR_OK) {
                                    Bitmap bitmap = null;
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    try (InputStream in = currentActivity.getContentResolver().openInputStream(uri)) {
                                        bitmap = BitmapFactory.decodeStream(in, null, options);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Same flow for bank cards, with a TIDBANK configuration and
                                    // no head image readback.
                                    InfoCollection info = CustomOcrDecode.decode(new EngineConfig(trecapi, TengineID.TIDBANK), bitmap, trecapi, TengineID.TIDBANK);
                                    msg.obj = bitmap;
                                    msg.what = PHOTO_OCR_RESULT_SUCCESS;
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("info", info);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                } else {
                                    handler.sendEmptyMessage(PHOTO_OCR_ENGINE_FAIL);
                                }
                            }
                        } else {
                            // With no URI, no message is posted, so the dialog is dismissed here
                            // instead.
                            hideLoadingView();
                        }
                    }
                }).start();

            }
        }
    }


    /**
     * Same lazy create-and-reuse pattern as showLoadingView, but with the start layout. Only the
     * permission success callbacks show it, and scanOCRHandler cases 0 to 4 hide it.
     */
    public void showStartLoadingView(boolean cancelable) {
        if (currentActivity != null && !currentActivity.isFinishing()) {
            if (mStartProgressDialog == null) {
                mStartProgressDialog = new Dialog(currentActivity, R.style.theme_dialog_alert);
                mStartProgressDialog.setContentView(R.layout.window_layout_ocr_start);
                mStartProgressDialog.setCancelable(cancelable);
                mStartProgressDialog.show();
            } else {
                mStartProgressDialog.show();
            }
        }
    }

    /**
     * Guarded like hideLoadingView, so a finishing activity leaves the dialog as it is.
     */
    public void hideStartLoadingView() {
        if (currentActivity != null && !currentActivity.isFinishing()) {
            if (mStartProgressDialog != null) {
                mStartProgressDialog.dismiss();
            }
        }
    }

    /**
     * Re-encodes the bitmap as JPEG, starting at quality 100 and dropping 10 per pass until the
     * encoded size, measured in whole KB by integer division, is no more than maxKB, or quality 0 is
     * reached. For example, with maxKB = 200 a 250 KB encode at quality 100 is retried at 90, then 80,
     * and so on. The result is prefixed as a JPEG data URI.
     */
    public static String bitmapToBase64(Bitmap bitmap, int maxKB) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // The first encode at quality 100 is kept when it already fits. For example, 150
                // KB with maxKB 200 needs no retry.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                int quality = 100;
                // Integer division means anything under (maxKB + 1) KB passes. For example, 204799
                // bytes / 1024 = 199 stops the loop when maxKB is 199.
                while (baos.toByteArray().length / 1024 > maxKB && quality > 0) {// 循环判断如果压缩后图片是否大于某值,大于继续压缩
                    // reset empties the buffer so each pass measures only the latest encode. At
                    // most ten re-encodes happen, the last one at quality 0.
                    baos.reset();// 重置baos即清空baos
                    quality -= 10;// 每次都减少10
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中
                }
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks in its output, and those breaks stay inside
                // the returned data URI.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so closing it a second time here
            // changes nothing.
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "data:image/jpeg;base64," + result;
    }

}
