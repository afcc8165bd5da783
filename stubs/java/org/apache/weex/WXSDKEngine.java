// Stand-in for the Weex SDK's engine (not served by any registry): only the members the app calls.
// It keeps the registered modules (name -> module class) and the custom options; the JS engine and
// renderer are not rebuilt.
package org.apache.weex;

import org.apache.weex.common.WXException;
import org.apache.weex.common.WXModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {

    private static final Map<String, Class<? extends WXModule>> sModules = new ConcurrentHashMap<>();
    private static final Map<String, String> sCustomOptions = new ConcurrentHashMap<>();

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        if (moduleName == null || moduleName.isEmpty() || moduleClass == null) {
            throw new WXException("Invalid module: " + moduleName);
        }
        sModules.put(moduleName, moduleClass);
        return true;
    }

    /** The module class registered under a name, or null: what the Weex host looks up for a page's call. */
    public static Class<? extends WXModule> getModuleClass(String moduleName) {
        return sModules.get(moduleName);
    }

    public static void addCustomOptions(String key, String value) {
        sCustomOptions.put(key, value == null ? "" : value);
    }
}
