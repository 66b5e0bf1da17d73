/*
 * Keeps the user's login, password, role and role expiry in a private Android properties file, and
 * returns fixed service URLs and build-type flags. The constructor puts in defaults, reloads the
 * saved file over them and writes the merged set back, so saved values win over defaults. Readers
 * reload the file before they answer. Writers change the in-memory Properties and then store the
 * whole set. Subclasses supply the server role lookup, the logger and the product data.
 */
package com.elrora.configuration;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

public abstract class Configuration
{
	private static final String PasswordKey = "password";
	private static final String UsernameKey = "login";
	private static final String RoleKey = "ConfigurationRoleKey";
	private static final String RoleExpirationKey = "ConfigurationRoleExpirationKey";
	private static final String ConfigFileComment = "application properties";
	/**
	 * In-memory copy of the file. Reads reload the file into it, and each store writes every key
	 * it holds, including keys that were loaded earlier and never changed.
	 */
	private final Properties properties = new Properties();
	private final Configurations currentConfiguration;
	private final String baseUrl;
	private final String getSoftwareVersionUrl;
	private final String installationVersionUrl;
	private final String synchronizationUrl;
	private final String createUserUrl;
	private final String configurationFilename;
	private final String systemRoleUrl;
	private final String upgradeUrlFormatString;
	private final String checkConditionApprovalUrl;
	private final String mobileDoorlUrl_sv;
	private final String mobileDoorlUrl_uk;
	private final String approveLatestUserAgreement;
	private final String verifyPurchaseUrl;
	private final String createUserServiceUrl;
	private final String doubleAuthenticationUrl;

	/**
	 * Defaults go in first so that every key is still set when the file is missing or unreadable,
	 * as on a first run where openFileInput fails and the exception is only printed. Any key
	 * present in the file then overwrites its default.
	 */
	protected Configuration(final Configurations currentConfiguration,
			final SystemRoles defaultRole,
			final String defaultRoleExpirationDate,
			final String baseUrl,
			final String getSoftwareVersionUrl,
			final String installationVersionUrl,
			final String synchronizationUrl,
			final String createUserUrl,
			final String configurationFilename,
			final String systemRoleUrl,
			final String upgradeUrlFormatString,
			final String checkConditionApprovalUrl,
			final String mobileDoorlUrl_sv,
			final String mobileDoorlUrl_uk, 
			final String approveLatestUserAgreement,
			final String verifyPurchaseUrl,
			final String createUserServiceUrl,
			final String doubleAuthenticationUrl,
			Context context)
	{
		this.currentConfiguration = currentConfiguration;
		this.baseUrl = baseUrl;
		this.getSoftwareVersionUrl = getSoftwareVersionUrl;
		this.installationVersionUrl = installationVersionUrl;
		this.synchronizationUrl = synchronizationUrl;
		this.createUserUrl = createUserUrl;
		this.configurationFilename = configurationFilename;
		this.systemRoleUrl = systemRoleUrl;
		this.upgradeUrlFormatString = upgradeUrlFormatString;
		this.checkConditionApprovalUrl = checkConditionApprovalUrl;
		this.mobileDoorlUrl_sv = mobileDoorlUrl_sv;
		this.mobileDoorlUrl_uk = mobileDoorlUrl_uk;
		this.approveLatestUserAgreement = approveLatestUserAgreement;
		this.verifyPurchaseUrl = verifyPurchaseUrl;
		this.createUserServiceUrl = createUserServiceUrl;
		this.doubleAuthenticationUrl = doubleAuthenticationUrl;

		properties.put(UsernameKey, "");
		properties.put(PasswordKey, "");
		properties.put(RoleKey, defaultRole.getRoleStringRepresentation());
		properties.put(RoleExpirationKey, defaultRoleExpirationDate);
		
		// This must come after the defaults and before the store. Otherwise the saved values on
		// disk would be replaced by the defaults.
		updateProperties(context);
		storeProperties(context);
	}

	/**
	 * Scans every role without stopping, so the last match would win, but the role strings are
	 * distinct. Null or an unlisted string gives Unknown, and so does the empty string, which is
	 * Unknown's own representation.
	 */
	private static SystemRoles getRoleFromString(final String roleStringRepresentation)
	{
		SystemRoles theRole = SystemRoles.Unknown;

		for (SystemRoles role : SystemRoles.values())
		{
			if (role.getRoleStringRepresentation().equals(roleStringRepresentation))
			{
				theRole = role;
			}
		}
		return theRole;
	}

	/**
	 * Loads over the current keys without clearing them, so a key missing from the file keeps its
	 * in-memory value. Any IOException, including a missing file, is printed, and the in-memory
	 * values stay as they were.
	 */
	private void updateProperties(Context context){
		InputStream inputStream = null;
		try {
			inputStream = context.getApplicationContext().openFileInput(configurationFilename);
			properties.load(inputStream);
		} catch (IOException e) {
            e.printStackTrace();
		} finally {
			closeQuietly(inputStream);
		}
	}

	/**
	 * Skips null so that callers can pass a stream whose open failed. Close errors are printed,
	 * not thrown.
	 */
	private static void closeQuietly(java.io.Closeable stream){
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites the whole file in private mode with all current keys. Failures are only printed, so
	 * callers get no signal that the write did not happen.
	 */
	private void storeProperties(Context context){
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(configurationFilename, Context.MODE_PRIVATE);
			properties.store(fos, ConfigFileComment);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			closeQuietly(fos);
		}
	}

	/**
	 * Reloads first so the role on disk is what gets matched. The key always exists because the
	 * constructor put a default for it.
	 */
	public final SystemRoles getCurrentRole(Context context)
	{
		updateProperties(context);
		return getRoleFromString(properties.get(RoleKey).toString());
	}

	/**
	 * The stored text must match yyyy-MM-dd HH:mm:ss and is read in the device's default time
	 * zone. Any other text makes parse throw ParseException to the caller.
	 */
	public final Calendar getCurrentRoleExpirationDate(Context context) throws ParseException
	{
		updateProperties(context);
		Calendar expirationDate = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		expirationDate.setTime(df.parse(properties.get(RoleExpirationKey).toString()));
		return expirationDate;
	}

	/**
	 * Only a role that SystemRoles recognises is saved, along with the server's expiry text
	 * exactly as given. An Unknown answer leaves the stored role and expiry as they were and is
	 * only logged.
	 */
	public final void updateCurrentRole(Context context)
	{
		final RoleDataHolder roleFromServer = getRoleFromServer(context);
		final SystemRoles serverRole = getRoleFromString(roleFromServer.roleStringRepresentation);

		if (serverRole != SystemRoles.Unknown)
		{
			properties.put(RoleKey, serverRole.getRoleStringRepresentation());
			properties.put(RoleExpirationKey, roleFromServer.expirationDate);
			storeProperties(context);
		}
		else
		{
			getLogger().warn("Unknown role from server: '{}'.", roleFromServer);
		}
	}
	public final void writeCredentials(Context context, final String username, final String password)
	{
		// Properties does not accept null values, so a null argument is stored as the empty
		// string.
		properties.put(UsernameKey, username == null ? "" : username);
		properties.put(PasswordKey, password == null ? "" : password);
		// Only the username goes to the log.
		getLogger().debug("Writing credentials. Username is '{}'.", username);
		storeProperties(context);
	}

	/**
	 * Called by updateCurrentRole, which matches the returned holder's role string against the
	 * SystemRoles representations.
	 */
	protected abstract RoleDataHolder getRoleFromServer(final Context context);

	protected abstract Logger getLogger();

	/**
	 * Reloads the file first. The pair holds the username first and the password second.
	 */
	public final Pair<String, String> readCredentials(Context context)
	{
		updateProperties(context);
		return new Pair<>(properties.get(UsernameKey).toString(), properties.get(PasswordKey).toString());
	}

	/**
	 * Reads the current username from the file, then writes it back with an empty password, which
	 * also stores every other key.
	 */
	public final void clearPassword(Context context)
	{
		final Pair<String, String> credentials = readCredentials(context);
		writeCredentials(context, credentials.first, "");
	}
	
	public final String getBaseUrl(){
		return this.baseUrl;
	}
	
	public final String getGetSoftwareVersionUrl(){
		return this.getSoftwareVersionUrl;
	}
	
	public final String getInstallationVersionUrl(){
		return this.installationVersionUrl;
	}
	
	public final String getSynchronizationUrl(){
		return this.synchronizationUrl;
	}
	
	public final String getCreateUserUrl(){
		return this.createUserUrl;
	}
	
	public final String getSystemRoleUrl(){
		return this.systemRoleUrl;
	}
	
	public final String getUpgradeUrl(Context context){
		String upgradeUrl = this.upgradeUrlFormatString;
		return upgradeUrl;
	}
	
	public final String getCheckConditionApprovalUrl(){
		return this.checkConditionApprovalUrl;
	}
	public final String getApproveLatestUserAgreementUrl(){
		return this.approveLatestUserAgreement;
	}
	
	/**
	 * true selects the _uk URL and false the _sv URL.
	 */
	public final String getMobileDoorUrl(final boolean isUK){
		return isUK ? mobileDoorlUrl_uk : mobileDoorlUrl_sv;
	}
	
	public final String getVerifyPurchaseUrlUrl(){
		return this.verifyPurchaseUrl;
	}
	
	public final String getCreateUserServiceUrl(){
		return this.createUserServiceUrl;
	}
	
	public final String getDoubleAuthenticationUrl(){
		return doubleAuthenticationUrl;
	}
	
	/**
	 * Staging and Production make both isDebug and isTest return false.
	 */
	public final boolean isDebug()
	{
		return currentConfiguration == Configurations.Debug;
	}
	
	public final boolean isTest()
	{
		return currentConfiguration == Configurations.Test;
	}

    public abstract SystemConfigurations getSystemConfiguration();

    public abstract int getPaymentDurationForProduct(final String productName);

    public abstract List<String> getProductsList();
	
	/**
	 * Tries the Wi-Fi MAC address first and falls back to the Android id. The result always starts
	 * with DTS.
	 */
	public final String getDeviceId(Context context)
	{
		String deviceId = "NO_ID";
        try
        {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            deviceId = wm.getConnectionInfo().getMacAddress();
        } catch (Exception ex) {
            getLogger().error("Unable to get WIFI MAC address as device id.", ex);
        }

		// Fall back to the Android id when no MAC address is available
		if(deviceId == null || "NO_ID".equals(deviceId) || "02:00:00:00:00:00".equals(deviceId)) {
			// Reached for a null MAC, for the NO_ID value left when the Wi-Fi lookup threw, or for
			// the listed fixed address.
			try {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}catch(Exception ex){
				getLogger().error("Unable to get Android id as device id.", ex);
			}
		}
		// If both lookups throw, the result is DTSNO_ID. If the MAC step returned the listed fixed
		// address and the fallback then throws, that address is kept behind DTS.
		return "DTS" + deviceId;
	}

	/**
	 * Build type that isDebug and isTest check.
	 */
	public enum Configurations
	{
		Debug, Test, Staging, Production
	}
}
