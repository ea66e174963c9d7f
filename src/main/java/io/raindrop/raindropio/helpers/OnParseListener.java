/*
 * Callback interface with a start notification and a completion that carries a JSONObject.
 */
package io.raindrop.raindropio.helpers;

import org.json.JSONObject;

public interface OnParseListener {
    public abstract void onStart();
    public abstract void onDone(JSONObject data);
}
