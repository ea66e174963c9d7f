/*
 * Shows the sign-in choices and opens the screen that matches the one the user picks. The social
 * handlers open WelcomeSocial with an int "socialIndex" extra: 0 from the button wired in
 * onCreate, and 1, 2 and 3 from the other handlers. The email handlers open the sign-in or sign-up
 * screens instead. Every handler starts its activity through the static activity field, which
 * onCreate sets and onDestroy clears.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import io.raindrop.raindropio.helpers.NuProgressDialog;

public class AuthActivity extends AppCompatActivity implements View.OnClickListener {
    View rootView;
    NuProgressDialog pd;
    /**
     * Static, so it refers to the most recently created instance until that one is destroyed. Every
     * handler below starts its activity from this reference.
     */
    public static Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity);
        // Set before any click can arrive, because every handler builds its intent from this field
        // rather than from this.
        this.activity = this;
        rootView = findViewById(android.R.id.content);

        Button signGoogle = (Button) findViewById(R.id.sign_in_button);
        signGoogle.setOnClickListener(this);
        // The label is the localized social sign-in text followed by " Google".
        signGoogle.setText(getBaseContext().getString(R.string.signInSocial)+ " Google");
        pd = new NuProgressDialog(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points here, so a newer instance that has already
        // replaced it keeps its reference.
        if (activity == this) activity = null;
    }

    public void signWithFacebook(View v) {
        Intent intent = new Intent(this.activity, WelcomeSocial.class);
        Bundle b = new Bundle();
        b.putInt("socialIndex", 1);
        intent.putExtras(b);
        this.activity.startActivity(intent);
    }

    public void signWithTwitter(View v) {
        Intent intent = new Intent(this.activity, WelcomeSocial.class);
        Bundle b = new Bundle();
        b.putInt("socialIndex", 2);
        intent.putExtras(b);
        this.activity.startActivity(intent);
    }

    public void signWithVK(View v) {
        Intent intent = new Intent(this.activity, WelcomeSocial.class);
        Bundle b = new Bundle();
        b.putInt("socialIndex", 3);
        intent.putExtras(b);
        this.activity.startActivity(intent);
    }

    public void signWithEmail(View v) {
        Intent intent = new Intent(this.activity, SignInActivity.class);
        this.activity.startActivity(intent);
    }

    public void signUpWithEmail(View v) {
        Intent intent = new Intent(this.activity, SignUpActivity.class);
        this.activity.startActivity(intent);
    }

    /**
     * Only the Google button is registered with this listener; clicks from any other id fall
     * through and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                Intent intent = new Intent(this.activity, WelcomeSocial.class);
                Bundle b = new Bundle();
                b.putInt("socialIndex", 0);
                intent.putExtras(b);
                this.activity.startActivity(intent);
                break;
        }
    }
}
