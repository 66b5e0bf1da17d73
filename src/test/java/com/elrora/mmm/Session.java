package com.elrora.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.mmm.action.ConfigurationWizardPage;
import com.elrora.mmm.action.LoginPage;
import com.elrora.mmm.action.TopLevelPage;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A new user's way into the app: sign up on the login page against the sync server, then the main page. */
public final class Session {

    public static final String PASSWORD = "secret7";

    private Session() {
    }

    /** Signs up with a new e-mail through the login page; the app logs in and opens the configuration wizard. */
    public static String signUp() {
        String email = "user" + System.nanoTime() + "@example.com";
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        idle();
        click(page, R.id.fragment_login_startup_create_account);
        ((TextView) page.findViewById(R.id.fragment_login_page_login_username_text)).setText(email);
        ((TextView) page.findViewById(R.id.fragment_login_page_signup_credentials_repeat_username_text)).setText(email);
        ((TextView) page.findViewById(R.id.fragment_login_page_login_password_text)).setText(PASSWORD);
        ((TextView) page.findViewById(R.id.fragment_login_page_signup_credentials_repeat_password_text)).setText(PASSWORD);
        click(page, R.id.signup_header_right_button);
        click(page, R.id.signup_header_right_button);
        assertEquals(ConfigurationWizardPage.class.getName(), nextActivity().getComponent().getClassName());
        return email;
    }

    /** A new user, logged in, on the main page for today. */
    public static TopLevelPage topLevelPage() {
        signUp();
        return open(TopLevelPage.class, new Intent().putExtra(TopLevelPage.CURRENT_DATE_KEY, Calendar.getInstance()));
    }

    /** Opens a page with the intent the app would start it with. */
    public static <T extends Activity> T open(Class<T> page, Intent intent) {
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity the app started last; waits for background work to start it. */
    public static Intent nextActivity() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** Taps the main drawer's row of the page with that id. */
    public static void drawer(TopLevelPage top, int pageId) {
        ListView drawer = top.findViewById(R.id.main_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == pageId) {
                tapRow(drawer, i);
            }
        }
    }

    /** Taps a row of a list, as the adapter builds it. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the Done button of the action bar's action mode (a new entry's save bar). */
    public static void done(Activity page) {
        click(page, Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run while the app's background threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        try {
            for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
                idle();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        assertTrue(condition.getAsBoolean());
    }
}
