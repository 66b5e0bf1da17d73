/*
 * Follows the app's start as the system launches it: the launcher intent for the package must name
 * LoginPage, the opened page shows the create-user link but no username field, and a tap on the
 * login title text turns that around.
 */
package com.elrora.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.elrora.mmm.action.LoginPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it, to the startup screen, and its sign-in button opens the login form. */
@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void startsToTheStartupScreenAndSignInOpensTheLoginForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginPage.class.getName(), launch.getComponent().getClassName());
        // NewUser.open builds the page from the launch intent itself, so the test runs exactly
        // what the launcher would start.
        Activity page = NewUser.open(LoginPage.class, launch);
        String create = page.getString(R.string.create_user_link_text);
        assertNotNull(Screen.find(page, create));
        assertNull(Screen.find(page, page.getString(R.string.login_username_hint)));

        NewUser.tap(page, page.getString(R.string.login_page_title));
        assertNotNull(Screen.find(page, page.getString(R.string.login_username_hint)));
        assertNull(Screen.find(page, create));
    }
}
