package io.raindrop.raindropio;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Social sign-in in a WebView. "socialIndex" 0 to 3 picks the provider. When the site sends the
 * WebView back to one of its own pages outside /auth/, the user is signed in: the session cookies
 * go to ApiClient's cookie store and Home opens.
 */
public class WelcomeSocial extends AppCompatActivity {

    static final String[] PROVIDERS = {"google", "facebook", "twitter", "vkontakte"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String base = RaindropApplication.BASE_URL;
                if (!isFinishing() && url.startsWith(base + "/") && !url.startsWith(base + "/auth/")) {
                    signedIn();
                }
            }
        });
        webView.loadUrl(RaindropApplication.BASE_URL + "/auth/" + PROVIDERS[getIntent().getIntExtra("socialIndex", 0)]);
    }

    void signedIn() {
        String cookies = CookieManager.getInstance().getCookie(RaindropApplication.BASE_URL);
        if (cookies != null) {
            ApiClient.init();
            for (String pair : cookies.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                BasicClientCookie cookie = new BasicClientCookie(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
                cookie.setDomain(Uri.parse(RaindropApplication.BASE_URL).getHost());
                cookie.setPath("/");
                ApiClient.myCookieStore.addCookie(cookie);
            }
        }
        SignInActivity.signedIn(this);
    }
}
