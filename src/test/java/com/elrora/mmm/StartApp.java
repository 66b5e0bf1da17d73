package com.elrora.mmm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elrora.mmm.action.LoginPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (MMMMobile from the manifest, then the launcher activity) and prints
 * what the screen shows. -Dtap="A,B" taps the views with those texts one after the other, printing
 * the screen after each tap.
 */
@RunWith(AppRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(LoginPage.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        String taps = System.getProperty("tap", "");
        for (String text : taps.split(",")) {
            if (text.isEmpty()) {
                continue;
            }
            System.out.println("== tap: " + text);
            Screen.tap(activity, text);
            shadowOf(Looper.getMainLooper()).idle();
            activity = follow(activity);
            print(activity);
        }
    }

    /** The activity that the last tap started, or the same one. */
    static Activity follow(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        try {
            Class<? extends Activity> page = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(page, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(Screen.describe(activity));
    }
}
