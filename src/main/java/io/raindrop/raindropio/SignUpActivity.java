/*
 * Registers an account from the name, email and password fields, then logs in with the same
 * parameters. submitForm posts to "user"; only a true result leads to a post of the same
 * RequestParams to "auth/login". Only a true login result saves the login flags, closes the auth
 * and welcome screens, and opens Home. submitError turns server codes "1" to "7" into specific
 * messages and anything else into a generic one. The progress dialog is created once in onCreate
 * and is hidden on each response and failure path of both requests.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.loopj.android.http.RequestParams;

import io.raindrop.raindropio.helpers.NuProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpActivity extends AppCompatActivity {

    TextView fullName;
    TextView email;
    TextView password;
    NuProgressDialog pd;
    /**
     * Static, so it holds the most recently created instance; submitError uses it as the Snackbar
     * anchor.
     */
    static Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RaindropApplication.getTracker();

        activity = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        // Relies on getSupportActionBar() being non-null, whether from the toolbar above or from
        // the theme.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        fullName = (TextView) findViewById(R.id.fullName);
        email = (TextView) findViewById(R.id.email);

        password = (TextView) findViewById(R.id.password);
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Submits on ACTION_DOWN only, so one Enter press sends one request instead of one
                // for the down event and one for the up event.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitForm();
                    return true;
                }
                return false;
            }
        });

        // Auto-focus
        fullName.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it open.
        imm.showSoftInput(fullName, InputMethodManager.SHOW_IMPLICIT);

        pd = new NuProgressDialog(this);
    }

    // Submit form
    public void submitForm() {
        String fullNameVal = fullName.getText().toString();
        String emailVal = email.getText().toString();
        String passwordVal = password.getText().toString();

        // Final so the nested login request can send these same fields, fullName included, once
        // registration succeeds.
        final RequestParams params = new RequestParams();
        params.put("fullName", fullNameVal);
        params.put("email", emailVal);
        params.put("password", passwordVal);

        pd.show();

        final Activity signUpActivity = this;
        ApiClient.create("user", params, new ApiClient.callback() {
            @Override
            public void onSuccess(int s, Header[] h, JSONObject regJson) {
                try {
                    // Only a true result goes on to login; false falls to the branch that reports
                    // the server's error code.
                    if (regJson.getBoolean("result")) {

                        ApiClient.create("auth/login", params, new ApiClient.callback() {
                            @Override
                            public void onSuccess(int s, Header[] h, JSONObject json) {
                                pd.hide();
                                try {
                                    if (json.getBoolean("result")) {

                                        // The "logged" flag is what StartActivity checks at launch
                                        // to skip the welcome screen; "openFirstCollections" is
                                        // stored alongside it.
                                        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(signUpActivity);
                                        SharedPreferences.Editor ed = sPref.edit();
                                        ed.putBoolean("logged", true);
                                        ed.putBoolean("openFirstCollections", true);
                                        // commit() writes synchronously, so both flags are saved
                                        // before Home starts.
                                        ed.commit();

                                        try {
                                            // Closes the screens that led here through their
                                            // static references; any exception, such as from an
                                            // unset reference, is ignored so navigation to Home
                                            // still happens.
                                            AuthActivity.activity.finish();
                                            WelcomeActivity.window.finish();
                                        } catch (Exception e) {
                                        }

                                        Intent intent = new Intent(signUpActivity, Home.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // "" matches no code, so a false or malformed login result
                                        // shows the generic server message.
                                        submitError("");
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

                    } else {
                        pd.hide();
                        // getString throws if "error" is absent; the catch then shows the generic
                        // message.
                        submitError(regJson.getString("error"));
                    }
                } catch (JSONException e) {
                    pd.hide();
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

    public void submitError(String error) {
        int messageId = R.string.server;
        // Codes are compared as strings: "3" gives R.string.server3, while "", "0" or "8" keep
        // R.string.server.
        if (error.equals("1")) {
            messageId = R.string.server1;
        } else if (error.equals("2")) {
            messageId = R.string.server2;
        } else if (error.equals("3")) {
            messageId = R.string.server3;
        } else if (error.equals("4")) {
            messageId = R.string.server4;
        } else if (error.equals("5")) {
            messageId = R.string.server5;
        } else if (error.equals("6")) {
            messageId = R.string.server6;
        } else if (error.equals("7")) {
            messageId = R.string.server7;
        }

        Snackbar.make(activity.findViewById(android.R.id.content), messageId, Snackbar.LENGTH_SHORT).show();
    }

    // Analytics start
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    // Analytics stop
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context for the Calligraphy font library before any resources are loaded.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu's ok item is another way to submit, besides Enter in the password field.
        inflater.inflate(R.menu.sign, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.ok:
                submitForm();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, including ones the switch does not handle.
        return true;
    }
}
