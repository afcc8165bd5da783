package com.wellebex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * Shown when a network proxy is found: the app doesn't go on through a proxy, it can only be left.
 * Extra "isFromSplash": opened by the start page.
 */
public class ProxyPopActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog can't be cancelled, so the back key can't dismiss it. The only way out is
        // Exit.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("检测到网络代理")
                .setMessage("为了您的账户安全，请关闭网络代理后再使用")
                .setPositiveButton("退出", (dialog, which) -> {
                    dialog.dismiss();
                    // finishAffinity closes every activity of the task, then System.exit ends the
                    // process, so nothing goes on past this dialog.
                    finishAffinity();
                    System.exit(0);
                })
                .show();
    }
}
