/*
 * Reads id, title, domain, link and type from the launching intent's extras, titles the toolbar
 * and fills a JavaScript-enabled WebView. For type "article" it fetches raindrop/<id> through
 * ApiClient.get and loads the item's html, wrapped by readerPage, with link as the base URL; any
 * other type loads link directly. The static activity is set at the start of onCreate so other
 * screens can finish this one, and the edit item passes the same id on to BookmarkActivity.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.Header;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows a bookmark: its page, or for an article its text in reader form with the user's font
 * settings. The edit action opens BookmarkActivity.
 */
public class ViewActivity extends AppCompatActivity {
    /**
     * Static so BookmarkActivity can close this screen after removing the bookmark.
     */
    public static Activity activity;

    int id;
    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_activity);

        Bundle b = getIntent().getExtras();
        // getExtras is null for an intent without extras, so the caller must pass extras; a
        // missing id reads as 0.
        id = b.getInt("id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(b.getString("title"));
        getSupportActionBar().setSubtitle(b.getString("domain"));

        mWebView = (WebView) findViewById(R.id.webView);
        // Without a WebViewClient, followed links would leave for an external browser; this keeps
        // navigation inside mWebView.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        final String link = b.getString("link");
        if ("article".equals(b.getString("type"))) {
            ApiClient.get("raindrop/" + Integer.toString(id), null, new ApiClient.callback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    JSONObject item = json.optJSONObject("item");
                    // A reply without "item" gives an empty body, so the page still shows the
                    // title heading.
                    String html = item != null ? item.optString("html") : "";
                    // Using link as the base URL lets relative image and link paths in the article
                    // resolve against the original page.
                    mWebView.loadDataWithBaseURL(link, readerPage(html), "text/html", "UTF-8", null);
                }

                @Override
                public void onFailure() {
                    ApiClient.onFailure();
                }
            });
        } else {
            mWebView.loadUrl(link);
        }
    }

    /**
     * Wraps the article html in a page using the font_size (px), font_color and font_family
     * preferences that the drawer stores from the user's config.
     */
    String readerPage(String html) {
        // Each preference falls back on its own default when absent: 18px, #000000, serif. The
        // title is html-escaped, e.g. "A & B" becomes "A &amp; B", while html is inserted as it
        // is.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>body{"
                + "font-size:" + sPref.getInt("font_size", 18) + "px;"
                + "color:" + sPref.getString("font_color", "#000000") + ";"
                + "font-family:" + sPref.getString("font_family", "serif") + ";"
                + "} img{max-width:100%;}</style></head><body><h1>"
                + TextUtils.htmlEncode(getIntent().getExtras().getString("title", ""))
                + "</h1>" + html + "</body></html>";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps the edit item on the toolbar instead of the overflow menu.
        menu.add(Menu.NONE, R.id.edit, Menu.NONE, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                Intent intent = new Intent(this, BookmarkActivity.class);
                Bundle b = new Bundle();
                b.putInt("id", id);
                intent.putExtras(b);
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        // Only edit and home are consumed here; other items go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
