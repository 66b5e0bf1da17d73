package com.elrora.mmm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrora.mmm.action.LoginPage;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        Activity activity = NewUser.open(LoginPage.class, launch);
        print(activity);
        String taps = System.getProperty("tap", "");
        for (String text : taps.split(",")) {
            if (text.isEmpty()) {
                continue;
            }
            System.out.println("== tap: " + text);
            NewUser.tap(activity, text);
            activity = follow(activity);
            print(activity);
        }
    }

    /** The activity that the last tap started, or the same one. */
    static Activity follow(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? activity : NewUser.open(next);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(Screen.describe(activity));
    }
}
