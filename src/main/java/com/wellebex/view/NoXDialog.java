package com.wellebex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A tip dialog with a confirm button and, when {@link #setNoShow(boolean)} is true, a cancel
 * button. Its listener gets key 1 for cancel, 2 for confirm and 3 when the dialog is closed.
 */
public class NoXDialog extends AlertDialog {
    private boolean noShow;
    private String submitTxt = "确定";
    private String cancleTxt = "取消";
    private DialogListener listener;

    public interface DialogListener {
        void onDlgEvent(NoXDialog sender, int enType, int nKeyType, Object... args);
    }

    public NoXDialog(Context context) {
        super(context);
        // Back key and outside touches don't close the dialog. Key 3 comes only from an explicit
        // cancel().
        setCancelable(false);
        setOnCancelListener(dialog -> event(3));
    }

    public void setNoShow(boolean noShow) {
        this.noShow = noShow;
    }

    public void setContent(String text) {
        setMessage(text);
    }

    public void setSubmitTxt(String text) {
        submitTxt = text;
    }

    public void setCancleTxt(String text) {
        cancleTxt = text;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // buttons set here so that the texts given after construction are used
        setButton(BUTTON_POSITIVE, submitTxt, (OnClickListener) null);
        if (noShow) {
            setButton(BUTTON_NEGATIVE, cancleTxt, (OnClickListener) null);
        }
        super.show();
        // Buttons exist only after super.show. Replacing AlertDialog's own click handling keeps
        // the dialog open on a click.
        getButton(BUTTON_POSITIVE).setOnClickListener(v -> event(2));
        if (noShow) {
            getButton(BUTTON_NEGATIVE).setOnClickListener(v -> event(1));
        }
    }

    /**
     * enType is always 0 and no args are passed. Without a listener every key just dismisses; with
     * one, the listener must dismiss.
     */
    private void event(int key) {
        if (listener != null) {
            listener.onDlgEvent(this, 0, key);
        } else {
            dismiss();
        }
    }
}
