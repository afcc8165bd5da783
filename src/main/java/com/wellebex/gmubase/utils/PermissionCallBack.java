package com.wellebex.gmubase.utils;

import android.os.Bundle;

/**
 * The answer to {@link PermissionsHelper#checkPermission}: the bundle holds the asked
 * "permissions" and their "grantResults".
 */
public interface PermissionCallBack {
    /**
     * When nothing had to be asked, the bundle has no "grantResults".
     */
    void onSucessed(Bundle bundle);

    void onFailed(Bundle bundle);
}
