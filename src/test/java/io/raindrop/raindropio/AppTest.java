package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import apistub.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the API stand-in, started once on the port that api.baseUrl names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static ApiServer server;
    static int users;

    static {
        try {
            server = ApiServer.start(URI.create(System.getProperty("api.baseUrl")).getPort());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until the condition holds, while loopj's answers arrive. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Calls the stand-in with the session the app holds. */
    static JSONObject api(String method, String path, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(RaindropApplication.BASE_URL + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        for (org.apache.http.cookie.Cookie k : ApiClient.myCookieStore.getCookies()) c.addRequestProperty("Cookie", k.getName() + "=" + k.getValue());
        if (kv.length > 0) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) form.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given type, and returns its intent. */
    static Intent waitForStart(final Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = nextStarted();
                if (i != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Signs a new user up through SignUpActivity; returns the email. */
    static String signUp(String name) throws Exception {
        String email = "user" + (++users) + "." + System.nanoTime() + "@example.com";
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.fullName)).setText(name);
        ((TextView) a.findViewById(R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.password)).setText("secret");
        a.submitForm();
        waitForStart(Home.class);
        return email;
    }

    /** A signed-up user's Home, past the first-run collections, with its drawer and its first (empty) list answer loaded. */
    static Home home() throws Exception {
        signUp("Ann Lee");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("openFirstCollections", false).commit();
        final Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A late list answer would land on the collection the test opens next.
                return ((TextView) home.findViewById(R.id.profile_name)).getText().length() > 0
                        && home.findViewById(R.id.noItems).getVisibility() == View.VISIBLE;
            }
        });
        return home;
    }
}
