// Stand-in for the Weex SDK's module base class (not served by any registry): the host creates a
// registered module and sets the page instance it runs in.
package org.apache.weex.common;

import org.apache.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;
}
