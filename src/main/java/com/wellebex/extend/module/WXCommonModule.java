package com.wellebex.extend.module;

import org.apache.weex.common.WXModule;

/**
 * Weex模块"nativeCommon"
 */
public class WXCommonModule extends WXModule {
}
