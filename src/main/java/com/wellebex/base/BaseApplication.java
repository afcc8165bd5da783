/*
 * Runs once per process start. It opens the local database session, starts the hybrid framework,
 * reads manifest meta-data for color and push, and copies the national-cipher settings from string
 * resources into public static fields. The web kernel, push service and log module start only once
 * a privacy version is stored in config. It keeps a static reference to itself, so the static
 * accessors work after onCreate has set it. It also holds a small static key-value map shared
 * across the process. If the hybrid framework fails to start, onCreate returns early and none of
 * the later steps run, including filling the cipher fields.
 */
package com.wellebex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.managers.CertManager;

import com.example.htprfund.R;
import com.wellebex.application.base.SingletonManagerMultiDexApplication;
import com.wellebex.common.download.view.DaoMaster;
import com.wellebex.common.download.view.DaoSession;
import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.loggmu.LogGmuInit;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends SingletonManagerMultiDexApplication {
    /**
     * Set in onCreate and null before that, so getInstance and getAppContext return null and
     * getAppResources cannot be used until then.
     */
    private static BaseApplication mcontext;
    private DaoMaster.DevOpenHelper mHelper;
    private SQLiteDatabase db;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    //全局变量管理器，所用全局变量都可以往这里加
    private static Map<String,Object> globalData = new HashMap<>();
    /**
     * Read from the primaryColor manifest meta-data in onCreate; Bundle.getInt gives 0 when the
     * key is absent.
     */
    public static int PRIMARYCOLOR;
    private Activity mActivity;
    public static boolean isValid = false;
    public static boolean GM_SDK_init = false;

    //国密相关动态变量
    public static String GM_URL_SIMPLE;
    public static String GM_URL_VERIFY;
    public static String GM_URL_CERTMANAGER;
    /**
     * Filled by splitting the GM_CA_ROOT string resource on commas, so a resource "a,b" gives two
     * entries.
     */
    public static String[] GM_CA_CENTS;
    public static String GM_CHECKSVS;
    public static String GM_ENCODEPAYLOAD;
    public static String GM_ENABLE;
    public static String GM_APPID;
    public static String GM_APPSECRET;
    //证书缓存
    public static CertManager m_cert_client;

    //国密相关静态变量
    public static boolean DOMESTICCIPHER_ENABLE = true;

    public static BaseApplication getInstance() {
        return mcontext;
    }

    /**
     * The size check runs before put, so with 10 entries a put still succeeds and makes 11. With
     * 11 entries every call throws RuntimeException, even one that would only overwrite an
     * existing key.
     */
    public static void assignData(String key,Object data){
        //存入一个键值对，最多允许约10个
        if(globalData.size() > 10){
            throw new RuntimeException("超过允许最大数");
        }
        globalData.put(key,data);
    }

    public static Object getData(String key){
        //根据key查找返回数据
        return globalData.get(key);
    }

    /**
     * A key that is not present is ignored.
     */
    public static void removeData(String key){
        //根据key删除数据
        if(globalData.containsKey(key)){
            globalData.remove(key);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The database is opened before the static instance is published and before any later
        // step, so getDaoSession and getDb are ready for them.
        setDatabase();
        mcontext=this;
        try {
            HybridCore.initHybridFramework(getApplicationContext());
        } catch (HybridCore.InstantiationException e) {
            return;
        }
        //3DES密钥注入
        Encrypt3Des.sEncryptKey1 = "wellebex.";
        Encrypt3Des.sEncryptKey2 = "hybirdpf";
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, appInfo stays null and both the color and the push steps are
            // skipped.
            e.printStackTrace();
        }
        if(appInfo!=null){
            PRIMARYCOLOR = appInfo.metaData.getInt("primaryColor");
            int isopen = appInfo.metaData.getInt("isOpenPush",0);
            // Push is set up only when isOpenPush is 1 or 2; a missing value defaults to 0 and
            // leaves push off. The service itself starts only if a privacy version is also stored.
            if (1 == isopen || 2 == isopen) {
                AbstractPushManager.init((Application) getApplicationContext());
                if(!TextUtils.isEmpty(HybridCore.getInstance().readConfig("S_PRIVACY_VERSION"))
                    && AbstractPushManager.getInstance()!=null){
                    //初始化推送服务
                    AbstractPushManager.getInstance().initPushService(this.getApplicationContext());
                }
            }
        }
        //已同意隐私协议时初始化X5内核
        String privacyVersion = HybridCore.getInstance().readConfig("S_PRIVACY_VERSION");
        // A non-empty S_PRIVACY_VERSION is taken as consent to the privacy agreement. The three
        // canGet calls turn off reading of device, Android and subscriber IDs before
        // initX5Environment runs.
        if(!TextUtils.isEmpty(privacyVersion)){
            QbSdk.canGetDeviceId(false);
            QbSdk.canGetAndroidId(false);
            QbSdk.canGetSubscriberId(false);
            QbSdk.initX5Environment(getApplicationContext(),  new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                }
                @Override
                public void onViewInitFinished(boolean success) {
                    //x5內核初始化完成的回调，为true表示x5内核加载成功
                    if(success){
                        // fileviewer_init records the kernel load result: "yes" on success, empty
                        // otherwise.
                        AppConfig.setConfig("fileviewer_init", "yes");
                    }else{
                        AppConfig.setConfig("fileviewer_init", "");
                    }

                }
            });
        }
        try{
            // Class.forName loads the class and runs its static initialiser if it is on the
            // classpath; when it is absent, the exception is ignored.
            Class.forName("com.wellebex.loggmu.GmuLogWatcher");
        }catch (ClassNotFoundException e){
        }
        if(!TextUtils.isEmpty(privacyVersion)){
            // Uses the same privacy-version condition as the kernel, read once above.
            new LogGmuInit().initAfterPrivacy();
        }
        // These fields stay null if onCreate returned early after a failed framework start.
        GM_URL_SIMPLE = getResources().getString(R.string.GM_URL_SIMPLE);
        GM_URL_VERIFY = getResources().getString(R.string.GM_URL_VERIFY);
        GM_URL_CERTMANAGER = getResources().getString(R.string.GM_URL_CERTMANAGER);
        GM_CA_CENTS = getResources().getString(R.string.GM_CA_ROOT).split("\\,");
        GM_CHECKSVS = getResources().getString(R.string.GM_CHECKSVS);
        GM_ENCODEPAYLOAD = getResources().getString(R.string.GM_ENCODEPAYLOAD);
        GM_ENABLE = getResources().getString(R.string.GM_ENABLE);
        GM_APPID = getResources().getString(R.string.GM_APPID);
        GM_APPSECRET = getResources().getString(R.string.GM_APPSECRET);
    }


    //上下文
    public static Context getAppContext() {
        return mcontext;
    }

    //资源文件
    public static Resources getAppResources() {
        return mcontext.getResources();
    }

    public Activity getmActivity() {
        return mActivity;
    }

    public void setmActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Opens or creates the "cfzd-db" SQLite file through DevOpenHelper and keeps one DaoSession
     * for the whole process; getWritableDatabase runs on the calling thread.
     */
    private void setDatabase() {
        //通过DevOpenHelper创建数据库
        mHelper = new DaoMaster.DevOpenHelper(this, "cfzd-db", null);
        db = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }
    public SQLiteDatabase getDb() {
        return db;
    }
}
