package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * First screen for a signed-out user: opens the sign-in choices or the social sign-in dialog.
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * Static so the sign-in screens can close this one once the user is signed in.
     */
    public static Activity window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        window = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
    }

    public void openAuth(View v) {
        startActivity(new Intent(this, AuthActivity.class));
    }

    public void openSocial(View v) {
        Helpers.socialLoginDialog(this, R.string.signInSocial);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
