/*
 * Builds the app's single configuration object. A static initializer picks the sync server and web
 * addresses for the environment fixed in CurrentConfiguration, builds each sync-service endpoint
 * from one base address, and fills two parallel product tables. getInstance passes all these
 * values to the Configuration superclass once and reuses that instance afterwards. The overrides
 * supply the role lookup through ServerCommunication, a lazily created logger, the system type,
 * and a mapping from product id to payment months.
 */
package com.elrora.mmmminisystem;

import android.content.Context;
import android.util.Pair;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.RoleDataHolder;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemRoles;
import com.elrora.data.ServerCommunication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMMConfiguration extends Configuration {

	/**
	 * Only passed to the superclass constructor as the configuration file name.
	 */
	private static final String ConfigurationFilename = "app.conf";

	/**
	 * A constant, so only the matching case of the static initializer's switch runs; changing it
	 * changes every derived address at once.
	 */
	private static final Configurations CurrentConfiguration = Configurations.Production;

	/**
	 * Created on first use by getLogger rather than at class load.
	 */
	private static Logger LOG = null;

	private static SystemRoles defaultRole;
	private static String defaultRoleExpirationDate;

	private static String baseUrl;
	private static String getSoftwareVersionUrl;
	private static String installationVersionUrl;
	private static String synchronizationUrl;
	private static String createUserUrl;
	private static String systemRoleUrl;
	private static String upgradeUrlFormatString;
	private static String checkConditionApprovalUrl;
	private static String approveLatestUserAgreement;
	private static String mobileDoorUrl_uk;
	private static String mobileDoorUrl_sv;
	private static String verifyPurchaseUrl;
	private static String createUserServiceUrl;
	private static String doubleAuthenticationUrl;

	/**
	 * Set once by getInstance; the Context given on that first call is the one the superclass
	 * receives.
	 */
	private static MMMConfiguration instance;

	/**
	 * Bounds both product lists and the index check in getPaymentDurationForProduct, so it must
	 * equal the number of entries added below.
	 */
	private static final int NUM_PRODUCTS = 4;
	/**
	 * PRODUCT_LIST and PRODUCT_LIST_PAYMENT_DURATION are parallel: the id at index i pays for the
	 * months at index i, e.g. index 2 holds the 6-month id and the value 6.
	 */
	private static final List<String> PRODUCT_LIST = new ArrayList<String>(NUM_PRODUCTS);
	private static final List<Integer> PRODUCT_LIST_PAYMENT_DURATION = new ArrayList<Integer>(NUM_PRODUCTS);

	static {
		// Empty, so each endpoint below is just baseUrl followed by its path; a value such as
		// ":8080" would be inserted between them.
		String servicePort = "";
		String addToSaveUrl = "";

		String addToCreateUserUrl = "";
		String mobileWebBaseUrl = "http://localhost";

		SystemRoles currDefaultRole = SystemRoles.LimitedPatient;
		Calendar roleExpireDate = Calendar.getInstance();

		switch (CurrentConfiguration) {
		case Production:
			// The system property "mmm.sync.url" points the app at another sync server.
			addToSaveUrl = System.getProperty("mmm.sync.url", "https://mobile.sync.example");

			addToCreateUserUrl = "https://www.web.example/Account/Register";
			currDefaultRole = SystemRoles.LimitedPatient;

			mobileWebBaseUrl = "https://www.web.example";
			break;
		case Test:
			addToSaveUrl = "http://testmobile.sync.example";

			addToCreateUserUrl = "http://test.web.example/Account/Register";
			currDefaultRole = SystemRoles.LimitedPatient;

			mobileWebBaseUrl = "http://test.web.example";
			break;
		case Staging:
			addToSaveUrl = "http://stagingmobile.sync.example";

			addToCreateUserUrl = "https://staging.web.example/Account/Register";
			currDefaultRole = SystemRoles.LimitedPatient;

			mobileWebBaseUrl = "https://staging.web.example";
			break;
		}

		defaultRole = currDefaultRole;
		// Formats the moment the class is initialized, as yyyy-MM-dd HH:mm:ss, and uses it as the
		// default role's expiration.
		defaultRoleExpirationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(roleExpireDate.getTime());

		baseUrl = addToSaveUrl;
		getSoftwareVersionUrl = baseUrl + servicePort + "/SyncService.svc/GetSoftwareVersion";
		installationVersionUrl = baseUrl + servicePort + "/SyncService.svc/GetInstallationNumber";
		synchronizationUrl = baseUrl + servicePort + "/SyncService.svc/Synchronize";
		createUserUrl = addToCreateUserUrl;
		systemRoleUrl = baseUrl + servicePort + "/SyncService.svc/GetRole";
		// Ends in '?' so query parameters can be appended directly.
		upgradeUrlFormatString = mobileWebBaseUrl + "/Payment/MobilePay?";
		checkConditionApprovalUrl = baseUrl + servicePort + "/SyncService.svc/CheckConditionApproval";
		approveLatestUserAgreement = baseUrl + servicePort + "/SyncService.svc/ApproveLatestUserAgreement";
		mobileDoorUrl_uk = mobileWebBaseUrl + "/agr/en";
		mobileDoorUrl_sv = mobileWebBaseUrl + "/agr/sv";
		verifyPurchaseUrl = baseUrl + servicePort + "/SyncService.svc/VerifyAndroidPurchase";
		createUserServiceUrl = baseUrl + servicePort + "/SyncService.svc/MobileUserCreation";
		doubleAuthenticationUrl = baseUrl + servicePort + "/SyncService.svc/DoubleAuthentication";

		PRODUCT_LIST.add("com.elrora.mmm.triabetesplus1month");
		PRODUCT_LIST.add("com.elrora.mmm.triabetesplus3month");
		PRODUCT_LIST.add("com.elrora.mmm.triabetesplus6month");
		PRODUCT_LIST.add("com.elrora.mmm.triabetesplus12month");

		PRODUCT_LIST_PAYMENT_DURATION.add(1);
		PRODUCT_LIST_PAYMENT_DURATION.add(3);
		PRODUCT_LIST_PAYMENT_DURATION.add(6);
		PRODUCT_LIST_PAYMENT_DURATION.add(12);

	}

	/**
	 * Private so instances come only from getInstance; the argument order must match the
	 * superclass constructor's parameters, which take the sv door address before the uk one.
	 */
	private MMMConfiguration(Context context) {
		super(CurrentConfiguration, defaultRole, defaultRoleExpirationDate, baseUrl, getSoftwareVersionUrl,
				installationVersionUrl, synchronizationUrl, createUserUrl, ConfigurationFilename, systemRoleUrl,
				upgradeUrlFormatString, checkConditionApprovalUrl, mobileDoorUrl_sv, mobileDoorUrl_uk,
				approveLatestUserAgreement, verifyPurchaseUrl, createUserServiceUrl, doubleAuthenticationUrl, context);
	}

	/**
	 * Synchronized so concurrent first calls still create only one instance; every later call
	 * ignores its context argument.
	 */
	public static synchronized MMMConfiguration getInstance(Context context) {
		if (instance == null) {
			instance = new MMMConfiguration(context);
		}

		return instance;
	}

	@Override
	protected RoleDataHolder getRoleFromServer(Context context) {
		// Reads the stored credential pair and passes its first and second values, together with
		// this configuration, to the server role request.
		Pair<String, String> userInfo = readCredentials(context);
		return ServerCommunication.getSystemRole(userInfo.first, userInfo.second, this);
	}

	@Override
	protected Logger getLogger() {
		if (LOG == null) {
			LOG = LoggerFactory.getLogger(MMMConfiguration.class);
		}

		return LOG;
	}

	@Override
	public SystemConfigurations getSystemConfiguration() {
		return SystemConfigurations.Minisystem;
	}

	@Override
	public List<String> getProductsList() {
		return PRODUCT_LIST;
	}

	@Override
	public int getPaymentDurationForProduct(String productId) {
		int paymentDuration = -1;
		// indexOf gives -1 for an unknown or null id. Example: the 3-month id gives index 1 and
		// returns 3; an unknown id logs an error and returns -1.
		int index = PRODUCT_LIST.indexOf(productId);
		if ((index > -1) && (index < NUM_PRODUCTS)) {
			paymentDuration = PRODUCT_LIST_PAYMENT_DURATION.get(index);
		} else {
			getLogger().error("Unable to get payment duration. Unknown product in inventory. Id is '{}'.", productId);
		}

		return paymentDuration;
	}
}
