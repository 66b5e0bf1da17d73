/*
 * Runs the sign-in and account-creation screens in one activity that swaps fragments in a single
 * content frame. Each move between pages goes through selectPage, which also records the page id
 * held in selectedPageId. The shared signupData is kept next to that id, and both are saved and
 * restored across activity recreation. Callbacks from the login thread, the two signup fragments
 * and the terms-of-use dialog drive the moves between pages. A successful login starts the next
 * activity and closes this one.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DiabetesType;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.SignupData;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.util.LoginThread;

import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements three listener interfaces so that LoginThread, the signup fragments and the
 * terms-of-use dialog report their outcomes back here instead of navigating on their own.
 */
public class LoginPage extends Activity implements LoginThread.LoginResultListener, LoginPageSignupFragment.OnSignupListener, LoginPageTermsOfUseDialogFragment.TermsOfUseDialogListener {

    public static final String SELECTED_PAGE_ID_KEY = "com.elrora.mmm.action.LoginPage.SELECTED_PAGE_ID_KEY";
    public static final String SIGNUP_DATA_KEY = "com.elrora.mmm.action.LoginPage.SIGNUP_DATA_KEY";
    public static final String TERMS_OF_USE_DIALOG_TAG = "com.elrora.mmm.action.LoginPage.TERMS_OF_USE_DIALOG_TAG";

    private static final Logger LOG = LoggerFactory.getLogger(LoginPage.class);

    /**
     * Page ids are used as switch cases in selectPage and are handed to the signup fragments,
     * which pass them back to onSignupFinished to say which page finished.
     */
    private static final int STARTUP_FRAGMENT_PAGE_ID = 0;
    private static final int LOGIN_FRAGMENT_PAGE_ID = 1;
    private static final int SIGNUP_FRAGMENT_CREDENTIALS_PAGE_ID = 2;
    private static final int SIGNUP_FRAGMENT_PERSONAL_INFO_PAGE_ID = 3;

    /**
     * One SignupData object is shared by both signup pages. It is created lazily with defaults and
     * replaced when a page hands back its edited copy.
     */
    private SignupData signupData;
    /**
     * Id of the page most recently selected. authenticationFailed reads it, and onSignupFinished
     * sets it directly when popping the back stack, because that path bypasses selectPage.
     */
    private int selectedPageId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_page);

        // On recreation the framework restores the fragments itself, so only the state is read
        // back. Calling selectPage here would add a second fragment on top.
        if (savedInstanceState != null) {
            selectedPageId = savedInstanceState.getInt(SELECTED_PAGE_ID_KEY, STARTUP_FRAGMENT_PAGE_ID);
            signupData = (SignupData) savedInstanceState.getSerializable(SIGNUP_DATA_KEY);
        } else {
            // Example: without clinical study and with no stored user name, the startup page is
            // shown. A non-empty stored user name, or clinical study, opens the login page
            // instead.
            int startupPage = STARTUP_FRAGMENT_PAGE_ID;
            if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                startupPage = LOGIN_FRAGMENT_PAGE_ID;
            }

            Pair<String,String> credentials = MMMApplication.getConfiguration().readCredentials(this);
            if (credentials != null && credentials.first != null && !credentials.first.equals("")) {
                startupPage = LOGIN_FRAGMENT_PAGE_ID;
            }

            // The first fragment is added to the empty frame without a back stack entry, so
            // pressing back from it leaves the activity.
            selectPage(startupPage, false, false);
        }
    }

    public void onSignInButtonClick(final View signInButton) {
        selectPage(LOGIN_FRAGMENT_PAGE_ID, true);
    }

    public void cancelLogin() {
        // Pops the transaction that put the login page on screen before deciding where to go.
        getFragmentManager().popBackStackImmediate();
        // With stored credentials or under clinical study there is no startup page to return to,
        // so the activity closes.
        Pair<String,String> credentials = MMMApplication.getConfiguration().readCredentials(this);
        if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)
                || (credentials != null && credentials.first != null && !credentials.first.equals(""))) {
            finish();
        } else {
            selectPage(STARTUP_FRAGMENT_PAGE_ID, false);
        }
    }

    /**
     * Only logs the click; nothing else happens.
     */
    public void onForgotPasswordClick() {
        LOG.info("Forgot password link clicked.");
    }

    public void onCreateAccountButtonClick(final View createAccountButton) {
        selectPage(SIGNUP_FRAGMENT_CREDENTIALS_PAGE_ID, true);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_PAGE_ID_KEY, selectedPageId);
        outState.putSerializable(SIGNUP_DATA_KEY, signupData);
    }

    /**
     * Shortcut that always replaces the current fragment rather than adding one.
     */
    private void selectPage(final int pageId, final boolean addToBackstack) {
        selectPage(pageId, addToBackstack, true);
    }

    /**
     * Builds the fragment for the page id, records the id and commits one transaction. A replace
     * swaps out what is in the frame, while an add stacks on top of it. With addToBackstack, back
     * undoes the transaction.
     */
    private void selectPage(final int pageId, final boolean addToBackstack, final boolean replace) {
        Fragment fragment;
        LOG.debug("Selecting page with id {}.", pageId);
        switch (pageId) {
            case STARTUP_FRAGMENT_PAGE_ID:
                // The startup page and both signup pages must never be reached in clinical study.
                // Each of them throws rather than showing the page.
                if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                    LOG.error("Attempt to start splash fragment although system configuration is clinical study.");
                    throw new RuntimeException();
                }
                fragment = new LoginStartupFragment();
                break;
            case LOGIN_FRAGMENT_PAGE_ID:

                final Bundle intentExtras = getIntent().getExtras();
                fragment = new LoginPageLoginFragment();

                final Bundle fragmentArguments = new Bundle();
                // Forwards the logging-out flag from the launching intent's extras to the login
                // fragment. It defaults to false when the intent carries no extras.
                fragmentArguments.putBoolean("com.elrora.mmm.action.BaseActivity.LOGGING_OUT_EXTRA_DATA_KEY", intentExtras != null ? intentExtras.getBoolean("com.elrora.mmm.action.BaseActivity.LOGGING_OUT_EXTRA_DATA_KEY", false) : false);
                fragment.setArguments(fragmentArguments);
                break;
            case SIGNUP_FRAGMENT_CREDENTIALS_PAGE_ID:

                if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                    LOG.error("Attempt to create user (credentials) fragment although system configuration is clinical study.");
                    throw new RuntimeException();
                }

                // Creating defaults only when signupData is null keeps one object shared across
                // both signup pages and preserves anything entered earlier.
                if (signupData == null) {
                    signupData = getDefaultSignupData();
                }
                fragment = LoginPageSignupCredentialsFragment.getInstance(pageId, signupData);
                break;
            case SIGNUP_FRAGMENT_PERSONAL_INFO_PAGE_ID:

                if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                    LOG.error("Attempt to create user (personal info) fragment although system configuration is clinical study.");
                    throw new RuntimeException();
                }

                if (signupData == null) {
                    signupData = getDefaultSignupData();
                }
                fragment = LoginPageSignupPersonalInfoFragment.getInstance(pageId, signupData);
                break;
            default:
                // Unknown ids fall back to the startup fragment. selectedPageId below still stores
                // the id that was given.
                LOG.error("Trying to select login fragment with id '{}'. Selecting startup fragment", pageId);
                fragment = new LoginStartupFragment();
                break;
        }

        selectedPageId = pageId;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (replace) {
            transaction.replace(R.id.content_frame, fragment);
        } else {
            transaction.add(R.id.content_frame, fragment);
        }

        if (addToBackstack) {
            transaction.addToBackStack(null);
        }
        // commit schedules the transaction rather than running it at once, which is why callers
        // that need the fragment gone first use popBackStackImmediate.
        transaction.commit();
    }

    @Override
    public void doLogin(boolean isFirstLogin) {
        ((MMMApplication)getApplicationContext()).initializeApplication();

        final SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Preferences_LOGGING_OUT_KEY", false);
        editor.putBoolean("Preferences_LOGOUT_HANDLED_KEY", false);
        editor.apply();

        Intent intent = new Intent();
        // Returning users, and all users in clinical study, go to TopLevelPage. A first login
        // outside clinical study opens ConfigurationWizardPage instead.
        if (!isFirstLogin || MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            intent.setClass(this, TopLevelPage.class);
            // The current time is passed as a Calendar extra for the top-level page to start from.
            intent.putExtra("com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY", Calendar.getInstance());
        } else {
            intent.setClass(this, ConfigurationWizardPage.class);
        }

        startActivity(intent);
        // Finishing removes the login page, so back from the next screen does not return here.
        finish();
    }

    @Override
    public void showTermsOfUse(boolean canAccept) {
        // The dialog is shown only in the two Minisystem configurations; any other configuration
        // only logs an error. canAccept is passed to the dialog through its arguments.
        if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.Minisystem) && !MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.MinisystemClinic)) {
            LOG.error("Request to show new terms of use although configuration is '{}'.", MMMApplication.getConfiguration().getSystemConfiguration());
        } else {
            LoginPageTermsOfUseDialogFragment dialog = new LoginPageTermsOfUseDialogFragment();
            Bundle dialogArguments = new Bundle();
            dialogArguments.putBoolean("com.elrora.mmm.action.LoginPageTermsOfUseDialogFragment.CAN_ACCEPT_TERMS_OF_USE_KEY", canAccept);
            dialog.setArguments(dialogArguments);
            dialog.show(getFragmentManager(), TERMS_OF_USE_DIALOG_TAG);
        }
    }

    @Override
    public void authenticationFailed(int errorCode) {

        if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            LOG.error("Request to show authication message although configuration is '{}'.", MMMApplication.getConfiguration().getSystemConfiguration());
        } else {
            // A failure while on the personal-info page pops that page and the credentials page,
            // resets the signup data to defaults and then shows the login page.
            if (selectedPageId == SIGNUP_FRAGMENT_PERSONAL_INFO_PAGE_ID) {
                getFragmentManager().popBackStackImmediate();
                getFragmentManager().popBackStackImmediate();
                signupData = getDefaultSignupData();
                selectPage(LOGIN_FRAGMENT_PAGE_ID, true);
            }

            int messageTitle = SimpleDialogFragment.NO_RESOURCE_ID;
            int messageText = SimpleDialogFragment.NO_RESOURCE_ID;

            // Example: RESULT_AUTENTICATION_FAILED_TOO_MANY_DEVICES selects the too-many-devices
            // title and text. Both device-id codes share the new-device message.
            switch (errorCode) {
                case LoginThread.RESULT_AUTENTICATION_FAILED_INVALID_DEVICE_ID: // fall-through
                case LoginThread.RESULT_AUTENTICATION_FAILED_UNVERIFIED_DEVICE_ID:
                    // New, unverified device
                    messageTitle = R.string.login_authentication_new_device_title;
                    messageText = R.string.login_authentication_new_device_unverified_text;
                    break;
                case LoginThread.RESULT_AUTENTICATION_FAILED_TOO_MANY_DEVICES:
                    // Too many devices
                    messageTitle = R.string.login_authentication_too_many_devices_title;
                    messageText = R.string.login_authentication_too_many_devices_text;
                    break;
                default:
                    break;
            }


            // Error codes without a mapped message leave the title at NO_RESOURCE_ID, so no dialog
            // is shown.
            if (messageTitle != SimpleDialogFragment.NO_RESOURCE_ID) {
                // Both button handlers are empty, so the dialog only informs the user.
                SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(new SimpleDialogFragment.SimpleDialogFragmentListener() {
                    @Override
                    public void onPositiveClick(SimpleDialogFragment dialog) {
                        // do nothing
                    }

                    @Override
                    public void onNegativeClick(SimpleDialogFragment dialog) {
                        // do nothing
                    }
                }, messageTitle, messageText, R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
                dialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Dispatches first on the page that finished, then on its result code.
     */
    public void onSignupFinished(final int result, final int pageId, final SignupData signupData) {
        switch (pageId) {
            case SIGNUP_FRAGMENT_CREDENTIALS_PAGE_ID:
                switch (result) {
                    case LoginPageSignupFragment.SIGNUP_RESULT_OK: // ok
                        // The credentials page's copy becomes the shared data before the
                        // personal-info page is built from it.
                        this.signupData = signupData;
                        selectPage(SIGNUP_FRAGMENT_PERSONAL_INFO_PAGE_ID, true);
                        break;
                    case LoginPageSignupFragment.SIGNUP_RESULT_CANCELLED: // back
                        // Back from credentials pops to the page below and sets selectedPageId by
                        // hand, since selectPage is not used. The credentials page's data is not
                        // kept here.
                        getFragmentManager().popBackStackImmediate();
                        selectedPageId = STARTUP_FRAGMENT_PAGE_ID;
                        break;
                    case LoginPageSignupFragment.SIGNUP_RESULT_ERROR: // error
                        LOG.error("Received signup error from signup credentials page.");
                        break;
                    default:
                        LOG.error("Received unknown signup result from signup credentials page.");
                        break;
                }
                break;
            case SIGNUP_FRAGMENT_PERSONAL_INFO_PAGE_ID:
                switch (result) {
                    case LoginPageSignupFragment.SIGNUP_RESULT_OK: // ok
                        // An OK from the personal-info page is only logged.
                        LOG.info("Ok result from personal info fragment received.");
                        break;
                    case LoginPageSignupFragment.SIGNUP_RESULT_CANCELLED: // back
                        // Keeping the returned data keeps the activity's copy current, so it
                        // survives instance saving and is used the next time a signup page is
                        // built.
                        this.signupData = signupData;
                        getFragmentManager().popBackStackImmediate();
                        selectedPageId = SIGNUP_FRAGMENT_CREDENTIALS_PAGE_ID;
                        break;
                    case LoginPageSignupFragment.SIGNUP_RESULT_ERROR: // error
                        LOG.error("Received signup error from signup personal info page.");
                        break;
                    default:
                        LOG.error("Received unknown signup result from signup personal info page.");
                        break;
                }
                break;
            default:
                LOG.error("Received signup finished from an unknown page. Page id is '{}'.", pageId);
                break;
        }
    }

    @Override
    public void OnTermsOfUseAccepted(DialogFragment dialog) {
        // Pops the top back stack entry, then opens the login page as a new back stack entry.
        getFragmentManager().popBackStackImmediate();
        selectPage(LOGIN_FRAGMENT_PAGE_ID, true);
    }

    @Override
    public void OnTermsOfUseAcceptanceFailed(DialogFragment dialog) {
        // On failure the dialog is left to the dialog fragment; this callback only shows a long
        // toast.
        Toast.makeText(this, R.string.terms_of_use_accept_error_text, Toast.LENGTH_LONG).show();
    }

    /**
     * Weight takes the unit stored for the weight measurement type, while height is always in
     * centimeters. The country is UK only when the default locale equals Locale.UK. For example,
     * an en_US default gives Sweden.
     */
    private SignupData getDefaultSignupData() {
        PatientDBHelper db = PatientDBHelper.getInstance(this.getApplicationContext(), MMMApplication.getConfiguration());
        UnitDataHolder weightDataHolder = db.getMeasurementTypeUnit(MeasurementType.Weight);
        UnitDataHolder heightDataHolder = db.getUnit(Units.Centimeter);

        // Default profile: born 1960-01-01, 75 kg, 175 cm, not male
        return SignupData.getInstance(1960, 0, 1, 75.0, weightDataHolder, 175.0, heightDataHolder, false, Locale.getDefault().equals(Locale.UK) ? CountryDatabaseSelection.Uk : CountryDatabaseSelection.Sweden, DiabetesType.Type2);
    }
}
