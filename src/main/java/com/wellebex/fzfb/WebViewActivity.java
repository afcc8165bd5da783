/*
 * Hosts a WebView page named by intent extras and returns to the caller when navigation reaches a
 * marker URL. onCreate reads the extras, findView sets up the WebView and its clients, and init
 * loads the start URL and wires the back button. When the page asks for a file, onShowFileChooser
 * stores the WebView callback in uploadMessageAboveL. A popup, permission dialogs, or the camera,
 * gallery and video apps follow, and onActivityResult answers and clears that callback. Leaving
 * goes through close, which first opens the next app screen when the page was reached from the
 * launch screen.
 */
package com.wellebex.fzfb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.htprfund.R;
import com.wellebex.cache.ACache;
import com.wellebex.common.JSAPI.CommonCallback;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.SystemBarSetting;
import com.wellebex.view.CommonPopupWindow;
import com.wellebex.view.NoXDialog;
import com.wellebex.view.TitleView;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ViewInterface so the upload popup hands its view to getChildView, where its three
 * buttons get their listeners.
 */
public class WebViewActivity extends Activity implements View.OnClickListener, CommonPopupWindow.ViewInterface {

    private WebView webView;
    private TitleView title;
    private String pageUrl = "";
    private String TAG = "WebViewActivity";
    /**
     * Static, so every instance shares it and it outlives the activity. It is set outside this
     * class and is read only when the marker URL is reached.
     */
    public static CommonCallback gmuCallback;
    /**
     * Kept so showIcon can refuse to open a second popup while one shows, and so each popup button
     * can dismiss it.
     */
    private CommonPopupWindow popupWindow;

    /**
     * Set from the isSplash extra; when true, close opens the next screen through entryGmu before
     * finishing.
     */
    private boolean isSplash = false;//是否是启动页跳转

    /**
     * These three codes route onActivityResult: camera photos, gallery picks and video capture.
     * Only the first two go through onActivityResultAboveL.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;//拍照上传
    private final static int PHOTO_REQUEST = 10001;//相册
    private final static int VIDEO_REQUEST = 10002;//录像

    /**
     * Set by startCamera to the place the camera should write. It is not cleared after use, so it
     * keeps the last photo's Uri until the next startCamera.
     */
    private Uri imageUri;//拍照的内容uri

    /**
     * Single-Uri callback; onActivityResult answers it only when uploadMessageAboveL is null.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser. Each path that ends a pick calls onReceiveValue on
     * it once and then sets it to null, so a later result or dialog event finds null and does
     * nothing.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    private String mAcceptType;


    /**
     * The pageUrl extra must be read before findView, because findView picks the JavaScript and
     * file access settings from it; init then loads the separate url extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBarSetting.setSystemBar(this, findViewById(android.R.id.content), 0);
        setContentView(R.layout.activity_webview);
        isSplash = getIntent().getBooleanExtra("isSplash", false);
        pageUrl = getIntent().getStringExtra("pageUrl");
        findView();
        init();
    }

    /**
     * Runs from onCreate before init, which loads the page into the WebView configured here.
     */
    public void findView() {
        title = findViewById(R.id.title);
        webView = this.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//支持内容重新布局
        settings.setUseWideViewPort(true);
		if (!TextUtils.isEmpty(pageUrl) && pageUrl.startsWith("file://")){
			settings.setAllowFileAccess(true);
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setJavaScriptEnabled(false);
		}else{
			settings.setAllowFileAccess(false);
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setJavaScriptEnabled(true);
		}
        // LOAD_DEFAULT uses cached resources unless they have expired, and DOM storage lets pages
        // keep localStorage data between loads.
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true); // 支持缩放
		settings.setUseWideViewPort(true);   // 适配分辨率
		
        // Every page navigation after the first load passes through this check, not only links the
        // user taps.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that contains a non-empty pageUrl anywhere, including at its start, counts
                // as the return URL. On a match, the static gmuCallback gets the full URL and the
                // activity closes, so gmuCallback must be set before this page is opened.
                // Returning true means every other link is loaded by this WebView rather than
                // handed to another app.
                if (!TextUtils.isEmpty(pageUrl) && url.indexOf(pageUrl) >= 0) {
                    // For example, with pageUrl set to a return address R, a link made of R plus a
                    // query string matches, and the callback receives the whole link including the
                    // query.
                    gmuCallback.unionPayCallback(url);
                    WebViewActivity.this.finish();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        // The chrome client handles JavaScript dialogs, media permission requests and file
        // choosers; the download listener sends downloads out to other apps.
        initWebChromeClient();
        webView.setDownloadListener(new MyWebViewDownLoadListener());
    }

    public void init() {
        AndroidBug5497Workaround.assistActivity(WebViewActivity.this);
        String url = getIntent().getStringExtra("url");
        // Reads pageUrl again from the same intent, so it holds the same value findView used.
        pageUrl = getIntent().getStringExtra("pageUrl");
        String titleValue = getIntent().getStringExtra("title");
        // The title text is set and shown only when the title extra is non-empty; otherwise the
        // title view keeps its layout state.
        if (!TextUtils.isEmpty(titleValue)) {
            title.getTitleTV().setText(titleValue);
            title.getTitleTV().setVisibility(View.VISIBLE);
            title.getTitleTV().setTextSize(14);
        }
        title.getBackView().setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        // The back view and the hardware back key both go through close, so the splash handoff
        // happens either way.
        title.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarding the lifecycle lets the WebView pause and resume its page work along with the
        // activity.
        this.webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.webView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // resumeTimers acts on the timers of every WebView in the process, not only this one, and
        // it runs before destroy.
        this.webView.resumeTimers();
        webView.destroy();
    }

    @Override
    public void onClick(View v) {
        // A view with the ly_back id takes the same close path as the title's back view.
        if (v.getId() == R.id.ly_back) {
            close();
        }
    }

    private void entryGmu() {
        // Static key fields on Encrypt3Des are set before the next screen opens, so later users of
        // that class in this process read these values.
        Encrypt3Des.sEncryptKey1 = "wellebex.";
        Encrypt3Des.sEncryptKey2 = "hybirdpf";
        ACache.get(this).remove("fundlist");
        SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        boolean isFirst = prefs.getBoolean("isFirst", true);
        if (isFirst) {// 只在第一次进行跳转到引导界面
            Intent intent = new Intent(this, GuardActivity.class);
            startActivity(intent);
        } else {
            GmuManager.getInstance().openGmu(this, "gmu://main", null, null);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // entryGmu starts the next screen while this activity is still alive, and finish then
        // removes this one. When isSplash is false, the activity simply ends.
        if (isSplash) {
            entryGmu();
        }
        this.finish();
    }

    //处理JS弹窗、权限请求和文件上传
    private void initWebChromeClient() {
        // Kept as a final local so the anonymous callbacks below can pass the activity to the
        // dialog builders.
        final WebViewActivity context = this;
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert is confirmed at once and no dialog is shown. Returning true stops the
                // WebView's own alert, so alert() in the page returns immediately.
                result.confirm();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {

                // The dialog is built inside runOnUiThread, so it is created on the UI thread
                // whichever thread delivers the request.
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be dismissed by back or an outside touch, so the
                        // request always ends in grant or deny. Allow grants every resource the
                        // page asked for, camera and microphone alike.
                        new AlertDialog.Builder(context)
                                .setTitle("权限请求")
                                .setMessage(request.getOrigin() + " 请求使用摄像头或麦克风，是否允许？")
                                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request.grant(request.getResources());
                                    }
                                })
                                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request.deny();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                });

            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView that the app resolves the confirm. Because the
                // dialog is not cancelable, OK or Cancel always resolves the JsResult, and the
                // page's confirm() gets true or false.
                new AlertDialog.Builder(context)
                        .setTitle("JS弹窗Override")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
                // Same pattern as the confirm: OK lets the page unload and move on, and Cancel
                // keeps it where it is.
                new AlertDialog.Builder(context)
                        .setTitle("页面即将跳转")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The input uses the password variation, so typed text is masked. The dialog has
                // only OK and is not cancelable, so the prompt always resolves with the typed
                // text, which may be empty.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(context)
                        .setTitle("JS弹窗Override")
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(input.getText().toString());
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is stored before anything else so that every later step, including
                // the dialogs and onActivityResult, can answer it. Returning true tells the
                // WebView the app will answer it.
                uploadMessageAboveL = filePathCallback;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (fileChooserParams.getAcceptTypes().length > 0) {
                        mAcceptType = fileChooserParams.getAcceptTypes()[0];
                    }
                }
                openImageChooserActivity();
                return true;
            }
        });
    }

    /**
     * 调用系统程序
     */
    private void openImageChooserActivity() {
        // Calling equals on the literal means a null mAcceptType simply falls through to showIcon.
        if("video/*".equals(mAcceptType)){
            recordVideo();
        }else{
            showIcon();
        }
    }

    /**
     * 选择拍照或选择照片
     */
    public void showIcon() {
        // Returning early while a popup is showing keeps a second popup from stacking over the
        // first; the pending callback stays with the popup already open.
        if (null != popupWindow && popupWindow.isShowing()) {
            return;
        }
        // This inflated copy is used only for measuring. The popup itself is built from the layout
        // id, and setWidthAndHeight uses the measured height so the popup spans the screen width
        // and fits the layout.
        View upload_icon = LayoutInflater.from(this).inflate(R.layout.popup_up_icon, findViewById(android.R.id.content), false);
        GeneralUtil.measureWidthAndHeight(upload_icon);
        popupWindow = new CommonPopupWindow.Builder(this)
                .setView(R.layout.popup_up_icon)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT,  upload_icon.getMeasuredHeight())
                .setBackGroundLevel(1.0f)
                .setAnimationStyle(R.style.take_photo_anim)
                .setViewOnclickListener(this)
                .create();
        // The popup is not focusable and outside touches do not dismiss it, so the user leaves
        // through one of its three buttons; cancel is the one that sends the empty answer.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void getChildView(View view, int layoutResId) {
        TextView take_photo = view.findViewById(R.id.take_photo);
        TextView select_photo = view.findViewById(R.id.select_photo);
        TextView cancel = view.findViewById(R.id.cancel);

        // Each button dismisses the popup first. Take and select then go through the browse-only
        // and permission checks, while cancel answers the pending callback with an empty array so
        // the page sees no file chosen.
        take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null!= popupWindow){
                    popupWindow.dismiss();
                }
                takePhoto();
            }
        });
        select_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null!= popupWindow){
                    popupWindow.dismiss();
                }
                select_photo();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null!= popupWindow){
                    popupWindow.dismiss();
                }
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                    uploadMessageAboveL = null;
                }
            }
        });
    }

    /**
     *录像
     */
    private void recordVideo(){
        // Browse-only mode blocks capture before any permission is checked. Otherwise all three
        // permissions must be granted. If any one is missing, a dialog offers to request them, and
        // its confirm leads to recordVideoPermission.
        if(isBrowseOnly()){
            showNoSupportDialog();
        }else{
            boolean hasCameraPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED);
            boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
            boolean hasMicPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasCameraPermission && hasStoragePermission && hasMicPermission) {
                startRecordVideo();
            } else {
                final NoXDialog mDialog = new NoXDialog(this);
                mDialog.setNoShow(true);
                mDialog.setContent("开启摄像头、存储和麦克风权限后才能录像上传视频，是否立即启用");
                mDialog.setCancleTxt("取消");
                mDialog.setSubmitTxt("确定");
                mDialog.setListener(new NoXDialog.DialogListener() {
                    @Override
                    public void onDlgEvent(NoXDialog dialog, int what, int arg, Object... obj) {
                        // Case 1 is cancel, case 2 is confirm, and case 3 closes the dialog;
                        // cancel and close answer the pending file callback with no file.
                        switch (arg) {
                            case 1: {// 取消
                                if (uploadMessageAboveL != null) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                                    uploadMessageAboveL = null;
                                }
                                mDialog.dismiss();
                                break;
                            }

                            case 2: {// 确定
                                // Confirm only starts the permission request and closes this
                                // dialog; the outcome of that request is what answers the
                                // callback.
                                recordVideoPermission();
                                mDialog.dismiss();
                                break;
                            }
                            case 3: {
                                if (uploadMessageAboveL != null) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                                    uploadMessageAboveL = null;
                                }
                                mDialog.dismiss();
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });
                mDialog.show();
            }
        }
    }

    //开启录像
    private void startRecordVideo() {
        // The result comes back under VIDEO_REQUEST, which onActivityResult handles itself rather
        // than through onActivityResultAboveL.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        //最高质量
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        //限制录像时长（秒）
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, VIDEO_REQUEST);
    }

    //录像权限判断
    private void recordVideoPermission() {
        // Only permissions still denied are collected and passed on. For example, with the camera
        // granted but storage and microphone denied, deniedPermissions holds those two names in
        // the order of the permissions array.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        ArrayList<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissions[i]);
            }
        }
        String[] deniedPermissions = new String[permissionList.size()];
        for (int j = 0; j < permissionList.size(); j++) {
            deniedPermissions[j] = permissionList.get(j);
        }
        try {
            // Success starts capture. Failure first answers the pending callback with an empty
            // array, so the page is not left waiting while the notice is shown; the notice's
            // buttons only dismiss it.
            PermissionsHelper.checkPermission(this, deniedPermissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bundle) {
                    startRecordVideo();
                }

                @Override
                public void onFailed(Bundle bundle) {
                    //回传空结果并重置回调
                    if (uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(new Uri[0]);
                        uploadMessageAboveL = null;
                    }

                    final NoXDialog mDialog = new NoXDialog(WebViewActivity.this);
                    mDialog.setNoShow(false);
                    mDialog.setContent("需要同时开启摄像头、存储和麦克风权限，才能使用录像功能");
                    mDialog.setSubmitTxt("确定");
                    mDialog.setListener(new NoXDialog.DialogListener() {
                        @Override
                        public void onDlgEvent(NoXDialog dialog, int what, int arg, Object... obj) {
                            switch (arg) {
                                case 1: {
                                    mDialog.dismiss();
                                    break;
                                }
                                case 2: {
                                    mDialog.dismiss();
                                    break;
                                }

                                case 3: {
                                    mDialog.dismiss();
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    });
                    mDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //是否为仅浏览模式
    private boolean isBrowseOnly(){
        // Any non-empty value counts as browse-only, including a value such as false or 0. Only a
        // missing or empty config entry allows the camera, gallery and video paths.
        String mIsBrowseOnly = HybridCore.getInstance().readConfig("S_PRIVACY_BROWSE_ONLY");
        return !TextUtils.isEmpty(mIsBrowseOnly);
    }

    private void showNoSupportDialog(){

        // Shown for the camera, gallery and video paths alike when browse-only mode is on; in that
        // mode it is the only answer those paths give.
        final NoXDialog mDialog = new NoXDialog(this);
        mDialog.setNoShow(false);
        mDialog.setContent("仅浏览模式下不支持使用该功能,请登录后使用");
        mDialog.setSubmitTxt("确定");
        mDialog.setListener(new NoXDialog.DialogListener() {
            @Override
            public void onDlgEvent(NoXDialog dialog, int what, int arg, Object... obj) {
                switch (arg) {
                    case 1: {
                        mDialog.dismiss();
                        break;
                    }
                    // Confirm and closing the dialog answer the pending file callback with no file. The
                    // dialog has no cancel button, so case 1 does not come.
                    case 2: {// 确定
                        if (uploadMessageAboveL != null) {
                            uploadMessageAboveL.onReceiveValue(new Uri[0]);
                            uploadMessageAboveL = null;
                        }
                        mDialog.dismiss();
                        break;
                    }

                    case 3: {
                        if (uploadMessageAboveL != null) {
                            uploadMessageAboveL.onReceiveValue(new Uri[0]);
                            uploadMessageAboveL = null;
                        }
                        mDialog.dismiss();
                        break;
                    }

                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    //拍照
    private void takePhoto() {
        // Same flow as recordVideo, but only the camera permission is needed. If it is granted,
        // startCamera runs at once; otherwise a dialog's confirm leads to takePhotoPermission, and
        // its cancel or close answer the callback with no file.
        if(isBrowseOnly()){

            showNoSupportDialog();
        }else{
            boolean hasCameraPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED);
            if (hasCameraPermission) {
                startCamera();
            } else {
                final NoXDialog mDialog = new NoXDialog(this);
                mDialog.setNoShow(true);
                mDialog.setContent("开启相机权限后才能拍照上传照片，是否立即启用");
                mDialog.setCancleTxt("取消");
                mDialog.setSubmitTxt("确定");
                mDialog.setListener(new NoXDialog.DialogListener() {
                    @Override
                    public void onDlgEvent(NoXDialog dialog, int what, int arg, Object... obj) {
                        switch (arg) {
                            case 1: {// 取消
                                if (uploadMessageAboveL != null) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                                    uploadMessageAboveL = null;
                                }
                                mDialog.dismiss();
                                break;
                            }
                            case 2: {// 确定
                                takePhotoPermission();
                                mDialog.dismiss();
                                break;
                            }
                            case 3: {
                                if (uploadMessageAboveL != null) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                                    uploadMessageAboveL = null;
                                }
                                mDialog.dismiss();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                mDialog.show();
            }
        }
    }

    //拍照
    private void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Photos go to a miniweb folder under the app's internal files directory; mkdirs also
        // creates any missing parent folders.
        File dir = new File(getFilesDir().getAbsolutePath(), "miniweb");
        if(!dir.exists()){
            dir.mkdirs();
        }
        // The name is IMG_ followed by the current time in milliseconds and .jpg, so each shot
        // gets a new file.
        File outputImage = new File(dir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
        // From API 24 (N), a file Uri sent to another app raises FileUriExposedException, so a
        // content Uri from FileProvider is used instead. Its authority, the package name plus
        // .provider, must match a provider declared for the app, or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", outputImage);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Below N, a plain file Uri is passed and no grant flag is added.
            imageUri = Uri.fromFile(outputImage);
        }
        // EXTRA_OUTPUT tells the camera to write the full image to imageUri. Such captures may
        // return no data Uri, which is why the result handling falls back to imageUri.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Uses FILE_CHOOSER_RESULT_CODE, so the photo comes back through onActivityResultAboveL.
        startActivityForResult(cameraIntent, FILE_CHOOSER_RESULT_CODE);
    }

    //拍照权限判断
    private void takePhotoPermission() {
        // With only one permission, the denied list holds zero or one entry; it is empty if the
        // camera was granted after takePhoto checked.
        String[] permissions={Manifest.permission.CAMERA};
        ArrayList<String> permissionList=new ArrayList<>();
        for(int i=0;i<permissions.length;i++){
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissions[i]);
            }
        }
        String [] deniedPermissions=new String[permissionList.size()];
        for (int j=0;j<permissionList.size();j++){
            deniedPermissions[j]=permissionList.get(j);
        }
        try {
            PermissionsHelper.checkPermission(this, deniedPermissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bundle) {
                    startCamera();
                }

                @Override
                public void onFailed(Bundle bundle) {
                    //回传空结果并重置回调
                    if (uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(new Uri[0]);
                        uploadMessageAboveL = null;
                    }

                    final NoXDialog mDialog = new NoXDialog(WebViewActivity.this);
                    mDialog.setNoShow(false);
                    mDialog.setContent("需要开启相机权限，才能使用拍照功能");
                    mDialog.setSubmitTxt("确定");
                    mDialog.setListener(new NoXDialog.DialogListener() {
                        @Override
                        public void onDlgEvent(NoXDialog dialog, int what, int arg, Object... obj) {
                            switch(arg){
                                case 1: {
                                    mDialog.dismiss();
                                    break;
                                }
                                case 2: {
                                    mDialog.dismiss();
                                    break;
                                }

                                case 3: {
                                    mDialog.dismiss();
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    });
                    mDialog.show();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //相册
    private void select_photo(){
        if(isBrowseOnly()){

            showNoSupportDialog();
        }else{

            // The gate checks only WRITE_EXTERNAL_STORAGE, while select_photoPermission asks for
            // both read and write storage.
            boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
            if (hasStoragePermission) {
                startPhoto();
            } else {
                final NoXDialog mDialog = new NoXDialog(this);
                mDialog.setNoShow(true);
                mDialog.setContent("开启存储权限后才能从相册上传照片，是否立即启用");
                mDialog.setCancleTxt("取消");
                mDialog.setSubmitTxt("确定");
                mDialog.setListener(new NoXDialog.DialogListener() {
                    @Override
                    public void onDlgEvent(NoXDialog dialog, int what, int arg, Object... obj) {
                        switch (arg) {
                            case 1: {// 取消
                                if (uploadMessageAboveL != null) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                                    uploadMessageAboveL = null;
                                }
                                mDialog.dismiss();
                                break;
                            }

                            case 2: {// 确定
                                select_photoPermission();
                                mDialog.dismiss();
                                break;
                            }
                            case 3: {
                                if (uploadMessageAboveL != null) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                                    uploadMessageAboveL = null;
                                }
                                mDialog.dismiss();
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });
                mDialog.show();
            }
        }
    }

    //相册
    private void startPhoto() {
        // ACTION_PICK is limited to images, and the chosen image comes back as the result's data
        // string under PHOTO_REQUEST.
        Intent photchIntent = new Intent(Intent.ACTION_PICK);
        photchIntent.setType("image/*");
        startActivityForResult(photchIntent, PHOTO_REQUEST);
    }

    //相册权限判断
    private void select_photoPermission() {
        // Read and write storage are checked separately, so the denied array can hold zero, one or
        // two names.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ArrayList<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissions[i]);
            }
        }
        String[] deniedPermissions = new String[permissionList.size()];
        for (int j = 0; j < permissionList.size(); j++) {
            deniedPermissions[j] = permissionList.get(j);
        }
        try {
            PermissionsHelper.checkPermission(this, deniedPermissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bundle) {
                    startPhoto();
                }

                @Override
                public void onFailed(Bundle bundle) {
                    //回传空结果并重置回调
                    if (uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(new Uri[0]);
                        uploadMessageAboveL = null;
                    }

                    final NoXDialog mDialog = new NoXDialog(WebViewActivity.this);
                    mDialog.setNoShow(false);
                    mDialog.setContent("需要开启存储权限，才能使用相册功能");
                    mDialog.setSubmitTxt("确定");
                    mDialog.setListener(new NoXDialog.DialogListener() {
                        @Override
                        public void onDlgEvent(NoXDialog dialog, int what, int arg, Object... obj) {
                            switch (arg) {
                                case 1: {
                                    mDialog.dismiss();
                                    break;
                                }
                                case 2: {
                                    mDialog.dismiss();
                                    break;
                                }

                                case 3: {
                                    mDialog.dismiss();
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    });
                    mDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * android 5.0 处理方法，主要是webView的回调。
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Only camera and gallery results are handled here. Video results and any other code
        // return at once, and a null callback means nothing is waiting.
        boolean fromChooser = (requestCode == FILE_CHOOSER_RESULT_CODE || requestCode == PHOTO_REQUEST);
        if (!fromChooser) {
            return;
        }
        if (uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        // Any result other than RESULT_OK leaves results null, and null is passed to the callback,
        // which ends the pick with no file.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A data string wins and becomes a single Uri. Without one, imageUri replaces
                // everything when it is set. The clip data items are returned only when both are
                // absent. For example, a pick that returns three clip items and a data string
                // gives just the one data-string Uri.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else {
                    if (imageUri != null) {
                        results = new Uri[]{Uri.parse(imageUri.toString())};
                    }
                }
            } else {
                // Camera captures that return no intent land here, and the page receives the one
                // Uri that startCamera created.
                if (imageUri != null) {
                    results = new Uri[]{Uri.parse(imageUri.toString())};
                }
            }
        }
        // The callback is answered once here and cleared, so the later checks in onActivityResult
        // find null.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The PHOTO_REQUEST test below is a separate if, not an else, but the codes differ, so
        // only one of the two branches acts.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // This result falls back to imageUri and is used only for the single-Uri callback; the
            // array callback gets its answer from onActivityResultAboveL instead.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            //返回拍照的数据
            if (result == null) {
                result = imageUri;
            }
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        //相册
        if (requestCode == PHOTO_REQUEST){
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // Here there is no imageUri fallback, so a cancelled pick passes null to the
            // single-Uri callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        //拍摄视频内容
        else if (requestCode == VIDEO_REQUEST) {
            // Video answers are built here because onActivityResultAboveL ignores VIDEO_REQUEST.
            if (null == uploadMessage && null == uploadMessageAboveL) {
                return;
            }
            Uri result = null;
            if (null != data && resultCode == RESULT_OK){
                result = data.getData();
            }
            if (null != uploadMessageAboveL) {//android 版本大于 5.0
                // A cancelled capture and an OK result with no Uri both give the array callback an
                // empty array. Only an OK result with a data Uri yields a one-element array.
                if (resultCode == RESULT_OK) {
                    if (null == result) {
                        uploadMessageAboveL.onReceiveValue(new Uri[0]);
                        uploadMessageAboveL = null;
                    } else {
                        uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                        uploadMessageAboveL = null;
                    }

                }else{
                    uploadMessageAboveL.onReceiveValue(new Uri[0]);
                    uploadMessageAboveL = null;
                }
            } else if (null != uploadMessage) {
                // The single-Uri callback gets Uri.EMPTY, not null, when nothing was captured or
                // the capture was cancelled.
                if (resultCode == RESULT_OK) {
                    if (null == result) {
                        uploadMessage.onReceiveValue(Uri.EMPTY);
                        uploadMessage = null;
                    } else {
                        uploadMessage.onReceiveValue(result);
                        uploadMessage = null;
                    }
                }else {
                        uploadMessage.onReceiveValue(Uri.EMPTY);
                        uploadMessage = null;
                }
            }
        }
    }

    //下载链接交给系统处理
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are handed to whatever app handles ACTION_VIEW for the URL. If no app can,
            // the download is not started and the page stays.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
