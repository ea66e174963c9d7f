/*
 * Connects a script in a WebView to Java: the script calls startParse when it begins and
 * sendParseItem with a JSON string when it finishes. While a parse runs, a progress dialog is
 * shown. The listener set through setOnParse gets onStart, and then onDone with either the parsed
 * object or an empty one after a ten-second timeout. The listener must be set before startParse is
 * called.
 */
package io.raindrop.raindropio;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import io.raindrop.raindropio.helpers.NuProgressDialog;
import io.raindrop.raindropio.helpers.OnParseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkJS {
    private OnParseListener mListener;
    /**
     * True from startParse until the first result or timeout. Whichever clears it first delivers
     * onDone.
     */
    Boolean isRunning = false;
    /**
     * Incremented on each startParse so a timer can tell whether a newer parse has started since
     * it was scheduled.
     */
    int parseCount = 0;
    FragmentActivity con;
    NuProgressDialog pd;

    public BookmarkJS(FragmentActivity con) {
        super();
        this.con = con;
        this.pd = new NuProgressDialog(con);
    }

    public void setOnParse(OnParseListener eventListener) {
        mListener = eventListener;
    }

    @JavascriptInterface
    public void startParse() {
        isRunning = true;
        this.con.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.show();
                mListener.onStart();
            }
        });

        // Give up after 10 seconds and report an empty result
        final int parse = ++parseCount;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Whichever of this parse's timeout and sendParseItem clears isRunning first delivers
                // the result. The other one, and the timeout of an earlier parse, then do nothing.
                if(isRunning && parse == parseCount) {
                    isRunning = false;
                    con.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            mListener.onDone(new JSONObject());
                        }
                    });
                }
            }
        }, 10000);

    }

    @JavascriptInterface
    public void sendParseItem(final String item) {
        if(isRunning) {
            isRunning = false;
            this.con.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    JSONObject itemObject = new JSONObject();
                    try {
                        // Malformed JSON leaves the empty object, so the listener still receives a
                        // non-null result.
                        itemObject = new JSONObject(item);
                    } catch (JSONException e) {
                    }
                    mListener.onDone(itemObject);
                }
            });
        }
    }
}
