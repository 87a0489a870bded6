/*
 * Host stand-in for the start: the Android device is Robolectric here. It starts the stand-in
 * servers, runs SDLActivity through its real lifecycle, prints what the screen shows (the texts of
 * the activity's views and of any dialog, with its buttons), saves a PNG of the window under
 * target/ and then lets the main looper run on, so the app ends as it would on a device. Not a
 * test: it asserts nothing, and the test command does not run it. JUnit's runner only boots
 * Robolectric. Start it with: mvn -q test-compile exec:exec@start
 */
package standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetra.talesofpirates.SDLActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public final class GameLauncher {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Host.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            StandInServers servers = StandInServers.start();
            SDLActivity activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
            shadowOf(getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("== screen ==");
            printTexts(screen, "");
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog ==");
                printTexts(dialog.getWindow().getDecorView(), "");
            }
            System.out.println("activity finishing: " + activity.isFinishing());
            savePng(screen, dialog, new File("target/start-screen.png"));

            // Let the app run on for a while: the engine, the workers and a pending exit act now.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            servers.stop();
        }

        private static void printTexts(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                String kind = (v instanceof android.widget.Button) ? "button" : "text";
                System.out.println(indent + kind + ": " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), indent);
            }
        }

        private static void savePng(View screen, Dialog dialog, File out) throws Exception {
            int w = Math.max(1, screen.getWidth());
            int h = Math.max(1, screen.getHeight());
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawColor(Color.BLACK);
            screen.draw(c);
            if (dialog != null && dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                c.drawColor(0x99000000);
                c.save();
                c.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
                d.draw(c);
                c.restore();
            }
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("screenshot: " + out.getPath() + " (" + w + "x" + h + ")");
        }
    }
}
