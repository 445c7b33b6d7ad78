/*
 * Runs the app end to end in the Robolectric host and captures each screen it reaches. A local
 * game server is started and the app's gameServerUrl setting is pointed at it before any activity
 * starts. The launcher activity is then built, and the test follows each activity it starts, up to
 * eight screens. Each screen is saved as a PNG and its visible text is printed. The server is
 * stopped even if a screen fails.
 */
package tek.games.net.jigsawpuzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.core.SettingManager;
import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the game-server stand-in on the loopback and points the app's
 * gameServerUrl setting at it, builds the manifest's launcher activity in the Robolectric host,
 * runs the main looper, follows started activities, saves a PNG of each screen reached and prints
 * its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-hdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The output directory can be overridden with the screens.dir system property; otherwise
        // it is target/screens.
        File out = new File(System.getProperty("screens.dir", "target/screens"));
        out.mkdirs();
        GameServer server = GameServer.start(0);
        // The URL is written before the launcher is built so the first screen already reads it.
        SettingManager.getInstance(RuntimeEnvironment.getApplication()).putString("gameServerUrl", server.getUrl());
        try {
            launch(out);
        } finally {
            server.stop();
        }
    }

    private static void launch(File out) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The walk stops after eight screens, or when a screen starts nothing within its wait.
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            // Only the class name is taken from the intent; the activity class is loaded by
            // reflection and must extend `Activity`.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            intent = null;
            // Each screen waits up to 100 rounds. Each round advances the main looper 50 ms of
            // simulated time and sleeps 50 ms in real time, so background threads get roughly 5 s
            // of each.
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) Thread.sleep(50);
            }
            // An intent with no component cannot be built into an app activity, so it is logged
            // and the walk ends after saving this screen.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("[start] " + cls.getSimpleName() + " sent an intent outside the app: " + intent);
                intent = null;
            }
            View root = activity.getWindow().getDecorView();
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            // The decor view is measured and laid out explicitly to the display size from the
            // configured qualifiers so that drawing produces a full-size bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(out, screen + "-" + cls.getSimpleName() + ".png");
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("[start] screen " + screen + ": " + cls.getSimpleName() + " -> " + png.getAbsolutePath());
            printText(root);
        }
    }

    private static void printText(View view) {
        // Hidden views and their whole subtree are skipped, so only text that is actually visible
        // is printed. Text views with empty text print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[start]   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
