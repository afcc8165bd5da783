// Stand-in for the Weex SDK's page instance (not served by any registry): the context a module runs in.
package org.apache.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
