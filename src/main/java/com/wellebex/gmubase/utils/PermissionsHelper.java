/*
 * Requests Android runtime permissions for any activity and reports the outcome through a
 * PermissionCallBack. checkPermission drops the permissions already granted and answers at once if
 * none remain. Otherwise it adds a headless RequestFragment that carries the missing permissions
 * and the callback. The fragment asks the system in onCreate, gets the answer in
 * onRequestPermissionsResult, removes itself and then calls the callback.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions from any activity: those not yet granted are requested through a
 * headless fragment, which hands the user's answer to the callback.
 */
public class PermissionsHelper {
    private static final String TAG = "gmu_permissions";

    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // Every permission is already granted, so success comes at once, with a bundle that holds
        // the asked permissions but no grantResults.
        if (denied.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("permissions", permissions);
            callBack.onSucessed(bundle);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = denied.toArray(new String[0]);
        fragment.callBack = callBack;
        // State-loss commits let this run even after the activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /** Requests the permissions when added, answers once, then removes itself. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallBack callBack;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callBack == null) {
                // re-created after the process died: nobody waits for the answer
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Granted only when at least one result came back and every result is
            // PERMISSION_GRANTED, so an empty array counts as failure; for example, [GRANTED,
            // DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            Bundle bundle = new Bundle();
            // These are the permissions the fragment asked for, which may be fewer than the caller
            // passed to checkPermission.
            bundle.putStringArray("permissions", permissions);
            bundle.putIntArray("grantResults", grantResults);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (granted) {
                callBack.onSucessed(bundle);
            } else {
                callBack.onFailed(bundle);
            }
        }
    }
}
