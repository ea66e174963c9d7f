/*
 * Robolectric tests of where the start screen leads: with no session it starts the welcome screen.
 * After signUp it starts Home, which shows the user's name and then starts the first-collections
 * screen.
 */
package io.raindrop.raindropio;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {
    @Test
    public void startWithoutSignInOpensWelcome() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signUpEndsInHomeWithTheUsersNameThenFirstCollections() throws Exception {
        signUp("Ann Lee");
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
        final Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) home.findViewById(R.id.profile_name)).getText().toString().equals("Ann Lee");
            }
        });
        waitForStart(FirstCollectionsActivity.class);
        // Leaving FirstCollectionsActivity with back must store openFirstCollections as false; the
        // default of true makes a missing value fail.
        Robolectric.buildActivity(FirstCollectionsActivity.class).setup().get().onBackPressed();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("openFirstCollections", true));
    }
}
