package ralnonex.mon_e_badge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.BadgeServer;

/**
 * The phone and the badge server as the start and the tests use them: the stand-in from stubs/ on
 * this machine, a device id, the Bluetooth radio on, and the Bluetooth permissions that the user
 * grants.
 */
public class Phone {
    public static final String DEVICE_ID = "8f3a2b1c9d4e5f60";
    private static BadgeServer server;

    public static Application setUp() {
        if (server == null) {
            try {
                server = new BadgeServer(Paths.get("stubs/badges.txt"), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("capsule.server", "http://localhost:" + server.port() + "/Api/");
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return app;
    }

    /** Runs the main thread, as Android does, until done holds; the server answers meanwhile. */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity that the app started last, as Android would. */
    public static Activity next(Application app) {
        Intent[] intent = new Intent[1];
        runUntil(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts that a view shows, one a line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
