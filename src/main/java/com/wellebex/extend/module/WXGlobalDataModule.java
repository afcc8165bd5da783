/*
 * Each method passes straight through to BaseApplication's static data store under the given key,
 * off the UI thread.
 */
package com.wellebex.extend.module;

import com.wellebex.base.BaseApplication;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

/**
 * Weex模块"globalData"：页面通过它存取BaseApplication的全局变量
 */
public class WXGlobalDataModule extends WXModule {

    @JSMethod(uiThread = false)
    public void assignData(String key, Object data) {
        BaseApplication.assignData(key, data);
    }

    @JSMethod(uiThread = false)
    public void getData(String key, JSCallback callback) {
        // The value reaches the page only through the callback; with none the call does nothing.
        if (callback != null) {
            callback.invoke(BaseApplication.getData(key));
        }
    }

    @JSMethod(uiThread = false)
    public void removeData(String key) {
        BaseApplication.removeData(key);
    }
}
