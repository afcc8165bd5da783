/*
 * Builds its views from R.layout.standard_dialog in the constructor, so the setters can be called
 * before show. Button taps and cancelling all go through sendEvent, which hands them to the
 * listener or, with none, just dismisses.
 */
package com.wellebex.extend.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.htprfund.R;

/**
 * 通用对话框：标题、内容（可点击链接、加粗）、取消/确定按钮
 * 事件 nEvent：1 取消，2 确定，3 关闭
 */
public class StandardDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mContent;
    private final TextView mCancel;
    private final TextView mSubmit;
    private final View mButtonDivider;
    private DialogListener mListener;

    public interface DialogListener {
        void onDlgEvent(StandardDialog dlg, int nId, int nEvent, Object... params);
    }

    public StandardDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.standard_dialog);
        mTitle = findViewById(R.id.dialog_title);
        mContent = findViewById(R.id.dialog_content);
        mCancel = findViewById(R.id.dialog_cancel);
        mSubmit = findViewById(R.id.dialog_submit);
        mButtonDivider = findViewById(R.id.dialog_button_divider);
        // Needed for ClickableSpans in the content to take taps; the transparent highlight hides
        // the tap's background flash.
        mContent.setMovementMethod(LinkMovementMethod.getInstance());
        mContent.setHighlightColor(Color.TRANSPARENT);
        // The button's view id is passed as nId; a cancel by back key or outside tap has no view
        // and sends id 0.
        mCancel.setOnClickListener(v -> sendEvent(v.getId(), 1));
        mSubmit.setOnClickListener(v -> sendEvent(v.getId(), 2));
        setOnCancelListener(dialog -> sendEvent(0, 3));
        // The cancel button and its divider start hidden; a dialog gets two buttons only after
        // setNoShow(true).
        setNoShow(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Makes the window's own background transparent, so only the layout's drawing shows.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void sendEvent(int id, int event) {
        // With a listener the dialog stays open: the listener must call dismiss itself.
        if (mListener != null) {
            mListener.onDlgEvent(this, id, event);
        } else {
            dismiss();
        }
    }

    public void setListener(DialogListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        // A null or empty title hides the title view, so it takes no space.
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setTitleFontBold(boolean bold) {
        mTitle.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * A CharSequence, so spans such as links and bold parts are kept.
     */
    public void setContent(CharSequence content) {
        mContent.setText(content);
    }

    public void setTextLeft() {
        mContent.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /** 是否显示取消按钮 */
    public void setNoShow(boolean show) {
        mCancel.setVisibility(show ? View.VISIBLE : View.GONE);
        mButtonDivider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCancleTxt(String text) {
        mCancel.setText(text);
    }

    public void setCancleTxtColor(int color) {
        mCancel.setTextColor(color);
    }

    /**
     * Sizes are in sp, so they follow the user's font scale.
     */
    public void setCancleTxtSize(int size) {
        mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setSubmitTxt(String text) {
        mSubmit.setText(text);
    }

    public void setSubmitTxtColor(int color) {
        mSubmit.setTextColor(color);
    }

    public void setSubmitTxtSize(int size) {
        mSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
