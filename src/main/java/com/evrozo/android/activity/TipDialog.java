package com.evrozo.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evrozo.android.cameraview.R;

/**
 * The camera screen's tip dialog: a busy sign and a message ("识别中...", "切换中...").
 */
public class TipDialog extends Dialog {

    public TipDialog(Context context) {
        super(context, R.style.theme_dialog_alert);
        setContentView(R.layout.window_layout_ocr);
        // Back and outside taps do not dismiss it, so the caller must call dismiss.
        setCancelable(false);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.tv_ocr_tip)).setText(message);
    }
}
