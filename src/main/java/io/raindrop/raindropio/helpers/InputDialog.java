/*
 * Builds an AlertDialog holding a single-line EditText prefilled with value and with the cursor at
 * its end. OK and Cancel both pass the field's current text to the listener registered through
 * setOnButtonClickOkListener. The order is construct, set the listener, then show.
 */
package io.raindrop.raindropio.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import io.raindrop.raindropio.R;

/**
 * Asks for one line of text, starting from value; OK and Cancel hand the text to the listener,
 * which must be set before show().
 */
public class InputDialog {
    Context context;
    String title;
    String message;
    String value;
    /**
     * Must be set before a button is pressed; the click handlers call it without a null check.
     */
    OnInputClickListener mOnInputClickListener;

    public interface OnInputClickListener {
        public void onInputClickOk(String text);
        public void onInputClickCancel(String text);
    }

    public InputDialog(Context context, String title, String message, String value) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.value = value;
    }

    public void setOnButtonClickOkListener(OnInputClickListener instance) {
        mOnInputClickListener = instance;
    }

    public void show() {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(value);
        // Places the cursor after the prefilled text, e.g. value "Inbox" gives selection 5, so
        // typing appends.
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is read at click time, so it reflects edits rather than the
                        // original value.
                        mOnInputClickListener.onInputClickOk(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel also receives the edited text, so the listener sees what was
                        // typed before cancelling.
                        mOnInputClickListener.onInputClickCancel(input.getText().toString());
                    }
                })
                .show();
        // Requested after show, once the field sits in the dialog's window.
        input.requestFocus();
    }
}
