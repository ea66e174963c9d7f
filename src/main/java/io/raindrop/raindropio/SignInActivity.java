/*
 * Collects email and password, posts them to auth/login through ApiClient.create behind a progress
 * dialog, and on a true "result" hands off to the static signedIn, which WelcomeSocial also calls.
 * A false result or an unreadable reply goes to submitError, which shows a Snackbar. The form is
 * sent either by Enter on the password field or by the ok menu item. signedIn uses the static
 * AuthActivity.activity and WelcomeActivity.window references to close the screens behind it
 * before Home starts.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import io.raindrop.raindropio.helpers.NuProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Signs in with email and password, then opens Home and closes the welcome screens.
 */
public class SignInActivity extends AppCompatActivity {

    TextView email;
    TextView password;
    NuProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        email = (TextView) findViewById(R.id.email);
        password = (TextView) findViewById(R.id.password);
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter submits; without the ACTION_DOWN check the
                // matching key-up would send the form a second time.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitForm();
                    return true;
                }
                return false;
            }
        });
        email.requestFocus();

        // Created once and reused for every submit; submitForm shows it and both callbacks hide
        // it.
        pd = new NuProgressDialog(this);
    }

    public void submitForm() {
        RequestParams params = new RequestParams();
        params.put("email", email.getText().toString());
        params.put("password", password.getText().toString());

        pd.show();

        // Captured because inside the anonymous callback "this" is the callback, not the activity.
        final Activity signInActivity = this;
        ApiClient.create("auth/login", params, new ApiClient.callback() {
            @Override
            public void onSuccess(int s, Header[] h, JSONObject json) {
                pd.hide();
                try {
                    // getBoolean throws JSONException when "result" is missing or can't be read as
                    // a boolean, and the catch turns that into the generic message.
                    if (json.getBoolean("result")) {
                        signedIn(signInActivity);
                    } else {
                        // optString gives an empty string when "error" is absent, so submitError
                        // falls back to the generic message.
                        submitError(json.optString("error"));
                    }
                } catch (JSONException e) {
                    submitError("");
                }
            }

            @Override
            public void onFailure() {
                pd.hide();
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Ends a sign-in as SignUpActivity does: "logged" set, the welcome screens closed, Home opened.
     */
    static void signedIn(Activity activity) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        ed.putBoolean("logged", true);
        // commit writes synchronously, so the "logged" flag is stored before Home opens.
        ed.commit();

        // Each static is checked because the sign-in may not have gone through that screen.
        if (AuthActivity.activity != null) AuthActivity.activity.finish();
        if (WelcomeActivity.window != null) WelcomeActivity.window.finish();

        activity.startActivity(new Intent(activity, Home.class));
        activity.finish();
    }

    /**
     * Shows the message of a server error code "1" to "7", or the generic one, as SignUpActivity
     * does.
     */
    public void submitError(String error) {
        int[] messages = {R.string.server1, R.string.server2, R.string.server3, R.string.server4, R.string.server5, R.string.server6, R.string.server7};
        int messageId = R.string.server;
        // matches tests the whole string, so only a single digit 1 to 7 indexes the table: "3"
        // gives messages[2], server3; "", "0", "8" or "12" keep R.string.server.
        if (error.matches("[1-7]")) {
            messageId = messages[Integer.parseInt(error) - 1];
        }
        Snackbar.make(findViewById(android.R.id.content), messageId, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sign, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ok:
                submitForm();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including unknown ones, so no item reaches the superclass
        // handling.
        return true;
    }
}
