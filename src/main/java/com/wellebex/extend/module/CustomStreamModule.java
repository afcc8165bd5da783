package com.wellebex.extend.module;

import org.apache.weex.common.WXModule;

/** The Weex "stream" module that fetches through the GM-TLS HTTP adapter (its members come with that work). */
public class CustomStreamModule extends WXModule {
}
