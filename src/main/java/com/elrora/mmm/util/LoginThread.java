/*
 * Runs the login sequence on an AsyncTask worker thread and reports progress and the outcome on
 * the UI thread. doInBackground checks the credentials and opens or upgrades the patient database
 * through PatientDBHelper, which reports upgrade progress back through the ProgressUpdater methods
 * at the end of the class. It then either accepts an offline login from a stored local patient, or
 * authenticates with the server and synchronizes. The outcome becomes a single integer result
 * code, or null on cancellation. onPostExecute maps that code to toasts, hidden progress views and
 * a LoginResultListener callback, while onProgressUpdate drives the progress bar and text given to
 * the constructor.
 */
package com.elrora.mmm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.configuration.Configuration;
import com.elrora.data.AuthenticationResult;
import com.elrora.data.InvalidCredentialsException;
import com.elrora.data.NewVersionCodeException;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.ProgressUpdater;
import com.elrora.data.ServerCommunication;
import com.elrora.data.WebAccountNotInitializedException;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginThread extends AsyncTask<Void, Integer, Integer> implements
		ProgressUpdater {

	private static final Logger LOG = LoggerFactory.getLogger(LoginThread.class);

	/**
	 * Result codes are 0 followed by distinct powers of two, and each is used as a separate switch
	 * case. Each run of doInBackground returns one of them, or null when cancelled.
	 */
	public static final int RESULT_NO_CREDENTIALS = 0;
	public static final int RESULT_OK = 1;
	public static final int RESULT_OK_NO_NETWORK = 1 << 1;
	public static final int RESULT_CONNECTION_PROBLEM = 1 << 2;
	public static final int RESULT_ACCOUNT_NOT_INITIALIZED = 1 << 3;
	public static final int RESULT_NEW_VERSION = 1 << 4;
	public static final int RESULT_WRONG_CREDENTIALS = 1 << 5;
	public static final int RESULT_AUTENTICATION_FAILED = 1 << 7;
	public static final int RESULT_AUTENTICATION_FAILED_INVALID_DEVICE_ID = 1 << 8;
	public static final int RESULT_AUTENTICATION_FAILED_TOO_MANY_DEVICES = 1 << 9;
	public static final int RESULT_AUTENTICATION_FAILED_UNVERIFIED_DEVICE_ID = 1 << 10;

	/**
	 * Progress codes go in the first slot of publishProgress. For PROGRESS_UPGRADING_DATABASE, an
	 * optional second value is a percentage that onProgressUpdate clamps to 0..100.
	 */
	public static final int PROGRESS_UPGRADING_DATABASE = 7;
	public static final int PROGRESS_UPGRADING_DATABASE_MARQUEE = 8;
	public static final int PROGRESS_SYNCHRONIZING = 9;
	public static final int PROGRESS_AUTHENTICATING = 10;

    /**
     * 64 equals 1 << 6, the one bit not used by the result codes, so it can share the result
     * switch in onPostExecute.
     */
    public static final int NEW_TERMS_OF_USE = 64;

	/**
	 * When true, online and not in debug mode, server authentication runs before synchronization.
	 * It also stops an offline login from succeeding unless debug is on.
	 */
	private final boolean doAuthentication;
	/**
	 * Allows RESULT_OK_NO_NETWORK both when offline with a local patient and when synchronization
	 * throws IllegalStateException with a local patient.
	 */
	private final boolean allowOfflineLogin;

	protected final Context context;
	private final LoginResultListener loginResultListener;
	private final Configuration configuration;
	/**
	 * first must be non-empty for any login attempt. first and second are passed in that order to
	 * authentication, synchronization and writeCredentials.
	 */
	protected Pair<String, String> credentials;
    private final TextView progressText;
	private final ProgressBar progressBar;

	/**
	 * These two flags are combined as !isLoggedOut && isFirstLogin on most reset paths.
	 * isFirstLogin is also passed on to doLogin.
	 */
	private final boolean isLoggedOut;
	private final boolean isFirstLogin;

	/**
	 * Called only from onPostExecute, so on the UI thread. Every call site checks first that a
	 * listener is set.
	 */
	public interface LoginResultListener  {
		public void doLogin(boolean isFirstLogin);
		public void authenticationFailed(int resultCode);
		public void showTermsOfUse(boolean fromLogin);
        public void cancelLogin();
        public void onForgotPasswordClick();
   }


	/**
	 * Only stores the arguments. The progress views must be non-null because onPreExecute,
	 * onProgressUpdate and stopProgressIndication use them without checks.
	 */
	public LoginThread(Context context,
					   LoginResultListener callback,
					   Configuration configuration,
					   Pair<String, String> credentials,
					   TextView progressText,
					   ProgressBar progressBar,
					   boolean isLoggedOut,
					   boolean isFirstLogin,
					   boolean checkforNewConditions,
   					       boolean doAuthentication,
   					       boolean allowOfflineLogin
	) {
		this.context = context;
		this.loginResultListener = callback;
		this.configuration = configuration;
		this.credentials = credentials;
		this.progressText = progressText;
		this.progressBar = progressBar;
		this.isLoggedOut = isLoggedOut;
		this.isFirstLogin = isFirstLogin;
		this.doAuthentication = doAuthentication;
		this.allowOfflineLogin = allowOfflineLogin;


	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		Integer resultCode;
		LOG.trace("Starting login thread.");

		// A null or empty first credential ends the run with RESULT_NO_CREDENTIALS before the
		// database or the network is touched.
		if (credentials == null || credentials.first == null
				|| credentials.first.equalsIgnoreCase("")) {
			resultCode = RESULT_NO_CREDENTIALS;
		} else {
			// Shows the database-upgrade text at 0% before getInstance, which receives this object
			// as its progress updater and may report progress during the upgrade.
			publishProgress(PROGRESS_UPGRADING_DATABASE, 0);
			// Returning null while cancelled does no harm: AsyncTask then calls onCancelled
			// instead of onPostExecute.
			if (isCancelled()) {
				LOG.info("Login thread cancelling.");
				resultCode = null;
			} else {
				// Upgrade and load current patient
				PatientDBHelper patientDB = PatientDBHelper.getInstance(context,
						configuration, this);

				if (isCancelled()) {
					LOG.info("Login thread cancelling.");
					resultCode = null;
				} else {
					// In debug mode, a default patient is inserted when none can be loaded, so the
					// steps below always have a local patient.
					if (configuration.isDebug() && !patientDB.loadCurrentPatientId()) {
						LOG.info("Creating default patient.");
						patientDB.insertDefaultPatient();
					}

					publishProgress(PROGRESS_SYNCHRONIZING);
					// Synchronize and load current patient
					final boolean offlineLogin = !isNetworkAvailable();
					// Offline with a local patient. Because && binds tighter than ||, offline with
					// allowOfflineLogin true and doAuthentication false gives
					// RESULT_OK_NO_NETWORK. Offline with doAuthentication true outside debug gives
					// RESULT_CONNECTION_PROBLEM.
					if (offlineLogin && patientDB.loadCurrentPatientId()) {
						LOG.info("No network available.");
						if (configuration.isDebug()) {
							configuration.writeCredentials(context, credentials.first, credentials.second);
						}

						resultCode = (allowOfflineLogin && !doAuthentication || configuration.isDebug()) ? RESULT_OK_NO_NETWORK
								: RESULT_CONNECTION_PROBLEM;
					} else {
						// Network is available or there is no local patient to fall back on

						try {
							if (!configuration.isDebug()) {
								// Reached when offline with no local patient to fall back on.
								if (offlineLogin) {
									resultCode = RESULT_CONNECTION_PROBLEM;
								} else {
									// Starts as Ok so that skipping authentication counts as
									// passing it.
									AuthenticationResult authResult = AuthenticationResult.Ok;

									if (doAuthentication) {
										LOG.info("Starting authentication.");
										publishProgress(PROGRESS_AUTHENTICATING, 0);
										try {
			                                String deviceId = configuration.getDeviceId(context);
			                                LOG.info("Device id is '{}'.", deviceId);
											// Each failing result returns at once, skipping
											// synchronization. Only Ok, or a value handled by
											// default, continues.
											authResult = ServerCommunication.doubleAuthentication(
													context, getConfiguration(), credentials.first,
													credentials.second, deviceId);

											/*
											 * If the user is not authenticated it's no use
											 * to continue
											 */
											switch (authResult) {
											case InvalidCredentials:
												resultCode = RESULT_WRONG_CREDENTIALS;
												LOG.warn("Unable to authenticate user. Invalid credentials.");
												return resultCode;
											case InvalidDeviceId:
												LOG.warn("Unable to authenticate user. Invalid device id.");
												resultCode = RESULT_AUTENTICATION_FAILED_INVALID_DEVICE_ID;
												return resultCode;
											case UnapprovedDeviceId:
												LOG.warn("Unable to authenticate user. Unvarified device id.");
												resultCode = RESULT_AUTENTICATION_FAILED_UNVERIFIED_DEVICE_ID;
												return resultCode;
											case TooManyDevices:
												LOG.warn("Unable to authenticate user. Too many devices.");
												resultCode = RESULT_AUTENTICATION_FAILED_TOO_MANY_DEVICES;
												return resultCode;
											case Ok:
												LOG.info("User authenticated.");
												break;
											case Error:
												resultCode = RESULT_AUTENTICATION_FAILED;
												return resultCode;
											default:
												break;
											}
										} catch (IllegalStateException ise) {
											LOG.error("Authentication failed.", ise);
											resultCode = RESULT_AUTENTICATION_FAILED;
											return resultCode;
										}
									}

									// Only authenticated users or user that do not require
									// authentication reach past this point.

									publishProgress(PROGRESS_SYNCHRONIZING);
									LOG.info("Starting synchronization.");
									// On true, the credentials are saved and the role is
									// refreshed. On false, the result is RESULT_WRONG_CREDENTIALS.
									if (patientDB.StartServerOperation(credentials.first,
											credentials.second, false)) {
										LOG.debug("Synchronization successful."
												+ " Saving credetials.");
										// Synchronization is ok
										configuration.writeCredentials(context,
												credentials.first, credentials.second);

										// The role is logged inside a try so that a failed lookup
										// or date format only writes to the log and never aborts a
										// successful login.
										try {
											LOG.info("Updating user role. Current user role is '{}'. Role expiration date is {}.",
													configuration.getCurrentRole(context).getRoleStringRepresentation(),
													Utils.formatDate("yyyy-MM-dd HH:mm", configuration.getCurrentRoleExpirationDate(context).getTime()));
										} catch (ParseException ex) {
											LOG.error("Unable to format role expiration date for logging.", ex);
										} catch (Exception e) {
											LOG.error("Unable to log current role and/or role expiration date.", e);
										}

										// Runs between the two log blocks, so the log shows the
										// role before and after the update.
										configuration.updateCurrentRole(context);

										try {
											LOG.info("User role updated. User role is '{}'. Role expiration date is {}.",
													configuration.getCurrentRole(context).getRoleStringRepresentation(),
													Utils.formatDate("yyyy-MM-dd HH:mm", configuration.getCurrentRoleExpirationDate(context).getTime()));
										} catch (ParseException ex) {
											LOG.error("Unable to format role expiration date for logging.", ex);
										} catch (Exception e) {
											LOG.error("Unable to log current role and/or role expiration date.", e);
										}

										resultCode = RESULT_OK;
									} else {
										// Synchronization with server failed
										resultCode = RESULT_WRONG_CREDENTIALS;
									}
								}
							} else {
								// Debug mode with a network, or without a local patient, stores
								// the credentials and succeeds with no server contact.
								configuration.writeCredentials(context, credentials.first, credentials.second);
								resultCode = RESULT_OK;
							}

						} catch (IllegalStateException e) {
							LOG.error("Connection problem during login.", e);
							// If we failed on the synchronization, but have a patient at
							// hand.
							if (patientDB.loadCurrentPatientId()) {
								LOG.info("Proceeding with login although synchronization was unsuccessfull.");

								resultCode = allowOfflineLogin ? RESULT_OK_NO_NETWORK
										: RESULT_CONNECTION_PROBLEM; // We have a patient
																		// at hand, login
																		// it..
							} else {
								// No patient at hand. Can't proceed.
								resultCode = RESULT_CONNECTION_PROBLEM;
							}

						} catch (WebAccountNotInitializedException e) {
							LOG.error("Web account is not initialized.", e);
							resultCode = RESULT_ACCOUNT_NOT_INITIALIZED;
						} catch (NewVersionCodeException e) {
							LOG.info("New version detected.", e);
							resultCode = RESULT_NEW_VERSION;
						} catch (InvalidCredentialsException e) {
							LOG.info("Invalid credentials detected.", e);
							resultCode = RESULT_WRONG_CREDENTIALS;
						}
					}
				}
			}
		}

		return resultCode;
	}



    /**
     * Runs on the UI thread instead of onPostExecute once the task is cancelled.
     */
    @Override
    protected void onCancelled(Integer result) {
        super.onCancelled(result);

        LOG.info("Login thread cancelled.");
        resetLogin(!isLoggedOut && isFirstLogin);

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // A null result only arrives here if the task finished without being flagged as cancelled.
        if (result == null) {
            LOG.error("Result from login thread is null.");

			resetLogin(!isLoggedOut && isFirstLogin);
            return;
        }

		switch (result) {
			// Both success codes hide the progress views, reload the current patient id in the
			// shared helper, and then hand over to the listener.
			case RESULT_OK:
			case RESULT_OK_NO_NETWORK:
				stopProgressIndication();

				PatientDBHelper.getInstance(context, configuration)
						.loadCurrentPatientId();
				if (loginResultListener != null) {
					loginResultListener.doLogin(isFirstLogin);
				}
				else {
                        LOG.error("Login ok, but no listener set to handle.");
						resetLogin(!isLoggedOut && isFirstLogin);
				}
				break;

            // Resets with false, unlike the other paths, before the listener shows the terms of
            // use.
            case NEW_TERMS_OF_USE :
				resetLogin(false);
				if (loginResultListener != null) {
					loginResultListener.showTermsOfUse(true);
				} else {
					LOG.error("New terms of use detected @ login, but no listener set to handle.");
				}
				break;

			// This group shows a toast for the code, then resets the screen.
			case RESULT_ACCOUNT_NOT_INITIALIZED: // Fall through
			case RESULT_CONNECTION_PROBLEM: // Fall through
			case RESULT_NO_CREDENTIALS: // Fall through
			case RESULT_WRONG_CREDENTIALS: // Fall through
			case RESULT_AUTENTICATION_FAILED:
                showFailedMessage(result);

                    resetLogin(!isLoggedOut && isFirstLogin);
                    break;

				// A new version only shows a toast, then continues the login exactly as RESULT_OK
				// does.
				case RESULT_NEW_VERSION:
					Toast toast = Toast.makeText(context, R.string.newversion, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					stopProgressIndication();

				PatientDBHelper.getInstance(context, configuration)
						.loadCurrentPatientId();
				if (loginResultListener != null) {
					loginResultListener.doLogin(isFirstLogin);
				}
				else {
					LOG.error("New version detected @ login, but no listener set to handle.");
					resetLogin(!isLoggedOut && isFirstLogin);
				}
				break;

			// The device-related failures pass the exact code on, so the listener can tell them
			// apart.
			case RESULT_AUTENTICATION_FAILED_INVALID_DEVICE_ID:
			case RESULT_AUTENTICATION_FAILED_TOO_MANY_DEVICES:
			case RESULT_AUTENTICATION_FAILED_UNVERIFIED_DEVICE_ID:
				resetLogin(!isLoggedOut && isFirstLogin);

			if (loginResultListener != null) {
				loginResultListener.authenticationFailed(result);
			}
			else {
						LOG.error("Authentication failed with invalid device id @ login, but no listener set to handle.");
			}
			break;

                // Any code without its own case only resets the login screen.
                default:
                    resetLogin(!isLoggedOut && isFirstLogin);
                    break;
            }
    }

    /**
     * Protected and non-final so that subclasses can extend it. Here it only hides and resets the
     * progress views.
     */
    protected void resetLogin(boolean userNameEnabled) {
        stopProgressIndication();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.progressText.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (values != null && values.length > 0) {
            switch (values[0]) {
                case PROGRESS_UPGRADING_DATABASE:
                    // Resets to 0 first, so a call without a percentage restarts the bar.
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    this.progressText.setText(context.getResources()
                            .getString(R.string.login_db_upgrade));
                    if (values.length > 1) {
                        this.progressBar.setProgress(Math.min(Math.max(0, values[1]), 100));
                    }
                    break;
                case PROGRESS_UPGRADING_DATABASE_MARQUEE:
                    this.progressText.setText(context.getResources().getString(
                            R.string.login_db_upgrade));
                    progressBar.setIndeterminate(true);

                    break;
                case PROGRESS_SYNCHRONIZING:
                    progressBar.setIndeterminate(true);
                    this.progressText.setText(context.getResources().getString(
                            R.string.login_sync));

                    break;
                case PROGRESS_AUTHENTICATING:
                    progressBar.setIndeterminate(true);
                    progressText.setText(context.getResources().getString(
                            R.string.login_authentication_progress_text));
                    break;
            }
        }
    }

	protected final Configuration getConfiguration() {
		return configuration;
	}

	protected final LoginResultListener getLoginResultListener() {
		return loginResultListener;
	}

	/**
	 * Returns true only when an active network exists and reports that it is connected.
	 */
	protected final boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		return true;
	}

	private void stopProgressIndication() {
		// INVISIBLE keeps the layout space, and resetting the bar lets the next run start
		// determinate at 0.
		this.progressText.setVisibility(View.INVISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);
		this.progressBar.setIndeterminate(false);
		this.progressBar.setProgress(0);
	}

	private void showFailedMessage(int resultCode) {
		Integer messageResourceId = null;
		// Codes with no mapping leave messageResourceId null, so no toast is shown.
		switch (resultCode) {
		case RESULT_CONNECTION_PROBLEM:
			messageResourceId = R.string.login_connection_failed_text;
			break;
		case RESULT_NO_CREDENTIALS:
		case RESULT_WRONG_CREDENTIALS:
			messageResourceId = R.string.login_failed_text;
			break;
		case RESULT_ACCOUNT_NOT_INITIALIZED:
			messageResourceId = R.string.web_account_not_initialized_message_text;
			break;
		case RESULT_AUTENTICATION_FAILED:
			messageResourceId = R.string.login_authentication_failed_error_msg;
		}

		if (messageResourceId != null) {
			Toast toast = Toast.makeText(context, messageResourceId, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

	}

	@Override
	public void updateProgress(int progress) {
		publishProgress(PROGRESS_UPGRADING_DATABASE, progress);
	}

	@Override
	public void setMarquee() {
		publishProgress(PROGRESS_UPGRADING_DATABASE_MARQUEE);
	}

}
