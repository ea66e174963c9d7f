/*
 * Wraps an AlertDialog with OK and Cancel buttons that forward to a single OnInputClickListener.
 * Build with context, title and message, register the listener through setOnButtonClickOkListener,
 * then call show; each show builds a new dialog from the stored fields.
 */
package io.raindrop.raindropio.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import io.raindrop.raindropio.R;

/**
 * Asks the user to confirm; OK and Cancel go to the listener, which must be set before show().
 */
public class ConfirmDialog {
    Context context;
    String title;
    String message;
    /**
     * Null until setOnButtonClickOkListener is called; that one setter stores it for both buttons.
     */
    OnInputClickListener mOnInputClickListener;

    public interface OnInputClickListener {
        public void onInputClickOk();
        public void onInputClickCancel();
    }

    public ConfirmDialog(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public void setOnButtonClickOkListener(OnInputClickListener instance) {
        mOnInputClickListener = instance;
    }

    public void show() {
        // The built dialog isn't kept, so it can't be dismissed from here; the buttons dismiss it
        // themselves after their callback.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mOnInputClickListener.onInputClickOk();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing by back press or by touching outside calls neither callback,
                        // since no cancel listener is set.
                        mOnInputClickListener.onInputClickCancel();
                    }
                })
                .show();
    }
}
