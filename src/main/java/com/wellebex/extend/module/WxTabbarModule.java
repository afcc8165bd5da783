package com.wellebex.extend.module;

import org.apache.weex.common.WXModule;

/**
 * Weex模块"tabbar"
 */
public class WxTabbarModule extends WXModule {
}
