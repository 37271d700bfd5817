/*
 * AlertDialog set up from a Builder. The constructor applies the title, message, cancelability and
 * button labels, and show() then attaches the builder's listeners directly to the buttons. Those
 * listeners replace the dialog's own click handling, so pressing a button does not dismiss the
 * dialog; the listener must call dismiss itself.
 */
package com.mivaria.operate.support.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mivaria.operate.support.Res;

/**
 * The SDK's dialog: title, message and up to two buttons. A button runs only its listener, so
 * the dialog stays until the listener dismisses it.
 */
public class AbsDialog extends AlertDialog {

    private final Builder builder;

    public AbsDialog(Context context, Builder builder, CharSequence message) {
        super(context);
        this.builder = builder;
        // A title of 0 means no title was given.
        if (builder.title != 0) {
            setTitle(builder.title);
        }
        if (message != null) {
            setMessage(message);
        }
        setCancelable(builder.cancelable);
        if (builder.positive != null) {
            // A null listener still adds the button; its real handler is attached in show.
            setButton(BUTTON_POSITIVE, Res.getString(builder.positiveText), (OnClickListener) null);
        }
        if (builder.negative != null) {
            setButton(BUTTON_NEGATIVE, Res.getString(builder.negativeText), (OnClickListener) null);
        }
    }

    @Override
    public void show() {
        super.show();
        // getButton returns null until the dialog is shown, so the listeners can only be set after
        // super.show.
        if (builder.positive != null) {
            getButton(BUTTON_POSITIVE).setOnClickListener(v -> builder.positive.onClick(this, BUTTON_POSITIVE));
        }
        if (builder.negative != null) {
            getButton(BUTTON_NEGATIVE).setOnClickListener(v -> builder.negative.onClick(this, BUTTON_NEGATIVE));
        }
    }

    public static class Builder {

        int title;
        /**
         * By default the back key cancels the dialog.
         */
        boolean cancelable = true;
        /**
         * Label text resource; 0 gives an empty label through Res.getString.
         */
        int positiveText;
        int negativeText;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;

        public Builder title(int titleRes) {
            this.title = titleRes;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            this.positiveText = textRes;
            this.positive = listener;
            return this;
        }

        public Builder negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            this.negativeText = textRes;
            this.negative = listener;
            return this;
        }
    }
}
