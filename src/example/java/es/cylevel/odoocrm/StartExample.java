/*
 * Runs the launcher screen headless under Robolectric against a local OdooStandin server and saves
 * what it draws as a PNG. The server starts first, then the activity runs its full lifecycle, the
 * main looper is drained, and the window is drawn into a bitmap and written out before the server
 * is stopped.
 */
package es.cylevel.odoocrm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import es.cylevel.odoocrm.login.LoginActivity;
import odoostandin.OdooStandin;

/**
 * Starts the app as its host would: the Odoo server stand-in, then the launcher activity under
 * Robolectric, whose screen is saved to target/start-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        // The data file path is resolved against the working directory, and port 0 is passed in,
        // so the port in use is read back with getPort rather than assumed.
        OdooStandin server = OdooStandin.start(0, Paths.get("stubs/odoo/odoo-data.json"));
        System.out.println("Odoo stand-in at http://127.0.0.1:" + server.getPort());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Draining the main looper runs work that was posted during setup, such as layout, so the
        // decor view has its final size before it is measured.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target", "start-login.png");
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen of " + activity.getLocalClassName() + " saved to " + out.getAbsolutePath());
        server.stop();
    }
}
