/*
 * Shows the last signup step, where the user reviews and edits date of birth, initial weight,
 * height, gender, country and diabetes type held in the shared SignupData, then submits the
 * signup. Each row opens a picker, and the picker writes its choice straight into SignupData and
 * shows it in the row's value text. The right button starts a background CreateUserThread. That
 * thread asks the server to create the account and, on success, goes on into the inherited
 * LoginThread login work. Results come back through the CreateUserListener methods, which show an
 * error toast or pass the outcome to the host activity. The thread is cancelled when the page
 * stops and before each new start.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.configuration.Configuration;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DataUtils;
import com.elrora.data.DiabetesType;
import com.elrora.data.ServerCommunication;
import com.elrora.data.SignupResult;
import com.elrora.data.Units;
import com.elrora.data.dataholders.SignupData;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.util.LoginThread;
import com.elrora.mmm.util.RichTextUtils;
import com.elrora.mmm.util.URLSpanConverter;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that is both the page and the listener for its own creation thread: the thread reports
 * to this instance, which then forwards login outcomes to the host activity held in
 * loginResultListener.
 */
public class LoginPageSignupPersonalInfoFragment extends LoginPageSignupFragment implements LoginPageSignupFragment.CreateUserListener {
	
	/**
	 * Start height for people
	 */
	private static final int HEIGHT_START_CM = 1;
	/**
	 * End height for people
	 */
	private static final int HEIGHT_END_CM = 250;
	/**
	 * Heaviest weight for people
	 */
	private static final int WEIGHT_END_KG = 600;
	/**
	 * Lowest weight for people
	 */
	private static final int WEIGHT_START_KG = 46;
	/**
	 * The smallest valid year to select
	 */
	private static final int YEAR_START = 1900;
	private static final Logger LOG = LoggerFactory.getLogger(LoginPageSignupPersonalInfoFragment.class);
	private TextView ageTextView;
	private TextView progressText;
	private TextView touText;
	private ProgressBar progressBar;
	private View header;

	private TextView initialWeightTextView;

	private TextView heightTextView;

	private TextView genderTextView;

	private TextView diabetesTypeTextView;

	private TextView countryTextView;
	private View ageView;
	private View initialWeightView;
	private View heightView;
	private View genderView;
	private View countryView;
	private View diabetesTypeView;
	/**
	 * Picker labels are built lazily on the first click of their row and reused for the life of
	 * this instance; null means not yet built.
	 */
	private CharSequence[] weightItems;
	private CharSequence[] heightItems;
	private CharSequence[] genderItems;

	private CharSequence[] countryItems;

	private CharSequence[] diabetesTypeItems;
	/**
	 * The creation task started by the last right-button click, or null when none has been started
	 * or it was cancelled.
	 */
	private CreateUserThread createUserThread = null;

	/**
	 * The host activity, cast in onAttach; login outcomes, forgot-password clicks and terms-link
	 * clicks are forwarded to it.
	 */
	private LoginThread.LoginResultListener loginResultListener;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The base class inflates the layout named by getLayoutResourceId. Every row holds views
		// with the same title and value ids, so each lookup below goes through its own row view to
		// find the right one.
		View layout = super.onCreateView(inflater, container, savedInstanceState);

		progressBar = (ProgressBar) layout.findViewById(R.id.fragment_login_page_signup_personal_info_progress_bar);
		progressText = (TextView) layout.findViewById(R.id.fragment_login_page_signup_personal_info_progress_text);

		ageView = layout.findViewById(R.id.fragment_login_page_signup_personal_info_item_age);
		((TextView) ageView.findViewById(R.id.fragment_login_page_signup_personal_info_item_title))
				.setText(R.string.signup_personal_info_age_title);
		ageTextView = (TextView) ageView.findViewById(R.id.fragment_login_page_signup_personal_info_item_value);

		initialWeightView = layout.findViewById(R.id.fragment_login_page_signup_personal_info_item_initial_weight);
		((TextView) initialWeightView.findViewById(R.id.fragment_login_page_signup_personal_info_item_title))
				.setText(R.string.signup_personal_info_initial_weight_title);
		initialWeightTextView = (TextView) initialWeightView
				.findViewById(R.id.fragment_login_page_signup_personal_info_item_value);

		heightView = layout.findViewById(R.id.fragment_login_page_signup_personal_info_item_height);
		((TextView) heightView.findViewById(R.id.fragment_login_page_signup_personal_info_item_title))
				.setText(R.string.signup_personal_info_height_title);
		heightTextView = (TextView) heightView.findViewById(R.id.fragment_login_page_signup_personal_info_item_value);

		genderView = layout.findViewById(R.id.fragment_login_page_signup_personal_info_item_gender);
		((TextView) genderView.findViewById(R.id.fragment_login_page_signup_personal_info_item_title))
				.setText(R.string.signup_personal_info_gender_title);
		genderTextView = (TextView) genderView.findViewById(R.id.fragment_login_page_signup_personal_info_item_value);

		countryView = layout.findViewById(R.id.fragment_login_page_signup_personal_info_item_country);
		((TextView) countryView.findViewById(R.id.fragment_login_page_signup_personal_info_item_title))
				.setText(R.string.signup_personal_info_country_title);
		countryTextView = (TextView) countryView.findViewById(R.id.fragment_login_page_signup_personal_info_item_value);

		diabetesTypeView = layout.findViewById(R.id.fragment_login_page_signup_personal_info_item_diabetes_type);
		((TextView) diabetesTypeView.findViewById(R.id.fragment_login_page_signup_personal_info_item_title))
				.setText(R.string.signup_personal_info_diabetes_type_title);
		diabetesTypeTextView = (TextView) diabetesTypeView
				.findViewById(R.id.fragment_login_page_signup_personal_info_item_value);
		// Every row is filled from the current signup data before any click listener is attached.
		SignupData data = getSignupData();
		UnitDataHolder weightUnit = data.getInitialWeightUnit();
		UnitDataHolder heightUnit = data.getHeightUnit();
		ageTextView.setText(Utils.formatDate("yyyy-MM-dd", (data.getDateOfBirth().getTime())));
		// Weight and height are shown in the unit stored with the data, using that unit's decimal
		// count and name.
		initialWeightTextView.setText(Utils.formatValue(data.getInitialWeight(), weightUnit.getDecimals()) + " " + weightUnit.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		heightTextView.setText(Utils.formatValue(data.getHeight(), heightUnit.getDecimals()) + " " + heightUnit.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		genderTextView.setText(data.isFemale ? R.string.gender_Female : R.string.gender_male);
		countryTextView.setText(data.country.equals(CountryDatabaseSelection.Sweden)
				? R.string.signup_personal_info_country_database_selection_sweden : R.string.signup_personal_info_country_database_selection_uk);
		// Type2 shares its label with the default branch, so any value not listed gets the Type 2
		// text.
		switch (data.diabetesType) {
		case Type1:
			diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_type_1);
			break;
		case Type2:
		default:
			diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_type_2);
			break;
		case Prediabetes:
			diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_prediabetes);
			break;
		case Other:
			diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_other);
			break;
		case NoDiabetes:
			diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_none);
			break;
		}

		ageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on the stored birth date; the chosen date is written to the
				// signup data first, and the label is then read back from it.
				Calendar cal = getSignupData().getDateOfBirth();
				Calendar minDate = Calendar.getInstance();
				Calendar maxDate = Calendar.getInstance();
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						getSignupData().setDateOfBirth(year, monthOfYear, dayOfMonth);
						ageTextView.setText(Utils.formatDate("yyyy-MM-dd", (getSignupData().getDateOfBirth().getTime())));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

				// The allowed range runs from 1 January 1900 to 1 January of the current year at
				// midnight, so a date later in the current year cannot be picked; Calendar months
				// start at 0 for January.
				minDate.set(YEAR_START, 0, 1, 0, 0, 0);
				maxDate.set(maxDate.get(Calendar.YEAR), 0, 1, 0, 0, 0);
				dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
				dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

				// Sets the stored date on the picker again once the limits are in place.
				dialog.getDatePicker().updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}

		});
		initialWeightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initWeightItems();
				// List index i stands for WEIGHT_START_KG + i kilograms converted to the user's
				// unit. The preselected index is the stored weight converted back to kilograms
				// minus WEIGHT_START_KG, truncated by the int cast. For example, 80.7 kg gives
				// 34.7, so index 34 opens, and picking that row stores 80 kg in the user's unit.
				SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSignupData().setInitialWeight(
								DataUtils.convertValue(which + WEIGHT_START_KG, Units.Kilogram, getSignupData().getInitialWeightUnit().getUnit()),
								getSignupData().getInitialWeightUnit());
						initialWeightTextView.setText(Utils.formatValue(getSignupData().getInitialWeight(), getSignupData().getInitialWeightUnit().getDecimals())
								+ " " + getSignupData().getInitialWeightUnit().getName()); //$NON-NLS-1$
					}
				}, R.string.signup_personal_info_initial_weight_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel,
						(int) (DataUtils.convertValue(getSignupData().getInitialWeight(), getSignupData().getInitialWeightUnit().getUnit(), Units.Kilogram) - WEIGHT_START_KG), weightItems);
				dialog.show(getFragmentManager(), null);
			}

		});
		heightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initHeightList();
				// Same mapping in centimetres: the stored height in cm minus HEIGHT_START_CM picks
				// the opening row, so 175.5 cm gives 174.5 and opens index 174.
				SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Position 0 is HEIGHT_START_CM, 1 cm, so 180 cm is position 179.
						getSignupData().setHeight(DataUtils.convertValue(which + HEIGHT_START_CM, Units.Centimeter, getSignupData().getHeightUnit().getUnit()),
								getSignupData().getHeightUnit());
						heightTextView.setText(Utils.formatValue(getSignupData().getHeight(), getSignupData().getHeightUnit().getDecimals()) + " " + getSignupData().getHeightUnit().getName()); //$NON-NLS-1$
					}
				}, R.string.signup_personal_info_height_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel,
						(int) (DataUtils.convertValue(getSignupData().getHeight(), getSignupData().getHeightUnit().getUnit(), Units.Centimeter) - HEIGHT_START_CM), heightItems);
				dialog.show(getFragmentManager(), null);
			}

		});
		genderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initGenderList();
				SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 of genderItems is the female label, so only that row sets
						// isFemale; any other index means male.
						getSignupData().isFemale = which == 0;
						genderTextView.setText(getSignupData().isFemale ? R.string.gender_Female : R.string.gender_male);
					}
				}, R.string.signup_personal_info_gender_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel, genderItems);
				dialog.show(getFragmentManager(), null);
			}

		});

		countryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initCountryItems();
				SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 of countryItems is Sweden; every other index selects Uk.
						getSignupData().country = which == 0 ? CountryDatabaseSelection.Sweden : CountryDatabaseSelection.Uk;
						countryTextView.setText(getSignupData().country.equals(CountryDatabaseSelection.Sweden)
								? R.string.signup_personal_info_country_database_selection_sweden : R.string.signup_personal_info_country_database_selection_uk);
					}
				}, R.string.signup_personal_info_country_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel, countryItems);
				dialog.show(getFragmentManager(), null);
			}
		});

		diabetesTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initDiabetesTypeItems();
				SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cases must follow the order of diabetesTypeItems; an index outside 0 to
						// 4 is only logged and leaves the stored type unchanged.
						switch (which) {
						case 0:
							getSignupData().diabetesType = DiabetesType.Type1;
							diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_type_1);
							break;
						case 1:
							getSignupData().diabetesType = DiabetesType.Type2;
							diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_type_2);
							break;
						case 2:
							getSignupData().diabetesType = DiabetesType.Prediabetes;
							diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_prediabetes);
							break;
						case 3:
							getSignupData().diabetesType = DiabetesType.Other;
							diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_other);
							break;
						case 4:
							getSignupData().diabetesType = DiabetesType.NoDiabetes;
							diabetesTypeTextView.setText(R.string.signup_personal_info_diabetes_type_none);
							break;
						default:
							LOG.error("Unable to set diabetes type. Selected index is {}.", which); //$NON-NLS-1$
							break;
						}
					}
				}, R.string.signup_personal_info_diabetes_type_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel, diabetesTypeItems);
				dialog.show(getFragmentManager(), null);
			}
		});

		// The terms text is followed by an HTML anchor around the link text. LinkMovementMethod
		// makes the link clickable. Each URLSpan in the parsed text is passed through
		// URLSpanConverter, which is given a TermsOfUseClickListener.
		touText = (TextView) layout.findViewById(R.id.fragment_login_page_signup_personal_info_tou_text);
		touText.setMovementMethod(LinkMovementMethod.getInstance());
		touText.setText(RichTextUtils.replaceAll(
				Html.fromHtml(getResources().getString(R.string.signup_personal_info_tou_text) + "<a href=\"www.google.com\">" //$NON-NLS-1$
						+ getResources().getString(R.string.signup_personal_info_tou_link_text) + "</a>"), URLSpan.class, //$NON-NLS-1$
				new URLSpanConverter(new TermsOfUseClickListener())));
		// Kept so it can be disabled together with the rows while the creation thread runs.
		header = layout.findViewById(R.id.fragment_login_page_signup_personal_info_header);

		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		// Set before super.onAttach; the cast throws ClassCastException if the host activity does
		// not implement LoginThread.LoginResultListener.
		loginResultListener = (LoginThread.LoginResultListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels any running creation task when the page stops, and clears the field so the next
		// right-button click starts a new task.
		cancelThread();

	}

	/**
	 * Stores the page id and signup data as fragment arguments through the inherited
	 * createArguments, so Android keeps them when it recreates the fragment.
	 */
	public static LoginPageSignupPersonalInfoFragment getInstance(int id, SignupData data) {
		LoginPageSignupPersonalInfoFragment result = new LoginPageSignupPersonalInfoFragment();
		result.setArguments(createArguments(id, data));
		return result;
	}

	@Override
	public void doLogin(boolean isFirstLogin) {
		// Called after the user exists and the login step has finished; forwards true to the host
		// regardless of isFirstLogin.
		LOG.info("User was created on server & initial synchronization is done."); //$NON-NLS-1$

		if (loginResultListener != null) {
			loginResultListener.doLogin(true);
		} else {
			LOG.error("No login result listener has been set."); //$NON-NLS-1$
		}
	}

	@Override
	public void authenticationFailed(int authenticationStatus) {
		LOG.info("Authentication failed when creating user. Invalid device id for this user."); //$NON-NLS-1$
		if (loginResultListener != null) {
			// The status code from the thread is passed to the host unchanged.
			loginResultListener.authenticationFailed(authenticationStatus);
		} else {
			LOG.error("No login result listener has been set."); //$NON-NLS-1$
		}
	}

	@Override
	public void showTermsOfUse(boolean accepted) {
		// Only logged; nothing is shown and the host is not told.
		LOG.error("Show terms of use response received from create user thread."); //$NON-NLS-1$
	}

	@Override
	public void cancelLogin() {
		// Only logged; the page stays as it is.
		LOG.info("Cancel response received from create user thread."); //$NON-NLS-1$
	}

	@Override
	public void onForgotPasswordClick() {
		LOG.info("Forgot password clicked."); //$NON-NLS-1$
		if (loginResultListener != null) {
			loginResultListener.onForgotPasswordClick();
		} else {
			LOG.error("No login result listener has been set."); //$NON-NLS-1$
		}
	}

	@Override
	public void onUserCreationError(int resultValue) {
		// 0 means no message. A code not listed, such as any other value from the login step,
		// leaves it at 0, and no toast is shown.
		int resId = 0;
		switch (resultValue) {
		case CreateUserThread.RESULT_USER_CREATION_FAILED_INVALID_EMAIL:
			resId = R.string.signup_invalid_credentials_invalid_email_error_text;
			break;
		case CreateUserThread.RESULT_USER_CREATION_FAILED_INVALID_PASSWORD:
			resId = R.string.signup_invalid_credentials_invalid_password_error_text;
			break;
		case CreateUserThread.RESULT_USER_CREATION_FAILED_DUPLICATE_EMAIL:
			resId = R.string.signup_invalid_credentials_duplicate_email_error_text;
			break;
		// Invalid user and generic failure share one message.
		case CreateUserThread.RESULT_USER_CREATION_FAILED_INVALID_USER:
		case CreateUserThread.RESULT_USER_CREATION_FAILED_ERROR:
			resId = R.string.signup_invalid_credentials_user_creation_error_text;
			break;
		case CreateUserThread.RESULT_USER_CREATION_NO_NETWORK_ERROR:
			resId = R.string.login_connection_failed_text;
		default:
			break;
		}
		if (resId != 0) {
			Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attached to the terms link in onCreateView; a click asks the host to show the terms, passing
	 * false.
	 */
	private class TermsOfUseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View widget) {
			loginResultListener.showTermsOfUse(false);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_login_page_signup_personal_info;
	}

	@Override
	protected int getHeaderTextStringResourceId() {
		return R.string.signup_personal_info_title;
	}

	@Override
	protected int getLeftButtonTextStringResourceId() {
		return R.string.back_button;
	}

	@Override
	protected int getRightButtonTextStringResourceId() {
		return R.string.Done;
	}

	@Override
	protected void onLeftButtonClick(View view) {
		// Left button goes back: it closes the keyboard and reports the signup as cancelled to the
		// base class.
		closeKeyboard();
		onSignupFinished(SIGNUP_RESULT_CANCELLED);
	}

	/**
	 * Background task that runs a server account-creation step before the inherited login work,
	 * and disables the given views while it runs.
	 */
	private static class CreateUserThread extends LoginThread {

		private static final Logger LOG = LoggerFactory.getLogger(CreateUserThread.class);
		private final SignupData signupData;
		private final View[] viewsToDisable;

		/**
		 * Result codes carried in the Integer result to onPostExecute; each value differs from the
		 * others, so the switch there can route them.
		 */
		public static final int RESULT_USER_CREATION_FAILED_INVALID_USER = -1234;
		public static final int RESULT_USER_CREATION_FAILED_ERROR = -4321;
		public static final int RESULT_USER_CREATION_FAILED_INVALID_EMAIL = 4321;
		public static final int RESULT_USER_CREATION_FAILED_INVALID_PASSWORD = -6666;
		public static final int RESULT_USER_CREATION_FAILED_DUPLICATE_EMAIL = 1234;
		public static final int RESULT_USER_CREATION_NO_NETWORK_ERROR = 6666;

		public CreateUserThread(Context context, CreateUserListener loginResultListener, Configuration configuration, SignupData signupData,
				TextView progressText, ProgressBar progressBar, boolean doAuthentication, boolean allowOfflineLogin, View... viewsToDisable) {
			// Credentials for the later login come from the signup email and password; the three
			// fixed flags and the two passed ones go to LoginThread unchanged.
			super(context, loginResultListener, configuration, new Pair<>(signupData.getEmail(), signupData.getPassword()), progressText,
					progressBar, false, true, false, doAuthentication, allowOfflineLogin);

			this.signupData = signupData;
			this.viewsToDisable = viewsToDisable;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			SignupResult signupResult;

			LOG.trace("Starting create user thread."); //$NON-NLS-1$

			// In debug configuration the server call is skipped and the signup is treated as Ok,
			// so the inherited login step still runs.
			if (getConfiguration().isDebug()) {
				signupResult = SignupResult.Ok;
			} else {
				// The network check comes before the server call, so no request is attempted
				// without coverage.
				if (!isNetworkAvailable()) {
					LOG.error("Unable to create user. No network coverage."); //$NON-NLS-1$
					return RESULT_USER_CREATION_NO_NETWORK_ERROR;
				}

				signupResult = ServerCommunication.createUser(getConfiguration(), signupData);
			}
			LOG.info("User creation response from server was '{}'.", signupResult); //$NON-NLS-1$

			switch (signupResult) {
			case Ok:
				// A cancel that arrives between the server reply and the login step returns null,
				// which onPostExecute does not route to the listener.
				if (isCancelled()) {
					return null;
				}
				LOG.debug("Starting initial synchronization."); //$NON-NLS-1$
				// The result of the inherited login and synchronisation step becomes this task's
				// result.
				return super.doInBackground(arg0);
			case DuplicateEmail:
				return RESULT_USER_CREATION_FAILED_DUPLICATE_EMAIL;
			case InvalidEmail:
				return RESULT_USER_CREATION_FAILED_INVALID_EMAIL;
			case InvalidPassword:
				return RESULT_USER_CREATION_FAILED_INVALID_PASSWORD;
			case InvalidUser:
				return RESULT_USER_CREATION_FAILED_INVALID_USER;
			// Error and any result not listed map to the generic failure code.
			default:
			case Error:
				return RESULT_USER_CREATION_FAILED_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The base class handles the result first. This part routes only the creation codes
			// and the authentication failure to the listener; other values are not acted on here.
			super.onPostExecute(result);
			if (result != null) {
				CreateUserListener loginResultListener = (CreateUserListener) getLoginResultListener();
				LOG.debug("Result from create user thread was '{}'.", result); //$NON-NLS-1$
				if (loginResultListener != null) {
					switch (result) {
					case RESULT_USER_CREATION_FAILED_INVALID_USER:
					case RESULT_USER_CREATION_FAILED_DUPLICATE_EMAIL:
					case RESULT_USER_CREATION_FAILED_ERROR:
					case RESULT_USER_CREATION_FAILED_INVALID_EMAIL:
					case RESULT_USER_CREATION_FAILED_INVALID_PASSWORD:
					case RESULT_USER_CREATION_NO_NETWORK_ERROR:
						loginResultListener.onUserCreationError(result);
						break;
					case RESULT_AUTENTICATION_FAILED:
						loginResultListener.authenticationFailed(result);
						break;
					default:
						break;
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The rows and header are disabled while the task runs; resetLogin enables them again.
			if (viewsToDisable != null) {
				for (View view : viewsToDisable) {
					view.setEnabled(false);
				}
			}
		}

		@Override
		protected void resetLogin(boolean doLogin) {
			// Re-enables every view that onPreExecute disabled, after the base reset.
			super.resetLogin(doLogin);
			if (viewsToDisable != null) {
				for (View view : viewsToDisable) {
					view.setEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onRightButtonClick(View view) {

		// Any earlier task is cancelled before a new one starts, so the field always refers to the
		// newest task.
		closeKeyboard();
		cancelThread();
		startThread();
	}

	private void startThread() {
		// Passes doAuthentication true and allowOfflineLogin false; the terms text, header and all
		// six rows are the views to disable.
		createUserThread = new CreateUserThread(getActivity(), this, MMMApplication.getConfiguration(), getSignupData(), progressText, progressBar, true,
				false, touText, header, ageView, initialWeightView, heightView, genderView, countryView, diabetesTypeView);
		createUserThread.execute(new Void[0]);
	}

	private void cancelThread() {
		if (createUserThread != null) {
			// cancel(true) requests interruption; the task checks isCancelled after the server
			// reply and returns null if set.
			createUserThread.cancel(true);
			createUserThread = null;
		}
	}

	private void initWeightItems() {
		if (weightItems == null) {
			UnitDataHolder unit = getSignupData().getInitialWeightUnit();
			// One entry per whole kilogram from WEIGHT_START_KG to WEIGHT_END_KG inclusive, 555 in
			// all. Labels use the unit in effect at the first build and are not rebuilt later.
			weightItems = new CharSequence[WEIGHT_END_KG - WEIGHT_START_KG + 1];
			for (int i = 0; i < weightItems.length; i++) {
				weightItems[i] = Utils.formatValue(DataUtils.convertValue(i + WEIGHT_START_KG, Units.Kilogram, unit.getUnit()), unit.getDecimals()) + " " //$NON-NLS-1$
						+ unit.getName();
			}
		}
	}

	private void initHeightList() {
		if (heightItems == null) {
			UnitDataHolder unit = getSignupData().getHeightUnit();
			// 250 entries, for 1 to 250 cm inclusive, each labelled in the height unit in effect
			// at the first build.
			heightItems = new CharSequence[HEIGHT_END_CM - HEIGHT_START_CM + 1];
			for (int i = 0; i < heightItems.length; i++) {
				heightItems[i] = Utils.formatValue(DataUtils.convertValue(i + HEIGHT_START_CM, Units.Centimeter, unit.getUnit()), unit.getDecimals()) + " " //$NON-NLS-1$
						+ unit.getName();
			}
		}
	}

	private void initGenderList() {
		if (genderItems == null) {
			// Order matters: the gender click handler treats index 0 as female.
			genderItems = new CharSequence[2];
			genderItems[0] = getResources().getString(R.string.gender_Female);
			genderItems[1] = getResources().getString(R.string.gender_male);
		}
	}

	private void initCountryItems() {
		if (countryItems == null) {
			// Order matters: the country click handler treats index 0 as Sweden.
			countryItems = new CharSequence[2];
			countryItems[0] = getString(R.string.signup_personal_info_country_database_selection_sweden);
			countryItems[1] = getString(R.string.signup_personal_info_country_database_selection_uk);
		}
	}

	private void initDiabetesTypeItems() {
		if (diabetesTypeItems == null) {
			// Order must match the switch in the diabetes type click handler, index 0 to 4.
			diabetesTypeItems = new CharSequence[5];
			diabetesTypeItems[0] = getString(R.string.signup_personal_info_diabetes_type_type_1);
			diabetesTypeItems[1] = getString(R.string.signup_personal_info_diabetes_type_type_2);
			diabetesTypeItems[2] = getString(R.string.signup_personal_info_diabetes_type_prediabetes);
			diabetesTypeItems[3] = getString(R.string.signup_personal_info_diabetes_type_other);
			diabetesTypeItems[4] = getString(R.string.signup_personal_info_diabetes_type_none);
		}
	}
}
