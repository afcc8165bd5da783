package com.wellebex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for a new certificate PIN of 6 digits: the message, a PIN field, a confirm button and, when
 * {@link #setNoShow(boolean)} is true, a cancel button. Its listener gets key 1 for cancel, 2 with
 * the PIN on confirm, and 3 when the dialog is closed otherwise; the listener dismisses it.
 */
public class PinCreateDialog extends AlertDialog {
    static final int PIN_LENGTH = 6;
    private final EditText pinView;
    private boolean noShow;
    private String submitTxt = "确定";
    /**
     * Applied as it is on show. The default 0 is the fully transparent color, so set it before
     * showing.
     */
    private int submitTxtColor;
    private PinListener listener;

    public interface PinListener {
        void onPinEvent(PinCreateDialog sender, int enType, int nKeyType, String pin);
    }

    public PinCreateDialog(Activity activity) {
        super(activity);
        pinView = new EditText(activity);
        // Number with password variation: the keyboard offers digits and the entry is masked.
        pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter caps input at 6 characters. Fewer can still be entered, so submit checks the
        // exact length.
        pinView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        pinView.setHint("6位数字PIN码");
        // 20dp side margins in pixels, e.g. 60 px at density 3.
        int margin = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        setView(pinView, margin, 0, margin, 0);
        // Back key and outside touches don't close it. Key 3 comes only from an explicit cancel().
        setCancelable(false);
        setOnCancelListener(dialog -> event(3, null));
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

    public void setSubmitTxtColor(int color) {
        submitTxtColor = color;
    }

    public void setListener(PinListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // buttons set here so that the texts given after construction are used
        setButton(BUTTON_POSITIVE, submitTxt, (OnClickListener) null);
        if (noShow) {
            setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
        }
        super.show();
        // Buttons exist only after super.show. Replacing the click handler keeps the dialog open,
        // so a short PIN can show its error.
        getButton(BUTTON_POSITIVE).setTextColor(submitTxtColor);
        getButton(BUTTON_POSITIVE).setOnClickListener(v -> submit());
        if (noShow) {
            getButton(BUTTON_NEGATIVE).setOnClickListener(v -> event(1, null));
        }
    }

    private void submit() {
        String pin = pinView.getText().toString();
        if (pin.length() == PIN_LENGTH) {
            event(2, pin);
        } else {
            pinView.setError("请输入" + PIN_LENGTH + "位数字PIN码");
        }
    }

    /**
     * enType is always 0. pin is non-null only for key 2. Without a listener every key just
     * dismisses.
     */
    void event(int key, String pin) {
        if (listener != null) {
            listener.onPinEvent(this, 0, key, pin);
        } else {
            dismiss();
        }
    }
}
