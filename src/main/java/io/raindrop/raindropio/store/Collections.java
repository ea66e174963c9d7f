/*
 * Requests one collection from the API by numeric id, using the path "collection/" plus the id,
 * and routes failures to ApiClient's shared failure handler.
 */
package io.raindrop.raindropio.store;

import io.raindrop.raindropio.ApiClient;
import io.raindrop.raindropio.Collection;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Collections {

    public void getById(int collectionID, final Callback callback) {
        ApiClient.get("collection/" + Integer.toString(collectionID), null, new ApiClient.callback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Non-static inner class, so each instance needs an enclosing Collections; the onDone
     * overloads take either a JSON array or a Collection.
     */
    public abstract class Callback {
        abstract void onDone(JSONArray data);
        abstract void onDone(Collection collection);
    }
}
