/*
 * Exercises the account flows under Robolectric against the test API server that AppTest starts:
 * welcome and sign-in screens, social sign-in, first-run collections, the profile menu and logout,
 * the how-to pager, help links and the rating prompt. It also runs pure checks on the Helpers URL,
 * plural and colour functions. Small helpers find views by their string-resource text, click them
 * and pop the next started intent from the shadow application, so most tests drive the UI and then
 * assert which activity came next. Waits idle the main looper because server answers arrive
 * asynchronously. Shared preferences, ApiClient.myCookieStore and the started-activity queue are
 * static state shared by all tests.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import io.raindrop.raindropio.helpers.EncodingUtil;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    /**
     * Expected and hand-built URLs use the app's own base URL, so they reach the same server the
     * app calls.
     */
    static final String BASE = RaindropApplication.BASE_URL;

    /**
     * The same default preference store the app reads "logged" and "openFirstCollections" from.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The view showing the given string resource's text (buttons, rows, Snackbar text). */
    static View text(Activity a, int res) {
        // Searching from the decor view also covers views added on top of the content, such as a
        // Snackbar. It returns null when nothing matches, which the waitFor conditions rely on.
        return find(a.getWindow().getDecorView(), a.getString(res));
    }

    /**
     * Depth-first, pre-order search for the first TextView whose text equals s exactly; buttons
     * are TextViews, so they match too.
     */
    static View find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Throws a NullPointerException when no view shows the text. It returns the oldest intent
     * still queued, or null when nothing was started, so an earlier unconsumed intent would be
     * returned instead.
     */
    static Intent click(Activity a, int res) {
        text(a, res).performClick();
        return nextStarted();
    }

    static void idle(int ms) {
        // Advances the main looper's clock by ms, running every task posted to be due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls until the profile name view shows name, which means the user answer has been bound
     * into Home.
     */
    static void waitProfile(final Home h, final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) h.findViewById(R.id.profile_name)).getText().toString().equals(name);
            }
        });
    }

    /** Clicks the row tagged `tag` of the newest DialogPlus sheet on the activity. */
    static void clickSheetRow(Activity a, String tag) {
        // The last child of the content frame is taken as the newest sheet.
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        ListView l = (ListView) content.getChildAt(content.getChildCount() - 1).findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        for (int p = 0; p < l.getCount(); p++) {
            // Each row view is built fresh from the adapter just to read its tag. Every row with a
            // matching tag is clicked, not only the first.
            View v = l.getAdapter().getView(p, null, l);
            if (tag.equals(v.getTag())) l.performItemClick(v, p, p);
        }
    }

    @Test
    public void welcomeOpensSignInChoicesAndSocialDialog() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Start leads to AuthActivity. The social choice then opens a four-item dialog, and
        // picking position 3 passes socialIndex 3. The -1 default makes a missing extra fail.
        assertEquals(AuthActivity.class.getName(), click(w, R.string.welcomeStart).getComponent().getClassName());
        text(w, R.string.welcomeSocial).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, d.getListView().getAdapter().getCount());
        shadowOf(d).clickOnItem(3);
        Intent i = nextStarted();
        assertEquals(WelcomeSocial.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("socialIndex", -1));
    }

    @Test
    public void signInWithEmailOpensHomeAndClosesWelcomeScreens() throws Exception {
        String email = signUp("Bo Sign");
        // The account is created first, then preferences and cookies are cleared so the sign-in
        // starts logged out.
        prefs().edit().clear().commit();
        ApiClient.myCookieStore.clear();
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, click(w, R.string.welcomeStart)).setup().get();
        final SignInActivity s = Robolectric.buildActivity(SignInActivity.class, click(auth, R.string.signIn)).setup().get();
        s.email.setText(email);
        // A wrong password must show the server7 message and start nothing. Only the right
        // password leads to Home.
        s.password.setText("wrong");
        shadowOf(s).clickMenuItem(R.id.ok);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(s, R.string.server7) != null;
            }
        });
        assertNull(nextStarted());
        s.password.setText("secret");
        shadowOf(s).clickMenuItem(R.id.ok);
        waitForStart(Home.class);
        assertTrue(prefs().getBoolean("logged", false));
        // A successful sign-in finishes the whole chain of welcome, auth and sign-in screens.
        assertTrue(w.isFinishing() && auth.isFinishing() && s.isFinishing());
        waitProfile(Robolectric.buildActivity(Home.class).setup().get(), "Bo Sign");
    }

    @Test
    public void socialSignInEndsSignedInAsTheProvidersUser() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        int[] buttons = {R.string.signFacebook, R.string.signTwitter, R.string.signVK};
        // The three buttons map to socialIndex 1, 2 and 3 in order: b=0 expects 1, and b=2 expects
        // 3.
        for (int b = 0; b < 3; b++) assertEquals(b + 1, click(auth, buttons[b]).getIntExtra("socialIndex", -1));
        auth.findViewById(R.id.sign_in_button).performClick();
        WelcomeSocial ws = Robolectric.buildActivity(WelcomeSocial.class, nextStarted()).setup().get();
        WebView web = (WebView) ((ViewGroup) ws.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(BASE + "/auth/google", url);
        // What the WebView does: load the page, keep its cookie, follow the redirect, report each page.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the test can read the first answer's Set-Cookie and
        // Location headers and replay by hand what the WebView would do.
        c.setInstanceFollowRedirects(false);
        // The session cookie goes into the WebView cookie store under the base URL before any page
        // is reported.
        CookieManager.getInstance().setCookie(BASE, c.getHeaderField("Set-Cookie"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, url);
        // Reporting the first page alone starts nothing; only the redirect target reported next
        // leads to Home.
        assertNull(nextStarted());
        client.onPageFinished(web, c.getHeaderField("Location"));
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs().getBoolean("logged", false) && auth.isFinishing() && ws.isFinishing());
        waitProfile(Robolectric.buildActivity(Home.class).setup().get(), "Google");
    }

    @Test
    public void firstCollectionsDoneCreatesCheckedOnesAndSkipOpensHome() throws Exception {
        signUp("Cy First");
        FirstCollectionsActivity f = Robolectric.buildActivity(FirstCollectionsActivity.class).setup().get();
        GridView g = (GridView) f.findViewById(R.id.gridView);
        // Tiles 0 and 1 get checked. After 100 ms of looper time the first tile must keep its
        // height and the skip button must be hidden.
        int tile = g.getChildAt(0).getHeight();
        g.performItemClick(g.getChildAt(0), 0, 0);
        g.performItemClick(g.getChildAt(1), 1, 1);
        idle(100);
        assertEquals(tile, g.getChildAt(0).getHeight()); // the check shows over the picture
        assertEquals(View.GONE, f.findViewById(R.id.skip).getVisibility());
        f.findViewById(R.id.done).performClick();
        waitForStart(Home.class);
        assertFalse(prefs().getBoolean("openFirstCollections", true));
        Robolectric.buildActivity(Home.class).setup();
        // Home keeps the drawer fragment in a static field, so this reads the adapter of the Home
        // just set up.
        final CollectionsAdapter drawer = Home.mNavigationDrawerFragment.collectionsAdapter;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return drawer.getGroupCount() > 0;
            }
        });
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getChildrenCount(0); i++) titles.add(((Collection) drawer.getChild(0, i)).getTitle());
        // The first group's children must be exactly the titles of the two checked tiles, in tile
        // order.
        assertEquals(Arrays.asList(f.getString(R.string.i_design), f.getString(R.string.i_diy)), titles);

        // A fresh screen with nothing checked still offers skip, which opens Home and finishes the
        // screen.
        FirstCollectionsActivity skip = Robolectric.buildActivity(FirstCollectionsActivity.class).setup().get();
        skip.findViewById(R.id.skip).performClick();
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(skip.isFinishing());
    }

    @Test
    public void profileMenuLinksToProfileAndLogsOut() throws Exception {
        Home h = home();
        ((View) h.findViewById(R.id.profile_name).getParent()).performClick();
        clickSheetRow(h, "edit");
        Intent edit = nextStarted();
        assertEquals(Intent.ACTION_VIEW, edit.getAction());
        assertTrue(edit.getDataString().endsWith("/profile"));
        String sid = null;
        // The session id is read before logout, because logout empties the cookie store, as
        // asserted at the end. With no sid cookie the request sends "sid=null".
        for (Cookie c : ApiClient.myCookieStore.getCookies()) if (c.getName().equals("sid")) sid = c.getValue();
        final String session = sid;
        ((View) h.findViewById(R.id.profile_name).getParent()).performClick();
        clickSheetRow(h, "logout");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                URL u = new URL(BASE + "/api/user");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestProperty("Cookie", "sid=" + session);
                // Logout counts as done only once the server reports the old session as signed out
                // with "result":false.
                return new Scanner(c.getInputStream()).useDelimiter("\\A").next().contains("\"result\":false");
            }
        });
        // The welcome start is checked only after half a second more of looper time has passed.
        idle(500);
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(h.isFinishing());
        assertFalse(prefs().contains("logged"));
        assertTrue(ApiClient.myCookieStore.getCookies().isEmpty());
    }

    @Test
    public void howToSaveAnimatesEachOfItsThreePages() {
        // Closed before its first page is animated: the late animation finds no page and does nothing.
        Robolectric.buildActivity(HowSaveActivity.class).setup().pause().stop().destroy();
        // One second of looper time lets any animation posted by the destroyed activity run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        HowSaveActivity a = Robolectric.buildActivity(HowSaveActivity.class).setup().get();
        assertEquals(3, a.pagerAdapter.getCount());
        // Row p holds the two picture ids of page p.
        int[][] pages = {{R.id.how_tea, R.id.how_headphones}, {R.id.how_keyboard, R.id.how_pencil}, {R.id.how_brilliant, R.id.how_plane}};
        // The built pages show no picture before their own animation binds it.
        assertEquals(View.GONE, a.pager.findViewById(pages[0][0]).getVisibility());
        assertEquals(View.GONE, a.pager.findViewById(pages[1][0]).getVisibility());
        for (int p = 0; p < 3; p++) {
            a.pager.setCurrentItem(p);
            // Step the looper until the page's animations are bound (Robolectric then runs them to their end at once).
            for (int t = 0; t < 100 && a.pager.findViewById(pages[p][0]).getAnimation() == null; t++) shadowOf(Looper.getMainLooper()).runOneTask();
            View first = a.pager.findViewById(pages[p][0]);
            assertEquals(View.VISIBLE, first.getVisibility());
            // The same two animation objects are bound on every page.
            assertSame(a.teaAnim, first.getAnimation());
            assertSame(a.headphonesAnim, a.pager.findViewById(pages[p][1]).getAnimation());
            // Moving on hides the first picture of the previous page again.
            if (p > 0) assertEquals(View.GONE, a.pager.findViewById(pages[p - 1][0]).getVisibility());
        }
    }

    @Test
    public void helpShowsVersionAndOpensAboutMailShareAndPro() throws Exception {
        Home h = home();
        // The PRO entry is visible and opens the /static/pro page; the help entry opens
        // HelpActivity, which shows version "1.0".
        assertEquals(View.VISIBLE, text(h, R.string.goToPRO).getVisibility());
        assertTrue(click(h, R.string.goToPRO).getDataString().endsWith("/static/pro"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, click(h, R.string.help)).setup().get();
        assertEquals("1.0", ((TextView) help.findViewById(R.id.version)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, click(help, R.string.about).getAction());
        // The mail and share entries start an intent that wraps the real one in EXTRA_INTENT, as a
        // chooser does.
        Intent mail = click(help, R.string.haveIdeas).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        Intent share = click(help, R.string.shareApp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appStartSetsUpImagesAndFontsAndHomePromptsRatingAfterFiveLaunches() throws Exception {
        signUp("Di Rate");
        // The first-run collections flag is turned off here, but other tests set it off too.
        prefs().edit().putBoolean("openFirstCollections", false).commit();
        ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
        waitProfile(c.get(), "Di Rate");
        assertTrue(ImageLoader.getInstance().isInited());
        // assertSame relies on TypefaceUtils.load returning the same Typeface object for the same
        // asset path.
        assertSame(TypefaceUtils.load(c.get().getAssets(), "fonts/ProximaNova-Reg.otf"),
                ((TextView) c.get().findViewById(R.id.profile_name)).getTypeface());
        // setup counts as the first launch and each pause/stop/start/resume cycle as another. No
        // dialog may exist before each cycle, and after the fourth cycle (launch five) it must be
        // showing.
        for (int i = 0; i < 4; i++) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            c.pause().stop().start().resume();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void signUpShowsTheServersErrorAsItsMessage() throws Exception {
        String taken = signUp("Ed Taken");
        // An email already taken must show server1, and a malformed email server2.
        String[] emails = {taken, "not-an-email"};
        final int[] messages = {R.string.server1, R.string.server2};
        for (int i = 0; i < 2; i++) {
            final SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
            a.fullName.setText("Ed");
            a.email.setText(emails[i]);
            a.password.setText("secret");
            a.submitForm();
            final int message = messages[i];
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text(a, message) != null;
                }
            });
        }
    }

    @Test
    public void urlRules() {
        assertEquals("https://a.com/x?q=1", Helpers.isURL("see https://a.com/x?q=1. ok"));
        assertEquals("http://example.com/p", Helpers.isURL("  example.com/p "));
        assertEquals("", Helpers.isURL("two words"));
        assertEquals("", Helpers.isURL(null));
        // getHost drops the scheme, port and path. getBaseDomain keeps the last two labels
        // (a.b.example.com gives example.com), and a one-label host stays as is.
        assertEquals("www.example.com", Helpers.getHost("https://www.example.com:8080/a"));
        assertEquals("example.com", Helpers.getHost("example.com/a/b"));
        assertEquals("", Helpers.getHost(""));
        assertEquals("example.com", Helpers.getBaseDomain("http://a.b.example.com/x"));
        assertEquals("localhost", Helpers.getBaseDomain("http://localhost:8080"));
        // The expected string shows that !'()~*-_. and letters stay as they are. Space, +, &, =
        // and / are escaped, and é and the emoji become their percent-encoded UTF-8 bytes.
        assertEquals("a%20b%2Bc%26d%3D%2F%C3%A9%F0%9F%98%80!'()~*-_.", EncodingUtil.encodeURIComponent("a b+c&d=/é😀!'()~*-_."));
    }

    @Test
    public void pluralFormsFollowTheLastDigitsRule() {
        // Form 1 for a last digit of 1 (1, 21), form 2 for 2 to 4 (3), and form 5 otherwise. That
        // includes 0, 25 and the teens: 12 and 112 end in 12, so they take 5.
        int[] n = {1, 3, 0, 25, 12, 112, 21};
        int[] form = {1, 2, 5, 5, 5, 5, 1};
        for (int i = 0; i < n.length; i++) assertEquals("n=" + n[i], form[i], Helpers.sclon(n[i]));
    }

    @Test
    public void onlyDarkColorDarkensLightColorsKeepingAlpha() {
        // The expected values: mid-grey 0x96 stays unchanged, light grey 0xC8 (200) becomes 0x64
        // (100) with alpha 0x80 kept, and white becomes black. darkenColor with 0.5 halves each
        // channel: 0x10 to 0x08, 0x20 to 0x10, 0x30 to 0x18.
        assertEquals(0xFF969696, Helpers.onlyDarkColor(0xFF969696));
        assertEquals(0x80646464, Helpers.onlyDarkColor(0x80C8C8C8));
        assertEquals(Color.BLACK, Helpers.onlyDarkColor(Color.WHITE));
        assertEquals(0xFF081018, Helpers.darkenColor(0xFF102030, 0.5f));
    }
}
