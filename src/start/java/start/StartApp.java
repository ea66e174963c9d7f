/*
 * Runs the app end to end on the JVM: main starts ApiServer, passes its base URL in the
 * api.baseUrl system property, runs the single Robolectric test through JUnitCore, stops the
 * server and exits with 0 or 1. The test launches StartActivity with a launcher intent, then
 * follows the chain of started activities, building, idling and capturing each one in turn.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apistub.ApiServer;
import io.raindrop.raindropio.StartActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here: the API stand-in on 127.0.0.1, then StartActivity under Robolectric as the launcher would,
 * following each activity the app starts; prints their names and saves each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) throws Exception {
        ApiServer server = ApiServer.start(0);
        // Set before JUnitCore runs the test, so the property is present when the app starts.
        System.setProperty("api.baseUrl", server.baseUrl());
        boolean ok = new JUnitCore().run(StartApp.class).wasSuccessful();
        server.stop();
        // Exit status 1 reports a failed run to whatever launched main.
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        File screens = new File("target/screens");
        screens.mkdirs();
        // Capped at 20 hops so screens that keep starting others can't loop forever; a null intent
        // means the last activity started nothing.
        for (int i = 0; intent != null && i < 20; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, resume and visible, so the window is laid out before
            // capture.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println(type.getSimpleName());
            // Thirty rounds of idling the main looper with 100 ms sleeps, about 3 s, give work
            // posted from other threads, such as HTTP callbacks, time to run on the main thread.
            for (int t = 0; t < 30; t++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            // Finished activities and zero-width windows are skipped; file names start with the
            // hop index, e.g. 0-StartActivity.png.
            if (!activity.isFinishing() && root.getWidth() > 0) {
                Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(screen));
                try (FileOutputStream out = new FileOutputStream(new File(screens, i + "-" + type.getSimpleName() + ".png"))) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // Takes the next intent the app started, or null, which ends the loop.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }
}
