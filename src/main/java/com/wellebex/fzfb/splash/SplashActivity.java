/*
 * Runs the app's launch screen as a chain of startup steps, each of which hands off to the next
 * through callbacks. A manifest certificate check, then root and emulator checks, a network check,
 * an optional proxy check, a remote maintenance query, bundled-resource copying and an update
 * check run in that order; update results come back through netHandler. Next comes an optional
 * birthday image or a server-driven image carousel, then nextMain initializes libraries and starts
 * the skip countdown in handler, which ends in entryNextPage. The countdown, carousel index and
 * update fields are shared mutable state read across these callbacks. Local UPDATE_OVER and
 * UPDATE_FAIL_UNZIP broadcasts are received from onCreate until onDestroy.
 */
package com.wellebex.fzfb.splash;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.example.htprfund.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellebex.appsecuritygmu.AppsecurityManager;
import com.wellebex.base.BaseActivity;
import com.wellebex.base.BaseApplication;
import com.wellebex.bean.DynamicStartPageBean;
import com.wellebex.bean.ShutdownMaintainBean;
import com.wellebex.cache.ACache;
import com.wellebex.common.Values;
import com.wellebex.common.download.UpdateAPP;
import com.wellebex.common.download.UpdateH5;
import com.wellebex.common.download.UpdateThread;
import com.wellebex.common.download.update.update.AssetsManager;
import com.wellebex.common.download.update.update.UpdateAndCheckService;
import com.wellebex.common.download.utils.PwdZipUtil;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.extend.module.CustomStreamModule;
import com.wellebex.extend.module.WXCommonModule;
import com.wellebex.extend.module.WXDialogModule;
import com.wellebex.extend.module.WXGlobalDataModule;
import com.wellebex.extend.module.WxTabbarModule;
import com.wellebex.fzfb.GuardActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.gmubase.utils.SignCheck;
import com.wellebex.jsnative.JsNativeManager;
import com.wellebex.view.NoXDialog;
import com.wellebex.view.ProxyPopActivity;
import com.wellebex.view.ShutdownMaintainDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.weex.WXSDKEngine;
import org.apache.weex.common.WXException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "deprecation", "unchecked"})
public class SplashActivity extends BaseActivity {

    // Default countdown length in seconds: the starting value of time, and the fallback when the
    // server's timeout is zero or negative.
    private static int IMAG_FAIL = 3;
    private TextView bt_next;
    // Remaining seconds shown on the skip button; handler decrements it once per second, and the
    // start-page response may replace it with the server timeout or the sum of slide show times.
    private int time = IMAG_FAIL;
    /**
     * 轮播页面
     **/
    private ViewPager vp_start;
    // One ImageView per start-page entry, built in initImages and handed to the pager adapter by
    // reference.
    private List<View> views;
    // Taken from the server's autoplay flag; when true, handler advances pages by show time, and
    // image setup and nextMain are each delayed by one second.
    private boolean isAutoPlay = false;
    private ImageView iv_ad;
    private SharedPreferences sp;
    /**
     * 数据结构中的data集合
     **/
    private List<DynamicStartPageBean.ConfigDatasBean.DataBean> dataBeanList;
    /**
     * json后的整个bean对象
     **/
    private DynamicStartPageBean dynamicStartPageBean;
    // Created only once initImages runs; it stays null when the start page has no entries.
    private SplashViewPagerAdapter splashViewPagerAdapter;
    /**
     * 指示点
     */
    private ImageView[] dots;
    /**
     * 当前页数
     */
    private int currentIndex;
    // App-update fields, overwritten by netHandler when its message carries a version map;
    // showDialog and the install-permission callbacks read them later.
    private String version = "";
    private String appurl = "";
    private String updateMessage = "";
    private String androidchecksum = "";

    /**
     * 升级用参数
     ***/
    private String clientResourceVersion = "";
    // Resource (H5) update fields from the same version map; passed on to UpdateH5 or back to
    // UpdateThread when an optional app update is declined.
    private String serviceResourceVersion = "";
    private String lastForceResourceVersion = "";
    private String h5url = "";
    private String h5UpdateMessage = "";
    private String isPrompt = "";
    /**
     * 轮播的时间
     **/
    private int currentTimerInterval;
    // Set when the maintenance request fails, so copyFileandUpdate skips the update check and goes
    // straight to nextMain.
    private boolean timeout = false;
    /**
     * 是否在前台
     */
    public static boolean isForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Marks the privacy page state on AppConfig before anything else in the startup chain
        // runs.
        AppConfig.setPrivacyPage(true);
        Intent intent = getIntent();
        // 判断是否是从桌面启动的操作
        boolean isDesktopLaunch = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        // A launcher MAIN intent that brought an existing task forward means the app is already
        // running, so this extra splash instance finishes before repeating any startup work.
        if (isDesktopLaunch) {
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // These static key fields are assigned before later steps use Encrypt3Des; entryNextPage
        // assigns the same values again.
        Encrypt3Des.sEncryptKey1 = "wellebex.";
        Encrypt3Des.sEncryptKey2 = "hybirdpf";
        iv_ad = findViewById(R.id.im_splash);
        scaleImage(this, iv_ad, R.drawable.splash_bg);
        bt_next = findViewById(R.id.bt_next);
        // Both views route to onClick, which only acts on bt_next, so a tap on the splash image is
        // ignored.
        iv_ad.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        PackageManager packageManager = this.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // GET_META_DATA is required, otherwise metaData would not be filled in.
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null != applicationInfo) {
            // realCer and rootOn come from manifest meta-data; rootOn defaults to true when the
            // key is absent.
            String realCer = applicationInfo.metaData.getString("realCer");
            boolean rootOn = applicationInfo.metaData.getBoolean("rootOn", true);
            // The rest of the startup chain is started only inside this branch, after the
            // signature check passes.
            if (!TextUtils.isEmpty(realCer)) {
                SignCheck sc = new SignCheck(this, realCer);
                // On a failed check, a non-cancelable dialog is shown whose only button kills the
                // process.
                if (!sc.check()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle("非正版APP");
                    builder.setMessage("请前往官方渠道下载正版APP！！！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    builder.create().show();
                } else {
                    // The root check applies only when rootOn is set, while the emulator check
                    // always runs; checkNetWork is reached only when neither check matches.
                    if (rootOn && GeneralUtil.isRoot()) {
                        exitApp("禁止在root设备上运行!");
                    } else if (GeneralUtil.isEmulator(this)) {
                        exitApp("禁止在模拟器运行!");
                    } else {
                        checkNetWork();
                    }
                }
            }
        }
        // Registered independently of the checks above and unregistered in onDestroy; UPDATE_OVER
        // and UPDATE_FAIL_UNZIP come from the update code.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_OVER");
        intentFilter.addAction("UPDATE_FAIL_UNZIP");
        lbm.registerReceiver(updateReceiver, intentFilter);
        // The "config" preferences are read in entryNextPage to decide whether the guide screen is
        // shown.
        sp = getSharedPreferences("config", MODE_PRIVATE);
    }

    /**
     * 退出
     *
     * @param msg
     */
    private void exitApp(String msg) {
        // The toast is shown first, and exit is delayed by 2000 ms so the message is visible
        // before the process ends.
        Toast.makeText(SplashActivity.this, msg, Toast.LENGTH_LONG).show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 2000);
    }

    /**
     * 检测网络连接
     **/
    private void checkNetWork() {
        // With no connection, the dialog's retry button calls this method again, so the user loops
        // here until connected or chooses exit.
        if (NetworkManager.getInstance().isNetworkConnected()) {
            checkProxy();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("无网络连接");
            builder.setMessage("请检查网络连接后再试");
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkNetWork();
                }
            });
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GeneralUtil.exitSystem(SplashActivity.this);

                }
            });
            builder.create().show();
        }
    }

    /**
     * 检测网络代理
     **/
    private void checkProxy() {
        // The proxy check runs only when the isProxy string resource equals "Y"; any other value
        // goes directly to the maintenance query.
        boolean isProxy = "Y".equals(getResources().getString(R.string.isProxy));
        if (isProxy) {
            boolean isWifiProxy = GeneralUtil.isWifiProxy(this);
            if (isWifiProxy) {
                // When a Wi-Fi proxy is detected, ProxyPopActivity opens with isFromSplash, and
                // this method calls no further step of the chain.
                Intent proxy = new Intent(this, ProxyPopActivity.class);
                proxy.putExtra("isFromSplash", true);
                startActivity(proxy);
            } else {
                shutdownMaintain();
            }
        } else {
            shutdownMaintain();
        }
    }

    /**
     * 停机维护
     */
    private void shutdownMaintain() {
        // An empty server URL resource skips the maintenance query and continues the chain.
        String nw_server_url = getResources().getString(R.string.nw_component_server_url);
        if (TextUtils.isEmpty(nw_server_url)) {
            shutdownMaintainNext();
            return;
        }
        String prefix = "cfzd@";
        // URLs marked with the prefix are stored Base64-encoded after the prefix; the prefix is
        // stripped and the rest is decoded with NO_WRAP.
        if (nw_server_url.startsWith(prefix)) {
            nw_server_url = new String(Base64.decode(nw_server_url.replace(prefix, ""), Base64.NO_WRAP));
        }
        String appno = getResources().getString(R.string.appno);
        String merId = getResources().getString(R.string.merId);
        String mode = getResources().getString(R.string.mode);
        // The query string carries appno, merId and mode from resources, appended to the server
        // URL plus Values.SHUTDOWN_MAINTAIN.
        String url = nw_server_url + Values.SHUTDOWN_MAINTAIN + "?appno=" + appno + "&merId=" + merId + "&mode=" + mode;
        // Connect and read timeouts of 3 seconds each bound how long the splash can wait on this
        // request.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url).method("GET", null).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs on an OkHttp thread; the flag makes copyFileandUpdate skip the
                // update check later.
                timeout = true;
                shutdownMaintainNext();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the OkHttp thread, while parsing and the UI work that
                // follows run on the main thread because they touch the window and dialogs.
                final String result = response.body().string();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Gson gson = new GsonBuilder().create();
                            final ShutdownMaintainBean shutdownMaintainBean = gson.fromJson(result, ShutdownMaintainBean.class);

                            if (null != shutdownMaintainBean && null != shutdownMaintainBean.getDomesticCipher()) {
                                // This global flag is read later by initJsnNative to decide
                                // whether the custom stream module is registered.
                                BaseApplication.DOMESTICCIPHER_ENABLE = shutdownMaintainBean.getDomesticCipher().isEnabled();

                            }

                            if (null != shutdownMaintainBean && null != shutdownMaintainBean.getLament()) {
                                Values.LAMENT_ENABLE = shutdownMaintainBean.getLament().isEnabled();
                            }

                            // Setting saturation to 0 makes the color matrix grayscale; applying
                            // it as the decor view's hardware-layer paint renders the whole window
                            // in gray.
                            if (Values.LAMENT_ENABLE) {
                                Paint paint = new Paint();
                                ColorMatrix colorMatrix = new ColorMatrix();
                                colorMatrix.setSaturation(0);
                                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                                getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
                            }

                            // Only an enabled notice shows the dialog; otherwise, or when the bean
                            // is null, the chain continues at once.
                            if (null != shutdownMaintainBean && shutdownMaintainBean.isEnable()) {

                                ShutdownMaintainDialog.Builder builder = new ShutdownMaintainDialog.Builder(SplashActivity.this);
                                builder.setTitle(shutdownMaintainBean.getTitle());
                                builder.setContent(shutdownMaintainBean.getContent());
                                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // After dismissal, isShutdown finishes and exits the
                                        // process; otherwise startup continues past the notice.
                                        if (shutdownMaintainBean.isShutdown()) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                    System.exit(0);
                                                }
                                            });
                                        } else {
                                            shutdownMaintainNext();
                                        }
                                    }
                                });
                                builder.create().show();

                            } else {
                                shutdownMaintainNext();

                            }
                        } catch (Exception e) {
                            // Any parse or UI error is swallowed and startup continues as if no
                            // notice was configured.
                            shutdownMaintainNext();

                        }

                    }
                });
            }
        });
    }

    private void shutdownMaintainNext() {
        /**  拷贝资源和升级 ***/
        copyFileandUpdate();
    }

    /**
     * 拷贝资源和升级
     **/
    private void copyFileandUpdate() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // The installed app version and the stored resource version are compared as
                // doubles; e.g. app "2.1" against stored "2.0" gives 2.1 > 2.0, so bundled files
                // are copied.
                String sysVersion = GeneralUtil.getSysVersion(SplashActivity.this);
                SharedPreferences sp = getSharedPreferences("Version", MODE_PRIVATE);
                String resourceVersion = sp.getString("resourceVersion", "0.0");
                String resourceVersion_local = TextUtils.isEmpty(resourceVersion.trim()) ? "0.0" : resourceVersion;
                // On the very first start the stored value is ignored and treated as "0.0", which
                // forces a copy for any positive app version.
                resourceVersion = sp.getBoolean("isFirstStart", true) ? "0.0" : resourceVersion_local;
                // commit writes synchronously, so the first-start marker is cleared before any
                // copy happens on this background thread.
                sp.edit().putBoolean("isFirstStart", false).commit();
                if (Double.parseDouble(sysVersion) > Double.parseDouble(resourceVersion)) {
                    copyFiles(sp);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // When the maintenance request failed, the update check is skipped and the app
                // goes straight to nextMain.
                if (timeout) {
                    nextMain();
                } else {
                    // UpdateThread reports its outcome to netHandler, whose message code picks an
                    // update dialog, an H5 update or initTask.
                    new UpdateThread(SplashActivity.this, netHandler).run();
                }
            }
        }.execute();
    }

    /**
     * 升级对话框
     *
     * @param version
     */
    private void showDialog(final String version, final String updateMessage, final boolean force, final boolean isAPPUpdate) {
        // A forced update has only the positive button, so the dialog cannot be declined.
        com.wellebex.common.download.service.UpdateNewDialog.Builder builder = new com.wellebex.common.download.service.UpdateNewDialog.Builder(this);
        builder.setMessage(updateMessage);
        builder.setTitle("发现新版本v" + version);
        builder.setPositiveButton("立即体验", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isAPPUpdate) {
                    // From Android O on, installing an APK needs the unknown-sources permission;
                    // the request uses code 1, which onRequestPermissionsResult handles.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (getPackageManager().canRequestPackageInstalls()) {
                            UpdateAPP.init(SplashActivity.this, appurl);
                        } else {
                            //请求安装未知应用来源的权限
                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1);
                        }
                    } else {
                        UpdateAPP.init(SplashActivity.this, appurl);
                    }
                } else {
                    // For a resource update, the H5 package URL, target version and message go to
                    // UpdateH5 instead of installing an APK.
                    UpdateH5.init(SplashActivity.this, h5url, serviceResourceVersion, h5UpdateMessage);
                }
            }
        });
        if (!force) {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining stores androidchecksum in the "Version" preferences, then still
                    // runs the H5 resource check, so skipping the app update does not skip
                    // resource updates.
                    SharedPreferences sp = getSharedPreferences("Version", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("androidchecksum", androidchecksum);
                    editor.commit();
                    dialog.dismiss();
                    new UpdateThread(SplashActivity.this, netHandler).h5UpdateCheck(clientResourceVersion, serviceResourceVersion, lastForceResourceVersion, h5url, h5UpdateMessage, isPrompt);
                }
            });
        }
        builder.create().show();
    }

    /**
     * 退出当前页进入主页面
     */
    private void entryNextPage() {
        /** 退出该页时清空 handler **/
        handler = null;
        // Reassigned before leaving so the next screen uses these key values.
        Encrypt3Des.sEncryptKey1 = "wellebex.";
        Encrypt3Des.sEncryptKey2 = "hybirdpf";

        // Drops the cached "fundlist" entry so the next screen does not read a stale copy.
        ACache.get(SplashActivity.this).remove("fundlist");

        /** 进入主页面 **/
        int guide_index = 1;
        List<Integer> guides = new ArrayList<>();
        // Probes guide_1, guide_2, … until a resource id of 0; e.g. if guide_1 and guide_2 exist,
        // guides holds two ids and the loop stops at guide_3.
        while (true) {
            int id = GeneralUtil.getResid("guide_" + guide_index, SplashActivity.this);
            if (id == 0) {
                break;
            } else {
                guides.add(id);
            }
            guide_index++;
        }
        if (guides.size() > 0) {
            boolean isFirst = sp.getBoolean("isFirst", true);
            String sp_version = sp.getString("version", "0");
            String version_now = GeneralUtil.getSysVersion(SplashActivity.this);
            // The guide screen is shown on the first launch or whenever the stored version differs
            // from the installed one; otherwise the main module opens through GmuManager.
            if (isFirst || !sp_version.equals(version_now)) {
                Intent guard = new Intent(this, GuardActivity.class);
                startActivity(guard);
            } else {
                GmuManager.getInstance().openGmu(SplashActivity.this, "gmu://main", null, null);
            }
        } else {
            GmuManager.getInstance().openGmu(SplashActivity.this, "gmu://main", null, null);
        }
        // The splash always finishes after choosing a destination, so back navigation never
        // returns here.
        finish();
    }

    // Initializes the module manager, the JS/native bridge and the security check in that order,
    // then starts the countdown by sending the current time as the first message.
    public void nextMain() {
        /** 库初始化 ***/
        if (null != GmuManager.getInstance()) {
            GmuManager.getInstance().init();
        }
        initJsnNative();
        // 检查当前 APP的安全性
        AppsecurityManager.getInstance().checkAppsecurity();
        if (handler != null) {
            // handler is null once entryNextPage has run, so a late call here does not restart the
            // countdown.
            handler.sendEmptyMessage(time);
        }
    }

    @Override
    protected void onResume() {
        // isForeground is static so other classes can read whether the splash is visible.
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * 版本更新回调
     */
    private Handler netHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj, when present, is a HashMap of version data; a message without it keeps the
            // fields from earlier messages.
            if (msg.obj != null) {
                HashMap versionInfo = (HashMap) msg.obj;
                version = (String) versionInfo.get("version");
                appurl = (String) versionInfo.get("appUrl");
                updateMessage = (String) versionInfo.get("updateMessage");
                androidchecksum = (String) versionInfo.get("androidchecksum");

                clientResourceVersion = (String) versionInfo.get("clientResourceVersion");
                serviceResourceVersion = (String) versionInfo.get("serviceResourceVersion");
                lastForceResourceVersion = (String) versionInfo.get("lastForceResourceVersion");
                h5url = (String) versionInfo.get("h5url");
                h5UpdateMessage = (String) versionInfo.get("h5UpdateMessage");
                isPrompt = (String) versionInfo.get("isPrompt");

            }
            // Code 1 shows a forced app-update dialog, 2 an optional one, 3 and 4 start the H5
            // update directly, and any other code continues with the start page.
            switch (msg.what) {
                case 1:
                    showDialog(version, updateMessage, true, true);
                    break;
                case 2:
                    showDialog(version, updateMessage, false, true);
                    break;
                case 3:
                case 4:
                    UpdateH5.init(SplashActivity.this, h5url, serviceResourceVersion, h5UpdateMessage);
                    break;
                default:
                    initTask();
                    break;
            }

        }

        ;
    };

    /**
     * 跳过倒计时，what 为剩余秒数，0 时进入下一页
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once entryNextPage clears the field, messages already queued return here without
            // effect.
            if (handler == null) {
                return;
            }
            // A message code of 0 means the countdown finished. E.g. with time = 3: shows "跳过 3",
            // sends 2 after 1 s; shows 2, sends 1; shows 1, sends 0, and the next message enters
            // the next page.
            if (msg.what == 0) {
                entryNextPage();
            } else if (time == 0) {
                handler.sendEmptyMessage(0);
            } else {
                bt_next.setVisibility(View.VISIBLE);
                bt_next.setText("跳过 " + time);
                // In autoplay, currentTimerInterval counts the current slide's seconds; when it
                // reaches 0 the pager moves on, and onPageSelected recomputes time and the
                // interval for the new slide.
                if (isAutoPlay && vp_start != null) {
                    int nextIndex = currentIndex + 1;
                    if (currentTimerInterval <= 0) {
                        resetCurrentData();
                        vp_start.setCurrentItem(nextIndex);
                    }
                    currentTimerInterval--;
                }
                time--;
                if (handler != null) {
                    // The message code is only a marker; the field time is what gets displayed,
                    // and a code of 0 ends the countdown.
                    handler.sendEmptyMessageDelayed(time, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored, so a double tap cannot run entryNextPage twice.
        if (GeneralUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.bt_next:
                entryNextPage();
                break;
        }
    }

    private void initTask() {
        // The background step is empty; onPostExecute posts the real work onto the main thread
        // with zero delay.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            SharedPreferences sharedPreferences = getSharedPreferences("hybrid-config", Context.MODE_PRIVATE);
                            // The stored login record is decrypted; any failure, including a
                            // missing record, lands in the catch and shows the normal start page.
                            String loginAccount = Encrypt3Des.decrypt(sharedPreferences.getString("S_LOGINACCOUNT", null), "hybrid600570");
                            if (!TextUtils.isEmpty(loginAccount)) {//已经登录成功过，判断是否过生日
                                JSONObject jsb = new JSONObject(loginAccount);
                                JSONObject value = jsb.optJSONObject("value");
                                String birthday = value.optString("birthday");//出生日期
                                Date today = new Date();
                                SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMdd");
                                String todayformat = monthDayFormat.format(today);
                                // Birthdays are eight characters, and the last four are compared
                                // with today's MMdd; e.g. "19900315" matches on March 15, which
                                // shows the birthday background instead of the server start page.
                                if (!TextUtils.isEmpty(birthday) && birthday.length() == 8 && todayformat.equals(birthday.substring(4, birthday.length()))) { //可能是今天生日
                                    showBirthdayBg();
                                } else {//常规启动页
                                    dynamicStartPage();
                                }
                            } else {
                                dynamicStartPage();
                            }
                        } catch (Exception e) {
                            dynamicStartPage();
                            e.printStackTrace();
                        }
                    }
                }, 0);
            }
        }.execute();
    }

    private void showBirthdayBg() {
        // The birthday image replaces the splash, and the countdown starts directly with the
        // current time, bypassing the server start page.
        scaleImage(this, iv_ad, R.drawable.birthday_bg);
        nextMain();
    }

    private void copyFiles(SharedPreferences sp) {
        // Runs on the AsyncTask background thread; copies the bundled module and stream assets,
        // then the bundled upgrade package, into app storage.
        String version_now = GeneralUtil.getSysVersion(SplashActivity.this);
        /** 内置GMU **/
        AssetsManager.copyAssetFiles(getAssets(), "gmu", AppConfig.QII_LOCAL_GMU_PATH);
        /** 流组件内置JS **/
        AssetsManager.copyAssetFiles(getAssets(), "stream", AppConfig.QII_LOCAL_STREAM_PATH);
        /*******常规升级，copy assets升级包，用本地的 *******/
        UpdateAndCheckService.copyAssetsFile(SplashActivity.this);
        /****** 本地ZIP包安装 *******/
        File dataPath = new File(getApplicationContext().getFilesDir().getAbsoluteFile() + "/data/");
        File zipFile = new File(dataPath.getPath() + "/www.zip");
        if (zipFile.exists()) {
            String appNo = getResources().getString(R.string.appno);
            String keyCode = appNo + version_now + getResources().getString(R.string.mode);
            if (PwdZipUtil.unZipDir_File(dataPath.getPath() + "/www.zip", dataPath.getPath() + "/", keyCode)) {
                // The archive is deleted only after a successful extraction, so a failed one is
                // retried on the next copy.
                zipFile.delete();
            }
        }
        // Recording the app version stops the next start from copying again until the app version
        // grows.
        SharedPreferences.Editor editor = sp.edit();
        // 既然是原始包，我们就记录这个原始版本号
        editor.putString("resourceVersion", version_now);
        editor.commit();
    }

    private void showUpdateFailTip(String tip) {
        final NoXDialog mDialog = new NoXDialog(this);
        mDialog.setNoShow(false);
        mDialog.setContent(tip);
        mDialog.setSubmitTxt("确定");
        mDialog.setListener(new NoXDialog.DialogListener() {
            @Override
            public void onDlgEvent(NoXDialog sender, int enType, int nKeyType, Object... args) {
                // Key types 1 and 3 only close the dialog, type 2 exits the process, and any other
                // type is ignored.
                switch (nKeyType) {
                    case 1:
                        mDialog.dismiss();
                        break;
                    case 2:
                        System.exit(0);
                        mDialog.dismiss();
                        break;
                    case 3:
                        mDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }

        });
        mDialog.show();
    }

    // 动态设置权限回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // If install permission is granted, the download starts; if denied, the system's
                // unknown-sources settings page opens with request code 10086.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UpdateAPP.init(SplashActivity.this, appurl);
                } else {
                    Uri packageURI = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intent, 10086);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from that settings page with RESULT_OK starts the install when a URL is known;
        // otherwise the update check reruns.
        if (requestCode == 10086) {
            if (resultCode == RESULT_OK) {
                if (!TextUtils.isEmpty(appurl)) {
                    UpdateAPP.init(SplashActivity.this, appurl);
                }
            } else {
                new UpdateThread(SplashActivity.this, netHandler).run();
            }
        }
        // Request code 10000 ends the process after a 2-second delay.
        if (requestCode == 10000) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 2000);
        }
        // Request code 10101 continues to the next page.
        if (requestCode == 10101) {
            entryNextPage();
        }
    }

    private void initJsnNative() {
        // The native bridge must be initialized before the Weex modules are registered.
        JsNativeManager.getInstance().init(this.getApplication());
        try {
            WXSDKEngine.registerModule("tabbar", WxTabbarModule.class);
            WXSDKEngine.registerModule("dialog", WXDialogModule.class);
            WXSDKEngine.registerModule("globalData", WXGlobalDataModule.class);
            WXSDKEngine.registerModule("nativeCommon", WXCommonModule.class);

            //国密
            String gmEnable = getResources().getString(R.string.GM_ENABLE);
            // The stream module is registered only when both the server flag from the maintenance
            // response and the GM_ENABLE resource are true.
            if (BaseApplication.DOMESTICCIPHER_ENABLE && "true".equals(gmEnable)) {
                WXSDKEngine.registerModule("stream", CustomStreamModule.class);
            }

        } catch (WXException e) {
        }
        WXSDKEngine.addCustomOptions("statusBarHeight", String.valueOf(GeneralUtil.getStatusBarHeight(this)));
        // A non-empty S_LAUNCH_RM_CLIENTID setting makes each launch clear the stored client id,
        // session id, login state and customer types.
        if (!TextUtils.isEmpty(HybridCore.getInstance().readConfig("S_LAUNCH_RM_CLIENTID"))) {
            HybridCore.getInstance().deleteConfig("S_CLIENTID");
            HybridCore.getInstance().deleteConfig("hssessionid");
            HybridCore.getInstance().deleteConfig("S_LOGIN_STATE");
            HybridCore.getInstance().deleteConfig("S_CUSTTYPES");
        }
        // Marks this launch and removes any guide-image link left from an earlier run; a tap in
        // initImages writes that link again.
        HybridCore.getInstance().writeConfig("S_APP_LAUNCH", "{\"value\": \"1\"}");
        HybridCore.getInstance().deleteConfig("S_APP_GUIDEIMG_CLICK");
        GeneralUtil.clearSLogWatcherList();

    }

    private void dynamicStartPage() {
        // Clears the option before the request so an earlier start-page tap state is not carried
        // into this launch.
        WXSDKEngine.addCustomOptions("startPageQueryClick", "");
        String nw_server_url = getResources().getString(R.string.app_url);
        String prefix = "cfzd@";
        if (nw_server_url.startsWith(prefix)) {
            nw_server_url = new String(Base64.decode(nw_server_url.replace(prefix, ""), Base64.NO_WRAP));
        }
        String appno = getResources().getString(R.string.appno);
        String merId = getResources().getString(R.string.merId);
        String resourceVersion = getSharedPreferences("Version", MODE_PRIVATE).getString("resourceVersion", "0.0");
        String mode = getResources().getString(R.string.mode);
        // The request includes the stored resource version, so the server can pick start-page data
        // for the installed resources.
        String url = nw_server_url + Values.DYNAMIC_STARTPAGE + "?appno=" + appno + "&merId=" + merId + "&version=" + resourceVersion + "&mode=" + mode;

        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url).method("GET", null).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request skips the carousel and starts the countdown with the current
                // time.
                nextMain();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String result = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Gson gson = new GsonBuilder().create();
                            dynamicStartPageBean = gson.fromJson(result, DynamicStartPageBean.class);
                            if (null != dynamicStartPageBean && dynamicStartPageBean.isSuccessful() && null != dynamicStartPageBean.getConfigDatas()) {
                                dataBeanList = dynamicStartPageBean.getConfigDatas().getData();
                                if (null != dataBeanList && dataBeanList.size() > 0) {
                                    // time comes from the server timeout; in autoplay,
                                    // setupLoopData then replaces it with the sum of all show
                                    // times, and a result of 0 or less falls back to IMAG_FAIL.
                                    time = Integer.parseInt(dynamicStartPageBean.getConfigDatas().getTimeout());
                                    isAutoPlay = Boolean.parseBoolean(dynamicStartPageBean.getConfigDatas().getAutoplay());
                                    if (isAutoPlay) {
                                        setupLoopData();
                                    }
                                    if (time <= 0) {
                                        time = IMAG_FAIL;
                                    }
                                    if (!isAutoPlay) {
                                        initDots();
                                        initImages();
                                    } else {
                                        // In autoplay, building the dots and pages is delayed one
                                        // second.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                initDots();
                                                initImages();
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Whether or not parsing succeeds, nextMain runs exactly once per
                            // response, delayed one second in autoplay so the countdown starts
                            // after the pages are built.
                            if (!isAutoPlay) {
                                nextMain();
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextMain();
                                    }
                                }, 1000);
                            }

                        }
                    }
                });
            }
        });
    }

    private void setupLoopPage(List<DynamicStartPageBean.ConfigDatasBean.DataBean> dataBeanList) {
    }

    /**
     * 重置当前item的计时，并把剩余时间设为从当前页到最后一页的展示时间之和
     **/
    private void setupLoopData() {
        // Shows from the current slide onward are summed; e.g. show times 2, 3, 4 with
        // currentIndex 1 give 3 + 4 = 7 seconds.
        try {
            resetCurrentData();
            int time = 0;
            for (int i = currentIndex; i < dataBeanList.size(); i++) {
                time += Integer.parseInt(dataBeanList.get(i).getShowTime());
            }
            // The local variable shadows the field, so the field changes only after the loop
            // finishes; a non-numeric show time throws first and leaves it unchanged.
            this.time = time;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 每一个指定item操作之前需要调用重置此方法
     */
    private void resetCurrentData() {
        try {
            if (null == dataBeanList) {
                return;
            }
            // An index past the list or an empty show time leaves currentTimerInterval at its
            // previous value.
            if (currentIndex < dataBeanList.size()) {
                String second = dataBeanList.get(currentIndex).getShowTime();
                if (!TextUtils.isEmpty(second)) {
                    currentTimerInterval = Integer.parseInt(second);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 轮播的点
     */
    private void initDots() {
        LinearLayout ll_dot = findViewById(R.id.ll_dot);

        // One dot per entry is created; all start disabled and only the current one is enabled.
        dots = new ImageView[dataBeanList.size()];

        // 循环取得小点图片
        for (int i = 0; i < dataBeanList.size(); i++) {
            ImageView view = new ImageView(this);
            // The size is 30×30 pixels with 10-pixel padding, not density-scaled.
            view.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
            view.setPadding(10, 10, 10, 10);
            view.setImageResource(R.drawable.dot_selector);
            ll_dot.addView(view);
            dots[i] = view;
            dots[i].setEnabled(false);// 都设为灰色

            dots[i].setOnClickListener(this);
            dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
        }
        currentIndex = 0;
        if (null != dots[currentIndex]) {
            dots[currentIndex].setEnabled(true);
        }

        // The indicator row is shown only when there is more than one slide.
        if (dots.length > 1) {
            ll_dot.setVisibility(View.VISIBLE);
        } else {
            ll_dot.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化多张滑动图
     */
    private void initImages() {
        views = new ArrayList<>();
        for (int i = 0; i < dataBeanList.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundColor(Color.WHITE);
            final String link = dataBeanList.get(i).getLink();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap counts only when the entry has a link; the link is saved under
                    // S_APP_GUIDEIMG_CLICK before leaving, so the next screen can read it.
                    if (!GeneralUtil.isFastDoubleClick() && !TextUtils.isEmpty(link)) {
                        HybridCore.getInstance().writeConfig("S_APP_GUIDEIMG_CLICK", "{\"value\": \"" + link + "\"}");
                        entryNextPage();
                    }
                }
            });
            views.add(imageView);
        }
        vp_start = findViewById(R.id.vp_start);
        splashViewPagerAdapter = new SplashViewPagerAdapter(views);
        vp_start.setAdapter(splashViewPagerAdapter);
        // Page changes move the selected dot and, in autoplay, recompute the remaining time.
        vp_start.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * 设置当前指示点
     */
    private void setCurDot(int positon) {
        // Moves the enabled state from the old dot to the new one; re-selecting the current
        // position does nothing.
        if (positon < 0 || positon > dataBeanList.size() || currentIndex == positon) {
            return;
        }
        dots[positon].setEnabled(true);
        dots[currentIndex].setEnabled(false);
        currentIndex = positon;
    }

    class SplashViewPagerAdapter extends PagerAdapter {

        private List<View> views;

        public SplashViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        //PagerAdapter必须重写的三个方法
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // Removes the same ImageView instance that instantiateItem added; views are reused,
            // not recreated.
            view.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            ImageView imageView = (ImageView) views.get(position);
            // Glide loads each slide's image when the pager first instantiates that page.
            Glide.with(SplashActivity.this).load(dataBeanList.get(position).getImg_filename()).into(imageView);
            view.addView(imageView, 0);
            return imageView;
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * 当前页的状态
         **/
        boolean isScrolled;

        @Override
        public void onPageSelected(int position) {
            //设置底部小点选中状态
            setCurDot(position);
            // In autoplay, the countdown is recomputed from the newly selected slide to the end.
            if (isAutoPlay) {
                setupLoopData();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE://停止滑动状态
                    // Coming to rest on the last page right after a drag that did not settle, such
                    // as swiping past the final image, leaves the splash.
                    if (vp_start.getCurrentItem() == vp_start.getAdapter().getCount() - 1 && !isScrolled) {
                        entryNextPage();
                    }
                    if (vp_start.getCurrentItem() == 0 && isScrolled) {
                    }
                    // After coming to rest the flag is set, so only a fresh drag clears it again.
                    isScrolled = true;
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    isScrolled = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    isScrolled = true;
                    break;

            }
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished update restarts the start-page flow through initTask, while an unzip
            // failure only shows a tip.
            if (action.equals("UPDATE_OVER")) {
                initTask();
            } else if (action.equals("UPDATE_FAIL_UNZIP")) {
                showUpdateFailTip("升级文件解压失败，请退出APP后重试");
            }
        }
    };
}
