package com.wellebex.view;

import android.app.Activity;

/**
 * Asks for the certificate's PIN: a {@link PinCreateDialog} with a reset button besides, which
 * gives its listener key 4 (the user forgot the PIN and wants a new certificate).
 */
public class PinVerifyDialog extends PinCreateDialog {
    private int resetTxtColor;

    public PinVerifyDialog(Activity activity) {
        super(activity);
    }

    public void setResetTxtColor(int color) {
        resetTxtColor = color;
    }

    @Override
    public void show() {
        // The button has to exist before show() so that AlertDialog creates it; its real click
        // handler is set after show(), because getButton returns null until then.
        setButton(BUTTON_NEUTRAL, "重置PIN码", (OnClickListener) null);
        super.show();
        getButton(BUTTON_NEUTRAL).setTextColor(resetTxtColor);
        // This replaces the dialog's own click handler, so pressing reset reports key 4 without
        // closing the dialog.
        getButton(BUTTON_NEUTRAL).setOnClickListener(v -> event(4, null));
    }
}
