/*
 * Builds a non-cancelable alert for a new version from collected texts and listeners. The Builder
 * only stores values; create() makes the dialog, applies them, and leaves out the second button
 * when no text was set for it.
 */
package com.wellebex.common.download.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The new-version dialog: title, message, "update now" and, when given, a "later" button. */
public class UpdateNewDialog extends AlertDialog {

    /**
     * Private, so a dialog can only come from Builder.create().
     */
    private UpdateNewDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positive = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negative = listener;
            return this;
        }

        public UpdateNewDialog create() {
            UpdateNewDialog dialog = new UpdateNewDialog(context);
            dialog.setTitle(title);
            // A literal backslash-n in the message becomes a real line break; a null message stays
            // null.
            dialog.setMessage(message == null ? null : message.replace("\\n", "\n"));
            dialog.setButton(BUTTON_POSITIVE, positiveText, positive);
            // Added only when its text was set; a listener given without text is ignored.
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negative);
            }
            // Back presses and outside touches can't close it, so one of the buttons must end it.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
