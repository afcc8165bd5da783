/*
 * The maintenance notice is made only through its Builder, which stores title, content and confirm
 * listener and applies them in create to a new dialog with one confirm button and cancelling
 * turned off, so back presses and outside taps do not close it.
 */
package com.wellebex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The server's maintenance notice: title, content and one confirm button; it can't be cancelled. */
public class ShutdownMaintainDialog extends AlertDialog {

    private ShutdownMaintainDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String content;
        private DialogInterface.OnClickListener positive;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        public ShutdownMaintainDialog create() {
            ShutdownMaintainDialog dialog = new ShutdownMaintainDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(content);
            // A null listener still adds the button; a click then only closes the dialog, as
            // AlertDialog does for any button.
            dialog.setButton(BUTTON_POSITIVE, "确定", positive);
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
