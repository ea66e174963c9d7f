/*
 * Shows a prompt with one URL-typed text field and passes its text to a listener when either
 * button is pressed. The caller builds it with an Activity, sets the listener, then calls show.
 * Both OK and Cancel read the field through getText, so they deliver the same processed string.
 */
package io.raindrop.raindropio.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

import io.raindrop.raindropio.Helpers;
import io.raindrop.raindropio.R;

public class UrlDialog {
    Activity context;
    EditText input;
    /**
     * Must be set before a button is pressed, since both click handlers call it with no null
     * check.
     */
    OnInputClickListener mOnInputClickListener;

    public void setOnButtonClickOkListener(OnInputClickListener instance) {
        mOnInputClickListener = instance;
    }

    public interface OnInputClickListener {
        void onInputClickOk(String text);
        void onInputClickCancel(String text);
    }

    public UrlDialog(Activity context) {
        this.context = context;
    }

    /**
     * A null Editable yields an empty string; otherwise the raw text goes through Helpers.isURL,
     * and whatever that returns is passed on.
     */
    private String getText() {
        Editable result = input.getText();
        return (result == null ? "" : Helpers.isURL(result.toString()));
    }

    public void show() {
        // Created anew on each show, so getText reads the field of the latest dialog.
        this.input = new EditText(context);
        input.setFocusable(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSelectAllOnFocus(true);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.addBookmark);
        alert.setMessage(R.string.enterLinkDescription);
        alert.setView(input);
        alert.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mOnInputClickListener.onInputClickOk(getText());
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mOnInputClickListener.onInputClickCancel(getText());
            }
        });
        alert.show();
        input.requestFocus();
    }
}
