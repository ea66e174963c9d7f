/*
 * Sends requests to the app's JSON API through one shared asynchronous HTTP client, and builds
 * absolute URLs on the application's base URL. Each request method first calls init(), which binds
 * a new persistent cookie store to the client and sets retries and timeout. It then resolves the
 * path with getAbsoluteUrl and wraps the caller's callback with jsonCallback, so results come back
 * through the two methods of the callback interface. The other static helpers build image,
 * thumbnail and favicon URLs from the same base.
 */
package io.raindrop.raindropio;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import io.raindrop.raindropio.helpers.EncodingUtil;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Shared by every request method; init() reconfigures this same instance before each call.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Replaced by a new store on each init() call, so it holds the store bound for the latest
     * request.
     */
    public static PersistentCookieStore myCookieStore;
    public static callback callback;

    /**
     * Receives only JSON-object success bodies; a failure reaches the caller with no status or
     * error detail.
     */
    public interface callback {
        void onSuccess(int statusCode, Header[] headers, JSONObject json);
        void onFailure();
    }

    /**
     * Adapts the library handler to the app callback. On failure, with a text, JSON or no body, the
     * status code, response and exception are dropped, and only onFailure() is called.
     */
    public static JsonHttpResponseHandler jsonCallback(final callback callback){
        return new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                callback.onSuccess(statusCode,headers, json);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                callback.onFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                callback.onFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                callback.onFailure();
            }
        };
    }

    public static void onFailure(){
    }

    public static void get(String url, RequestParams params, final callback callback) {
        init();
        client.get(getAbsoluteUrl(url), params, jsonCallback(callback));
    }

    public static void create(String url, RequestParams params, final callback callback) {
        init();
        client.post(getAbsoluteUrl(url), params, jsonCallback(callback));
    }


    /**
     * Sends the caller's string as the raw request body labelled as JSON, whereas the
     * RequestParams overload leaves body encoding to the library.
     */
    public static void create(String url, StringEntity params, final callback callback) {
        init();
        params.setContentType(new BasicHeader(
                "Content-Type", "application/json"));
        client.post(null, getAbsoluteUrl(url),
                params, "application/json", jsonCallback(callback));
    }

    public static void update(String url, RequestParams params, final callback callback) {
        init();
        client.put(getAbsoluteUrl(url), params, jsonCallback(callback));
    }

    public static void update(String url, StringEntity params, final callback callback) {
        init();
        params.setContentType(new BasicHeader(
                "Content-Type", "application/json"));
        client.put(null, getAbsoluteUrl(url),
                params, "application/json", jsonCallback(callback));
    }

    public static void del(String url, final callback callback) {
        init();
        client.delete(getAbsoluteUrl(url), jsonCallback(callback));
    }

    /**
     * A path starting with "/" is appended to BASE_URL as is; any other path goes under "/api/".
     * For example, "collections" becomes BASE_URL + "/api/collections", while "/favicon/x" becomes
     * BASE_URL + "/favicon/x". A null path throws NullPointerException at indexOf.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        if (relativeUrl.indexOf("/") == 0) {
            return RaindropApplication.BASE_URL + relativeUrl;
        } else {
            return RaindropApplication.BASE_URL + "/api/" + relativeUrl;
        }
    }

    /**
     * Builds a new cookie store from the application context on every call, and sets up to 5
     * retries with a 10000 ms timeout.
     */
    public static void init(){
        myCookieStore = new PersistentCookieStore(RaindropApplication.getAppContext());
        client.setCookieStore(myCookieStore);
        client.setMaxRetriesAndTimeout(5, 10000);
    }

    public static String fixURL(String image) {
        try {
            if (image.indexOf("//") == 0) {
                image = "http:" + image;
            } else if (image.indexOf("/") == 0) {
                // relative URL
                image = RaindropApplication.BASE_URL + image;
            }
        } catch (Exception e){
            image = "";
        }

        return image;
    }

    public static String makeThumb(String url) {
        if (!url.contains("://")) {
            return ApiClient.fixURL(url);
        }
        return RaindropApplication.BASE_URL + "/makethumb/?url="+ EncodingUtil.encodeURIComponent(url)+"&width=460";
    }

    /**
     * The domain is appended without encoding.
     */
    public static String domainFavicon(String domain) {
        return RaindropApplication.BASE_URL + "/favicon/"+domain;
    }
}
