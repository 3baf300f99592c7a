/*
 * Runs as a hand-started test. It loads the class named by -Dstart and builds an explicit intent
 * for it; for the app's own classes, it also starts SignInServer on the port of the manifest's
 * SERVER_URL. A service then gets create and one start command, after which its location and
 * sensor listener counts are printed. An activity is driven up to visible and drawn at its decor
 * size into a PNG. The texts of its shown views and of every showing dialog are then printed. The
 * @After stops the server whichever branch ran.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import signin.SignInServer;

/**
 * The start: does the host's part for one component, given as -Dstart=class (and -Daction=... for a service).
 * An activity starts through an intent up to resumed; its screen goes to target/screens/NAME.png and its texts
 * are printed. A service gets startService's intent with the action, and what it registered is printed.
 * Not part of the normal test run: mvn test -Dtest=Start -Dstart=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowLegacyGpsStatus.class)
public class Start {
    @After
    public void stopStandIns() {
        SignInServer.stop();
    }

    @Test
    public void start() throws Exception {
        // Without -Dstart the property is null and Class.forName fails, so this test only does
        // anything when run with it.
        Class<?> cls = Class.forName(System.getProperty("start"));
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setComponent(new ComponentName(app, cls));
        // AccountDriver picks a free port and rewrites the metadata; this instead uses the port
        // already in SERVER_URL. A URL without an explicit port gives -1.
        if (cls.getName().startsWith("com.obnotix.gpscsy.")) {
            // The toolbox's sign-in stand-in runs beside it, at the port of the manifest's SERVER_URL.
            SignInServer.start(Uri.parse(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("SERVER_URL")).getPort());
        }
        if (Service.class.isAssignableFrom(cls)) {
            intent.setAction(System.getProperty("action"));
            Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            // Work posted during onStartCommand runs before the listeners are counted.
            shadowOf(Looper.getMainLooper()).idle();
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            System.out.println(cls.getSimpleName() + " started with " + intent.getAction());
            System.out.println("GPS listeners: " + shadowOf(lm).getRequestLocationUpdateListeners().size());
            System.out.println("sensor listeners: " + shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
            return;
        }
        // visible() attaches the window so the decor view is measured and laid out before its size
        // is read below.
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        File png = new File("target/screens/" + cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // createBitmap rejects a zero width or height, so each is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        printTexts(root);
        // getShownDialogs also keeps dialogs that were dismissed, so only those still showing are
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
