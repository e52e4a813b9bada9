/*
 * The host part of the start command (mvn -Pstart test): Robolectric stands in for the phone. It
 * starts the stand-in tracking server on loopback, points the app at it, gives the phone a
 * location, launches BootActivity and follows each activity the app starts, printing each screen's
 * class and its toasts (with -Daccount and -Dpassword it types them on the login screen, with -Dmap
 * it sets the map provider) and writing a picture of each screen to target/screens/. Not a test of the
 * project.
 */
package com.calsalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.activity.BootActivity;
import com.calsalin.app.car.activity.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final int MAX_SCREENS = 12;
    private static final long QUIET_MS = 8000;

    /** The stand-in server on loopback, the app pointed at it (osmdroid's tiles too, which it has none of). */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("map") != null) { // the map provider as chosen in the settings, 1 to 5
            CarOnlineApp.getInstance().setMapType(Integer.parseInt(System.getProperty("map")));
        }
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5431);
        here.setLongitude(113.9440);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(here);

        File dir = new File("target/screens");
        dir.mkdirs();
        Activity current = Robolectric.buildActivity(BootActivity.class).setup().get();
        int toasts = 0;
        for (int screen = 1; current != null && screen <= MAX_SCREENS; screen++) {
            System.out.println("screen " + screen + ": " + current.getClass().getName());
            if (current instanceof LoginActivity && System.getProperty("account") != null) {
                stub.runUntil(() -> false, 500); // as a user, who types once the screen is up
                System.out.println("  logs in as " + System.getProperty("account"));
                StubServerRule.logIn(current, System.getProperty("account"), System.getProperty("password", ""));
            }
            Intent next = null;
            for (long waited = 0; next == null && waited < QUIET_MS; waited += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                toasts = printToasts(toasts);
                next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    System.out.println("  opens outside the app: " + next);
                    next = null;
                }
            }
            picture(current, new File(dir, String.format("%02d-%s.png", screen, current.getClass().getSimpleName())));
            current = next == null ? null : start(next);
        }
    }

    private static int printToasts(int seen) {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = seen; i < shown.size(); i++) {
            // Toast has no getter for its text; its shadow keeps it
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(i)), "text"));
        }
        return shown.size();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
