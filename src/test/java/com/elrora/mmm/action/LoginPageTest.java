/*
 * Checks account creation, login, logout, the idle session guard and synchronisation through what
 * the user sees on the login page. Most tests sign up a fresh user through NewUser, reopen a page,
 * then check which activity is started next, which toast or alert dialog appears, and what
 * credentials the configuration keeps. Background synchronisation is driven by hand: the receiver
 * gets the alarm intent, and the service it starts is built and run on the test thread. Some tests
 * change process-wide state, such as a system property, a static delay, the database instance or
 * the Wi-Fi MAC address, and restore it where later tests depend on it.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.elrora.configuration.Configuration;
import com.elrora.data.AuthenticationResult;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.ServerCommunication;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.Utils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Account, login, logout, session guard and synchronisation, from the login page against the sync server. */
@RunWith(AppRunner.class)
public class LoginPageTest {

    /**
     * Robolectric's application for the running test. It supplies strings, system services and the
     * context for the configuration's credential store.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signupChecksTheFormCreatesTheAccountAndOpensTheWizard() throws Exception {
        // nanoTime makes each run's address unique, so this signup is never refused as a duplicate
        // of an earlier one.
        String email = "new" + System.nanoTime() + "@example.com";
        LoginPage page = NewUser.open(LoginPage.class);
        NewUser.click(page, R.id.fragment_login_startup_create_account);
        // The repeated e-mail differs by a leading x, so the form stops at the mismatch toast
        // before any password check.
        NewUser.credentials(page, email, "x" + email, NewUser.PASSWORD);
        assertEquals(app.getString(R.string.signup_invalid_credentials_repeat_email_missmatch_text), ShadowToast.getTextOfLatestToast());
        // "abc" has 3 characters, below the 6 to 15 range that the expected toast states.
        NewUser.credentials(page, email, email, "abc");
        assertEquals(TextUtils.expandTemplate(app.getText(R.string.signup_invalid_credentials_invalid_password_text),
                Utils.formatInteger(6), Utils.formatInteger(15)).toString(), ShadowToast.getTextOfLatestToast());
        NewUser.credentials(page, email, email, NewUser.PASSWORD);
        // Item 0 of each list is picked; the checks below show that this gives a female patient
        // and a RequiresInsulin setting of 1.
        pick(page, R.id.fragment_login_page_signup_personal_info_item_gender, 0);
        pick(page, R.id.fragment_login_page_signup_personal_info_item_diabetes_type, 0);
        NewUser.click(page, R.id.signup_header_right_button);
        // Only the started class name is compared; the wizard itself is not opened.
        assertEquals(ConfigurationWizardPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
        // The patient of the form came with the first synchronisation.
        PatientDBHelper db = NewUser.db();
        assertTrue(db.isFemale());
        assertEquals(1, db.selectSetting(SettingType.RequiresInsulin), 0);

        // The e-mail is taken now, also for someone else who signs up with it.
        conf().writeCredentials(app, "", "");
        page = NewUser.open(LoginPage.class);
        NewUser.click(page, R.id.fragment_login_startup_create_account);
        NewUser.credentials(page, email, email, NewUser.PASSWORD);
        NewUser.click(page, R.id.signup_header_right_button);
        // Awaited rather than read at once, unlike the form checks above, whose toasts are already
        // the latest when credentials returns.
        waitForToast(R.string.signup_invalid_credentials_duplicate_email_error_text);
    }

    @Test
    public void aPasswordWithCharactersThatAUrlMustEncodeSignsUpAndLogsIn() {
        String email = "pw" + System.nanoTime() + "@example.com";
        LoginPage page = NewUser.open(LoginPage.class);
        NewUser.click(page, R.id.fragment_login_startup_create_account);
        NewUser.credentials(page, email, email, "L\u00f6sen[12]");
        NewUser.click(page, R.id.signup_header_right_button);
        assertEquals(ConfigurationWizardPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
    }

    @Test
    public void termsOfUseLinkOpensTheTermsDialog() {
        LoginPage page = NewUser.open(LoginPage.class);
        NewUser.click(page, R.id.fragment_login_startup_create_account);
        NewUser.credentials(page, "terms@example.com", "terms@example.com", NewUser.PASSWORD);
        TextView terms = page.findViewById(R.id.fragment_login_page_signup_personal_info_tou_text);
        Spanned text = (Spanned) terms.getText();
        // Fires the first clickable span of the terms text directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        NewUser.idle();
        assertTrue(((DialogFragment) page.getFragmentManager().findFragmentByTag(LoginPage.TERMS_OF_USE_DIALOG_TAG)).getDialog().isShowing());
    }

    @Test
    public void loginOpensTheAppAndStoredCredentialsLogInByThemselves() throws Exception {
        String email = NewUser.signUp();
        // Username stored with an empty password: the login page prefills the name but waits for a
        // password.
        conf().writeCredentials(app, email, "");
        LoginPage page = NewUser.open(LoginPage.class);
        assertEquals(email, text(page, R.id.fragment_login_page_login_username_text));
        // "wrong12" has seven characters, so it passes the length rule and the failure comes from
        // the credentials themselves.
        login(page, "wrong12");
        waitForToast(R.string.login_failed_text);
        login(page, NewUser.PASSWORD);
        assertEquals(TopLevelPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());

        // After a successful login the stored password lets a freshly opened login page go
        // straight to TopLevelPage.
        NewUser.open(LoginPage.class);
        assertEquals(TopLevelPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOnTheServerShowsItsNoticeAtLogin() throws Exception {
        NewUser.signUp();
        NewUser.open(LoginPage.class);
        // Takes the first TopLevelPage start off the queue, so the later nextActivity sees only
        // the second login's.
        NewUser.nextActivity();
        assertFalse(ShadowToast.showedToast(app.getString(R.string.newversion)));
        // Setting mmm.sync.version to 2 makes the login report a newer version. It is cleared in
        // finally so the other tests see no such notice.
        System.setProperty("mmm.sync.version", "2");
        try {
            NewUser.open(LoginPage.class);
            assertEquals(TopLevelPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
            assertTrue(ShadowToast.showedToast(app.getString(R.string.newversion)));
        } finally {
            System.clearProperty("mmm.sync.version");
        }
    }

    @Test
    public void logoutFromTheDrawerStopsTheAppAndKeepsTheUsername() throws Exception {
        String email = NewUser.signUp();
        LoginPage page = NewUser.logout(NewUser.open(TopLevelPage.class, NewUser.today()));
        assertEquals(email, text(page, R.id.fragment_login_page_login_username_text));
        assertEquals("", text(page, R.id.fragment_login_page_login_password_text));
        // An empty alarm list means logout cancelled every scheduled alarm, including the
        // 10-minute synchronisation one.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void fortyEightHoursWithoutUseLogOut() throws Exception {
        String email = NewUser.signUp();
        long delay = BaseActivity.LOGOUT_DELAY;
        // 48 × 60 × 60 × 1000 = 172,800,000 ms, the default checked before it is shrunk.
        assertEquals(48L * 60 * 60 * 1000, delay);
        // LOGOUT_DELAY is a mutable static. At 50 ms the idle limit passes, so opening
        // TopLevelPage redirects to LoginPage. The finally block restores the value because the
        // static outlives this test.
        BaseActivity.LOGOUT_DELAY = 50;
        try {
            NewUser.open(TopLevelPage.class, NewUser.today());
            assertEquals(LoginPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
        } finally {
            BaseActivity.LOGOUT_DELAY = delay;
        }
        // The timeout keeps the username but stores an empty password.
        assertEquals(email, conf().readCredentials(app).first);
        assertEquals("", conf().readCredentials(app).second);
    }

    @Test
    public void backgroundSyncRefusingTheCredentialsLogsOutWithItsDialog() throws Exception {
        String email = NewUser.signUp();
        NewUser.open(TopLevelPage.class, NewUser.today());
        // The password in the intent differs from the account's, so the background sync gets a
        // refusal of the credentials.
        backgroundSync(new Intent().putExtra(AutoSynchronizationIntentService.USERNAME_KEY, email)
                .putExtra(AutoSynchronizationIntentService.PASSWORD_KEY, "changed9"));
        // Building the login page from the started intent is what shows the credentials-changed
        // dialog.
        Robolectric.buildActivity(LoginPage.class, NewUser.nextActivity()).setup();
        assertEquals(app.getString(R.string.credentials_changed_logout_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("", conf().readCredentials(app).second);
    }

    @Test
    public void entriesReachTheUsersOtherInstallation() throws Exception {
        String email = NewUser.signUp();
        NewUser.db().insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 81.5);
        // The 10-minute alarm's synchronisation uploads the new weight.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(AutoSynchronizationBroadcastReceiver.class.getName())).findFirst().get();
        // 10 × 60 × 1000 = 600,000 ms.
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        backgroundSync(shadowOf(alarm.operation).getSavedIntent());

        // Another phone of the same user: a new installation, nobody logged in.
        NewUser.db().close();
        // Closing the database, deleting its file and clearing PatientDBHelper's static instance
        // make the next db() open an empty database, as a new installation would.
        app.deleteDatabase("dbexported");
        ReflectionHelpers.setStaticField(PatientDBHelper.class, "instance", null);
        conf().writeCredentials(app, "", "");
        LoginPage page = NewUser.open(LoginPage.class);
        NewUser.click(page, R.id.fragment_login_startup_sign_in);
        ((TextView) page.findViewById(R.id.fragment_login_page_login_username_text)).setText(email);
        login(page, NewUser.PASSWORD);
        NewUser.nextActivity();
        // After the reset the weight can only have come back through the login's synchronisation;
        // 1e-9 is the comparison tolerance.
        assertEquals(81.5, NewUser.db().selectLastValue(MeasurementType.Weight, Units.Kilogram).value, 1e-9);
    }

    @Test
    public void aFourthDeviceIsRefusedWithTheTooManyDevicesDialog() throws Exception {
        String email = NewUser.signUp();
        // With the signup's device these two make three authenticated devices for the account.
        for (String phone : new String[] { "DTSphone2", "DTSphone3" }) {
            assertEquals(AuthenticationResult.Ok, ServerCommunication.doubleAuthentication(app, conf(), email, NewUser.PASSWORD, phone));
        }
        // The new MAC address makes the phone of this login a fourth, distinct device.
        shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo()).setMacAddress("phone4");
        conf().writeCredentials(app, email, "");
        LoginPage page = NewUser.open(LoginPage.class);
        login(page, NewUser.PASSWORD);
        NewUser.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.login_authentication_too_many_devices_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Taps a row of the personal-info page and picks an item of its list. */
    private static void pick(LoginPage page, int row, int item) {
        NewUser.click(page, row);
        // The latest alert dialog is the list that the tapped row just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        NewUser.idle();
    }

    private static void login(LoginPage page, String password) {
        ((TextView) page.findViewById(R.id.fragment_login_page_login_password_text)).setText(password);
        // The same header button submits both the signup form and the login form.
        NewUser.click(page, R.id.signup_header_right_button);
    }

    /** The alarm's intent reaches the receiver, which starts the synchronisation service. */
    private void backgroundSync(Intent alarm) {
        new AutoSynchronizationBroadcastReceiver().onReceive(app, alarm);
        // onReceive only starts the service. Its intent is taken from the started-service queue,
        // and onHandleIntent is called directly, so the sync finishes before NewUser.idle returns.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AutoSynchronizationIntentService.class, service).create().get().onHandleIntent(service);
        NewUser.idle();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Configuration conf() {
        // The application-wide configuration, so credentials written here are what the next login
        // page reads.
        return MMMApplication.getConfiguration();
    }

    private void waitForToast(int text) {
        // Only the most recent toast is compared, so the wait ends once that exact message is the
        // latest one.
        NewUser.waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
