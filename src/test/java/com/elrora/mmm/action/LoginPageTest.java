package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.widget.ListView;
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
import com.elrora.mmm.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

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

    private static final String PASSWORD = "secret7";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signupChecksTheFormCreatesTheAccountAndOpensTheWizard() throws Exception {
        String email = "new" + System.nanoTime() + "@example.com";
        LoginPage page = start();
        click(page, R.id.fragment_login_startup_create_account);
        credentials(page, email, "x" + email, PASSWORD);
        assertEquals(app.getString(R.string.signup_invalid_credentials_repeat_email_missmatch_text), ShadowToast.getTextOfLatestToast());
        credentials(page, email, email, "abc");
        assertEquals(TextUtils.expandTemplate(app.getText(R.string.signup_invalid_credentials_invalid_password_text),
                Utils.formatInteger(6), Utils.formatInteger(15)).toString(), ShadowToast.getTextOfLatestToast());
        credentials(page, email, email, PASSWORD);
        pick(page, R.id.fragment_login_page_signup_personal_info_item_gender, 0);
        pick(page, R.id.fragment_login_page_signup_personal_info_item_diabetes_type, 0);
        click(page, R.id.signup_header_right_button);
        assertEquals(ConfigurationWizardPage.class.getName(), nextActivity().getComponent().getClassName());
        // The patient of the form came with the first synchronisation.
        PatientDBHelper db = PatientDBHelper.getInstance(app, conf());
        assertTrue(db.isFemale());
        assertEquals(1, db.selectSetting(SettingType.RequiresInsulin), 0);

        // The e-mail is taken now, also for someone else who signs up with it.
        conf().writeCredentials(app, "", "");
        page = start();
        click(page, R.id.fragment_login_startup_create_account);
        credentials(page, email, email, PASSWORD);
        click(page, R.id.signup_header_right_button);
        waitForToast(R.string.signup_invalid_credentials_duplicate_email_error_text);
    }

    @Test
    public void termsOfUseLinkOpensTheTermsDialog() {
        LoginPage page = start();
        click(page, R.id.fragment_login_startup_create_account);
        credentials(page, "terms@example.com", "terms@example.com", PASSWORD);
        TextView terms = page.findViewById(R.id.fragment_login_page_signup_personal_info_tou_text);
        Spanned text = (Spanned) terms.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        idle();
        assertTrue(((DialogFragment) page.getFragmentManager().findFragmentByTag(LoginPage.TERMS_OF_USE_DIALOG_TAG)).getDialog().isShowing());
    }

    @Test
    public void loginOpensTheAppAndStoredCredentialsLogInByThemselves() throws Exception {
        String email = signUp();
        conf().writeCredentials(app, email, "");
        LoginPage page = start();
        assertEquals(email, text(page, R.id.fragment_login_page_login_username_text));
        login(page, "wrong12");
        waitForToast(R.string.login_failed_text);
        login(page, PASSWORD);
        assertEquals(TopLevelPage.class.getName(), nextActivity().getComponent().getClassName());

        start();
        assertEquals(TopLevelPage.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromTheDrawerStopsTheAppAndKeepsTheUsername() throws Exception {
        String email = signUp();
        TopLevelPage top = topLevelPage();
        ListView drawer = top.findViewById(R.id.main_drawer);
        int logout = drawer.getCount() - 1;
        drawer.performItemClick(drawer.getAdapter().getView(logout, null, drawer), logout, drawer.getItemIdAtPosition(logout));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        LoginPage page = Robolectric.buildActivity(LoginPage.class, nextActivity()).setup().get();
        assertEquals(email, text(page, R.id.fragment_login_page_login_username_text));
        assertEquals("", text(page, R.id.fragment_login_page_login_password_text));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void fortyEightHoursWithoutUseLogOut() throws Exception {
        String email = signUp();
        long delay = BaseActivity.LOGOUT_DELAY;
        assertEquals(48L * 60 * 60 * 1000, delay);
        BaseActivity.LOGOUT_DELAY = 50;
        try {
            topLevelPage();
            assertEquals(LoginPage.class.getName(), nextActivity().getComponent().getClassName());
        } finally {
            BaseActivity.LOGOUT_DELAY = delay;
        }
        assertEquals(email, conf().readCredentials(app).first);
        assertEquals("", conf().readCredentials(app).second);
    }

    @Test
    public void backgroundSyncRefusingTheCredentialsLogsOutWithItsDialog() throws Exception {
        String email = signUp();
        topLevelPage();
        backgroundSync(new Intent().putExtra(AutoSynchronizationIntentService.USERNAME_KEY, email)
                .putExtra(AutoSynchronizationIntentService.PASSWORD_KEY, "changed9"));
        Robolectric.buildActivity(LoginPage.class, nextActivity()).setup();
        assertEquals(app.getString(R.string.credentials_changed_logout_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("", conf().readCredentials(app).second);
    }

    @Test
    public void entriesReachTheUsersOtherInstallation() throws Exception {
        String email = signUp();
        PatientDBHelper.getInstance(app, conf()).insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 81.5);
        // The 10-minute alarm's synchronisation uploads the new weight.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(AutoSynchronizationBroadcastReceiver.class.getName())).findFirst().get();
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        backgroundSync(shadowOf(alarm.operation).getSavedIntent());

        // Another phone of the same user: a new installation, nobody logged in.
        PatientDBHelper.getInstance(app, conf()).close();
        app.deleteDatabase("dbexported");
        ReflectionHelpers.setStaticField(PatientDBHelper.class, "instance", null);
        conf().writeCredentials(app, "", "");
        LoginPage page = start();
        click(page, R.id.fragment_login_startup_sign_in);
        ((TextView) page.findViewById(R.id.fragment_login_page_login_username_text)).setText(email);
        login(page, PASSWORD);
        nextActivity();
        assertEquals(81.5, PatientDBHelper.getInstance(app, conf()).selectLastValue(MeasurementType.Weight, Units.Kilogram).value, 1e-9);
    }

    @Test
    public void aFourthDeviceIsRefusedWithTheTooManyDevicesDialog() throws Exception {
        String email = signUp();
        for (String phone : new String[] { "DTSphone2", "DTSphone3" }) {
            assertEquals(AuthenticationResult.Ok, ServerCommunication.doubleAuthentication(app, conf(), email, PASSWORD, phone));
        }
        shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo()).setMacAddress("phone4");
        conf().writeCredentials(app, email, "");
        LoginPage page = start();
        login(page, PASSWORD);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.login_authentication_too_many_devices_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Signs up with a new e-mail; the app then opens the configuration wizard. */
    private String signUp() throws InterruptedException {
        String email = "user" + System.nanoTime() + "@example.com";
        LoginPage page = start();
        click(page, R.id.fragment_login_startup_create_account);
        credentials(page, email, email, PASSWORD);
        click(page, R.id.signup_header_right_button);
        assertEquals(ConfigurationWizardPage.class.getName(), nextActivity().getComponent().getClassName());
        return email;
    }

    /** Fills in the credentials page and taps Next. */
    private static void credentials(LoginPage page, String email, String repeatEmail, String password) {
        ((TextView) page.findViewById(R.id.fragment_login_page_login_username_text)).setText(email);
        ((TextView) page.findViewById(R.id.fragment_login_page_signup_credentials_repeat_username_text)).setText(repeatEmail);
        ((TextView) page.findViewById(R.id.fragment_login_page_login_password_text)).setText(password);
        ((TextView) page.findViewById(R.id.fragment_login_page_signup_credentials_repeat_password_text)).setText(password);
        click(page, R.id.signup_header_right_button);
    }

    /** Taps a row of the personal-info page and picks an item of its list. */
    private static void pick(LoginPage page, int row, int item) {
        click(page, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void login(LoginPage page, String password) {
        ((TextView) page.findViewById(R.id.fragment_login_page_login_password_text)).setText(password);
        click(page, R.id.signup_header_right_button);
    }

    /** The alarm's intent reaches the receiver, which starts the synchronisation service. */
    private void backgroundSync(Intent alarm) {
        new AutoSynchronizationBroadcastReceiver().onReceive(app, alarm);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AutoSynchronizationIntentService.class, service).create().get().onHandleIntent(service);
        idle();
    }

    private static TopLevelPage topLevelPage() {
        return Robolectric.buildActivity(TopLevelPage.class, new Intent().putExtra(
                "com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY", Calendar.getInstance())).setup().get();
    }

    private static LoginPage start() {
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        idle();
        return page;
    }

    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Configuration conf() {
        return MMMApplication.getConfiguration();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void waitForToast(int text) throws InterruptedException {
        waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the main looper run while the app's background threads work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
