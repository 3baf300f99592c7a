/*
 * Helpers that a test calls in a fixed order. startToolbox comes first, because it starts
 * SignInServer and writes its URL into the application metadata before MainActivity is built.
 * Screens the app starts are taken one at a time from the application shadow's started-activity
 * queue and built by next with the same intent. Every tap, click and start ends with idle, so
 * posted main-looper work has run before the next check. await keeps idling for answers that
 * arrive off the main thread. registerAndLogin chains openLogin, register, returnResult and the
 * login tap.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.activity.LoginActivity;
import com.obnotix.gpscsy.activity.MainActivity;
import com.obnotix.gpscsy.activity.RegisterActivity;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import signin.SignInServer;

/**
 * Drives the toolbox as a user does in tests: starts it beside the sign-in stand-in, follows the screens it
 * opens, types, taps, and waits for the server's answers.
 */
public class AccountDriver {

    /**
     * Starts the sign-in stand-in on a free port, points SERVER_URL at it and starts the toolbox.
     */
    public static MainActivity startToolbox() throws Exception {
        // Port 0 lets SignInServer take a free port, and the URL is built from the port it
        // returns.
        setMetadata("SERVER_URL", "http://127.0.0.1:" + SignInServer.start(0) + "/");
        ShadowBuild.setManufacturer("Google");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void setMetadata(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes into the package info Robolectric serves, so a later metadata read gets the new
        // value. This relies on metaData already being non-null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, as a server's answer arrives off it.
     */
    public static void await(BooleanSupplier condition) {
        // Ten-second deadline. Each round runs posted tasks, then parks 5 ms (5,000,000 ns) so
        // other threads can post. The condition is checked once more at the end, and the test
        // fails if it still does not hold.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            LockSupport.parkNanos(5_000_000);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static Intent nextIntent() {
        // Removes and returns the oldest started intent, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts the screen that the app asked for last, as Android would.
     */
    public static <A extends Activity> A next(Class<A> cls) {
        Intent intent = nextIntent();
        // Fails when the app started another screen. With no started intent, this line throws
        // instead.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        A activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches depth-first in child order, and the first match wins. Text is compared character by
     * character, and null means no view shows that text.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fills the login or register form; the repeat field is filled where the form has one.
     */
    public static void fill(Activity activity, String userName, String password, boolean agree) {
        type(activity, R.id.etUserName, userName);
        type(activity, R.id.etPassword, password);
        // Only the register form has etPasswordAgain. On login, findViewById gives null and the
        // field is skipped.
        if (activity.findViewById(R.id.etPasswordAgain) != null) {
            type(activity, R.id.etPasswordAgain, password);
        }
        ((CheckBox) activity.findViewById(R.id.cbProtocol)).setChecked(agree);
    }

    public static LoginActivity openLogin(MainActivity main) {
        tap(main, R.id.menu4);
        tap(main, R.id.tvUserName);
        return next(LoginActivity.class);
    }

    /**
     * From login: opens register, fills it in with the box ticked and taps register.
     */
    public static RegisterActivity register(LoginActivity login, String userName, String password) {
        tap(login, R.id.tvRegister);
        RegisterActivity register = next(RegisterActivity.class);
        fill(register, userName, password, true);
        tap(register, R.id.btnRegister);
        return register;
    }

    public static void returnResult(LoginActivity login, RegisterActivity register) {
        await(register::isFinishing);
        // The two screens were built separately, so register's result code and intent are handed
        // to login by hand, under an intent naming RegisterActivity.
        shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
    }

    /**
     * From the settings tab: opens login, registers "tester" there and logs in with the returned fields.
     */
    public static void registerAndLogin(MainActivity main) {
        LoginActivity login = openLogin(main);
        returnResult(login, register(login, "tester", "abc123"));
        ((CheckBox) login.findViewById(R.id.cbProtocol)).setChecked(true);
        // The box was ticked just above. The user name and password are those filled in from
        // register's result.
        tap(login, R.id.btnLogin);
        await(login::isFinishing);
    }
}
