/*
 * Routes each launch by the "logged" flag in default shared preferences: Home when it is true,
 * WelcomeActivity otherwise, then finishes so this screen leaves no back-stack entry.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class StartActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (sPref.getBoolean("logged", false)) {
            startActivity(new Intent(this, Home.class));
        } else {
            startActivity(new Intent(this, WelcomeActivity.class));
        }

        finish();
    }
}
