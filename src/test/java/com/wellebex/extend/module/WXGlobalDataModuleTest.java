/*
 * Checks that the Weex "globalData" module shares data across pages: one page's module assigns a
 * value, another page's separate instance reads it, and after removeData a read yields null. call
 * mimics the host by creating a new module instance per call, bound to the given activity, then
 * invoking a public @JSMethod with that name with args as they are.
 */
package com.wellebex.extend.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.weex.WXSDKEngine;
import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXGlobalDataModuleTest {

    private final List<Object> answers = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }
    };

    /** The Weex host's part: each page gets its own instance of the registered module. */
    private static void call(Activity page, String method, Object... args) throws Exception {
        WXModule module = WXSDKEngine.getModuleClass("globalData").getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(page);
        for (Method jsMethod : module.getClass().getMethods()) {
            // Only the name and the annotation decide; args must fit whichever match getMethods
            // returns first.
            if (jsMethod.getName().equals(method) && jsMethod.isAnnotationPresent(JSMethod.class)) {
                jsMethod.invoke(module, args);
                return;
            }
        }
        // Reached only when no annotated method has this name.
        throw new AssertionError("no @JSMethod " + method);
    }

    @Test
    public void dataSetByOnePageIsReadByTheNextAndRemoved() throws Exception {
        // Registers the app's modules as the dialog tests do, since this class has no @Before.
        WXDialogModuleTest.registerTheAppsModules();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();

        call(first, "assignData", "fundOrder", JSON.parseObject("{fundCode:'000001', amount:'1000.00'}"));
        call(next, "getData", "fundOrder", callback);
        // Round-tripping through toJSONString makes the check independent of the map type the
        // module hands back.
        assertEquals("000001", JSON.parseObject(JSON.toJSONString(answers.get(0))).getString("fundCode"));

        call(next, "removeData", "fundOrder");
        call(first, "getData", "fundOrder", callback);
        assertEquals(2, answers.size());
        // The removed key reads as null, yet getData still calls back once.
        assertNull(answers.get(1));
    }
}
