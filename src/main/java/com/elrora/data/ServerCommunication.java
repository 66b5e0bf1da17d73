/*
 * Talks to the back-end server over HTTP for synchronization, version, installation number, role,
 * condition approval, purchase verification, signup and device authentication. There are two
 * request styles. synchronizeWithServer, verifyPurchase, createUser and doubleAuthentication POST
 * a JSON body of the form {"data": {...}} through a new Apache HttpClient. The other fetchers
 * issue a GET to a configured URL with the username and URL-encoded password appended as path
 * segments, and read one line. Each reply is a JSON object whose DATA_FORMAT_* key holds an array,
 * and a status string in that array is compared against the PROTOCOL_* constants. Failures are
 * mostly logged and turned into a default return value, while synchronizeWithServer rethrows I/O
 * failures and raises its own exceptions for account problems.
 */
package com.elrora.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.RoleDataHolder;
import com.elrora.data.dataholders.SignupData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles all synchronization with the cloud server
 */
public class ServerCommunication {

	private static final Logger LOG = LoggerFactory.getLogger(ServerCommunication.class);

	/**
	 * Top-level keys of the server's JSON replies, each mapping to an array; every method reads
	 * only the key for its own service, so a reply under another key raises JSONException and
	 * takes that method's failure path.
	 */
	private static final String DATA_FORMAT_CONDITION_APPROVAL = "CheckConditionApprovalResult";
	private static final String DATA_FORMAT_APPROVE_LATEST_USER_AGREEMENT = "ApproveLatestUserAgreementResult";
	private static final String DATA_FORMAT_NAME = "SynchronizeResult";
	private static final String DATA_FORMAT_INSTALLATION_NUMBER = "GetInstallationNumberResult";
	private static final String DATA_FORMAT_SYSTEM_ROLE = "GetRoleResult";
	private static final String DATA_FORMAT_VERSION_NAME = "GetSoftwareVersionResult";
	private static final String DATA_FORMAT_CREATE_USER = "MobileUserCreationResult";
	private static final String DATA_FORMAT_DOUBLE_AUTHENTICATION = "DoubleAuthenticationResult";
	private static final String DATA_FORMAT_VERIFY_PURCHASE = "VerifyAndroidPurchaseResult";

	/**
	 * Status strings the server places in its result arrays; they are compared with equals, so
	 * spelling and case must match the server exactly.
	 */
	public static final String PROTOCOL_INVALID_DEVICE_ID_MESSAGE = "invalidDeviceId";
	public static final String PROTOCOL_INVALID_DEVICE_ID_MATCH_EXISTS_MESSAGE = "invalidMatchExists";
	public static final String PROTOCOL_LOGIN_FAIL_MESSAGE = "faillogin";
	public static final String PROTOCOL_FAILED_AUTHENTICATION_MESSAGE = "notit";
	/**
	 * Holds the same string as PROTOCOL_FAILED_AUTHENTICATION_MESSAGE; which meaning applies
	 * depends only on which reply is being read, condition approval or double authentication.
	 */
	public static final String PROTOCOL_NEW_CONDITIONS_TO_APPROVE_MESSAGE = "notit";
	public static final String PROTOCOL_OK_MESSAGE = "thisisit";
	public static final String PROTOCOL_WEB_ACCOUNT_NOT_INITIALIZED_MESSAGE = "notinit";
	public static final String PROTOCOL_INVALID_DEVICE_ID_TOO_MANY_DEVICES_MESSAGE = "invalidNrOfDevice";
	public static final String PROTOCOL_INVALID_USER_MESSAGE = "invalidUser";
	public static final String PROTOCOL_INVALID_PASSWORD_MESSAGE = "invalidPassword";
	public static final String PROTOCOL_INVALID_EMAIL_MESSAGE = "invalidEmail";
	public static final String PROTOCOL_DUPLICATE_EMAIL_MESSAGE = "duplicateEmail";

	/**
	 * Partial-success statuses of synchronization: synchronizeWithServer accepts the
	 * insert-no-fetch and no-insert-fetch replies alongside OK, but the no-insert-no-fetch reply
	 * matches none of its branches, so it returns null for it.
	 */
	public static final String PROTOCOL_INSERT_NO_FETCH_MESSAGE = "failsinsertnofetch";
	public static final String PROTOCOL_NO_INSERT_FETCH_MESSAGE = "failsnoinsertfetch";
	public static final String PROTOCOL_NO_INSERT_NO_FETCH_MESSAGE = "failnoinsertnofetch";
	/**
	 * Two minutes to connect; the POST requests reuse it as the socket read timeout, while the GET
	 * requests read with READ_TIMEOUT_MS, one minute.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 120000;
	private static final int SOCKET_TIMEOUT_MS = CONNECTION_TIMEOUT_MS;
	private static final int READ_TIMEOUT_MS = 60000;

	/**
	 * Immutable result of one synchronization pass, pairing the server's reply array with the
	 * mobile changes that were sent, so the caller can act on both together.
	 */
	public static class SynchronizationData {
		
		/**
		 * The result message from server, as specified by the PROTOCOL_* constants.
		 */
		public final Object resultMessage;
		
		/**
		 * The last sync time as reported by the server.
		 */
		public final Calendar serverSyncTimeUtc;
		
		/**
		 * The raw server result, as read by JSON parser.
		 */
		public final JSONArray rawServerResult;
		
		/**
		 * The changes in mobile, that were sent to the server.
		 */
		public final Synchronization.ServerData changesInMobile;
		
		/**
		 * Derives resultMessage and serverSyncTimeUtc from the reply; a null array yields null for
		 * both, and a JSONException from get or getString, for example on an empty array,
		 * propagates to the caller.
		 */
		public SynchronizationData(JSONArray rawServerResult, Synchronization.ServerData changesInMobile) throws JSONException {
			this.rawServerResult = rawServerResult;
			this.changesInMobile = changesInMobile;
			if (rawServerResult != null) {
				// The status is always the last element and the server time, when present, the one
				// before it; for a reply of length 5, index 4 holds the status and index 3 the
				// time string.
				this.resultMessage = rawServerResult.get(rawServerResult.length() - 1);
				// Get server sync time.
				if (PROTOCOL_OK_MESSAGE.equals(resultMessage) || PROTOCOL_NO_INSERT_FETCH_MESSAGE.equals(resultMessage)) {
					// The time string is parsed as wall-clock time in the device's default zone;
					// the resulting instant is then stored in a UTC calendar, which changes only
					// how its fields are read later, not the instant itself.
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdf.setTimeZone(TimeZone.getDefault());
					serverSyncTimeUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					serverSyncTimeUtc.setTime(DataUtils.stringToDate(this.rawServerResult.getString(this.rawServerResult.length() - 2), sdf));
				} else {
					// Time will not be read.
					serverSyncTimeUtc = null;
				}
			} else {
				this.resultMessage = null;
				this.serverSyncTimeUtc = null;
			}
		}
	}

	/**
	 * Synchronizes the local data with the back-end server. Throws WebAccountNotInitializedException if web account is not initialized.
	 * @param context
	 * @param username
	 * @param password
	 * @param db
	 * @param lastSyncTimeUtc
	 * @return 
	 * @throws InvalidCredentialsException
	 * @throws WebAccountNotInitializedException.
	 */
	public static SynchronizationData synchronizeWithServer (Context context, 
			String username, String password, SQLiteDatabase db, Date lastSyncTimeUtc, int instNum, 
			Configuration configuration) {
		
		// Stays null unless one of the three accepted statuses arrives, so an unknown status, the
		// no-insert-no-fetch status, or a caught encoding or JSON error all return null.
		SynchronizationData result = null;
		
		try {
			// Gather changes in mobile.
			Synchronization.ServerData changesInMobile = Synchronization.getUpdatesInMobile(db, context);
			
			// Send new data to server if any.
	        HttpPost httppost = new HttpPost(configuration.getSynchronizationUrl());
	        // A new client is built for every call, with both the connect and the read timeout set
	        // to CONNECTION_TIMEOUT_MS.
	        HttpParams httpParameters = new BasicHttpParams();
	    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
	        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MS);
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        httppost.setHeader("Accept", "application/json");
	        httppost.setHeader("Content-type", "application/json");
        	// LastSyncTime is formatted with the same pattern the reply's time uses, and
        	// MobileQueryList carries the statements gathered from the local database; the
        	// explicit "utf-8" makes StringEntity encode the body as UTF-8.
        	httppost.setEntity(new StringEntity(
    			new JSONStringer()
    			.object()
    			.key("data")
    			.object()
    			.key("LastSyncTime")
    				.value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastSyncTimeUtc))
    			.key("MobileQueryList")
    				.value(changesInMobile.statements)
    			.key("Username")
    				.value(username)
    			.key("Password")
    				.value(password)
    			.key("InstallationNumber")
					.value(instNum)
    			.endObject()
    			.endObject()
    			.toString(), "utf-8"));
        	LOG.debug("Sending POST to server.");
	        // BasicResponseHandler returns the body as a string for status codes below 300 and
	        // otherwise throws HttpResponseException, an IOException subtype, which reaches the
	        // IOException handler below.
	        String json = httpclient.execute(httppost, responseHandler);
	        JSONObject jObject = new JSONObject(json);
	        // Throws JSONException when the reply lacks the SynchronizeResult key or its value is
	        // not an array, and get on an empty array throws as well; both end in the
	        // JSONException handler and a null return.
	        JSONArray jArray = jObject.getJSONArray(DATA_FORMAT_NAME);
	        LOG.info("JSON array: length={}.", jArray.length());
	        // Handle result message.
	        final Object resultMessage = jArray.get(jArray.length() - 1);
	        LOG.info("Response from server is '{}'.", resultMessage);
    		// The status is read here as well as in SynchronizationData so the method can branch
    		// before building the result; for insert-no-fetch, SynchronizationData leaves
    		// serverSyncTimeUtc null because it reads the time only for OK and no-insert-fetch.
    		if (PROTOCOL_OK_MESSAGE.equals(resultMessage) || PROTOCOL_NO_INSERT_FETCH_MESSAGE.equals(resultMessage)
    				|| PROTOCOL_INSERT_NO_FETCH_MESSAGE.equals(resultMessage)) {
    			// The server took the changes, sent its own, or both; Synchronization acts on each.
    			result = new SynchronizationData(jArray, changesInMobile);
    		} else if (PROTOCOL_WEB_ACCOUNT_NOT_INITIALIZED_MESSAGE.equals(resultMessage)) {
	    		// Neither this nor InvalidCredentialsException matches the catch clauses below, so
	    		// both reach the caller; since the method declares no throws clause, both must be
	    		// unchecked.
	    		throw new WebAccountNotInitializedException();
	    	} else if (PROTOCOL_LOGIN_FAIL_MESSAGE.equals(resultMessage)) {
	    		LOG.trace("Invalid credentials. Username is '{}'.", username);
	    		throw new InvalidCredentialsException();
	    	}
    	} catch (UnsupportedEncodingException encodex) {
    		LOG.error("Unable to synchronize data.", encodex);
    	} catch (JSONException jsonex) {
    		LOG.error("Unable to synchronize data.", jsonex);
    	} catch (IOException ioex) {
    		LOG.error("Unable to synchronize data.", ioex);
    		// Network failures, including HTTP error statuses, are not swallowed like the encoding
    		// and JSON cases but are rethrown unchecked with the original cause attached.
    		throw new IllegalStateException(ioex);
    	}
		
		return result;
	}
	
	/**
	 * Retrieves the current software version from the server.
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
    public static String GetCurrentSoftwareVersionFromServer(String username, String password, Configuration configuration)
    {
    	// line is the default result when anything fails. temp starts as an empty string rather
    	// than null, so a failed connection leads to parsing an empty JSON text, which throws and
    	// is logged as a decode failure.
    	String line = "";
    	String temp = "";
        // Only the password is URL-encoded; the username is appended as given between the slashes.
        String path = 
    		new StringBuilder(String.valueOf(configuration.getGetSoftwareVersionUrl()))
    		.append("/")
    		.append(username)
    		.append("/")
    		.append(Uri.encode(password))
    		.toString();
        try {
        	URL json = new URL(path);
        	URLConnection jc = json.openConnection();
        	jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        	jc.setReadTimeout(READ_TIMEOUT_MS);
        	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
            try {
                // Only the first line of the body is read, so the whole JSON reply must arrive on
                // one line; readLine returns null for an empty body, which takes the branch below.
                temp = reader.readLine();
            } finally {
                reader.close();
            }
        }
        catch(Exception e) {
    		LOG.error("Unable to get software version from server.", e);
        }

        // Try to decode JSON.
        if (temp != null) {
        	try {
        		// Returns the string form of the first element of the GetSoftwareVersionResult
        		// array, whatever its JSON type.
        		line = (new JSONObject(temp).getJSONArray(DATA_FORMAT_VERSION_NAME).get(0)).toString();
        	} catch (JSONException jsonex) {
        		LOG.error("Unable to get software version from server. Couldn't decode response.", jsonex);
        	}
        } else {
    		LOG.error("Unable to get software version from server. No character read before end of reader was reached.");
        }

        return line;
    }
    
    /**
     * Gets a new installation number from server.
     * 
     * @param username
     * @param password
     * @return
     */
    public static String GetNewInstallationNumberFromServer (String username, String password, Configuration configuration) throws IllegalStateException {
    	// Returned when the request fails, the reply cannot be decoded, or its status is not OK;
    	// GetInstallationNumber parses it to 0.
    	String line = "0";
    	String temp = null;
        String path = 
    		new StringBuilder(String.valueOf(configuration.getInstallationVersionUrl()))
    		.append("/")
    		.append(username)
    		.append("/")
    		.append(Uri.encode(password))
    		.toString();
        // Only IOException and its subtypes are caught, MalformedURLException among them, so a bad
        // configured URL is logged; unchecked exceptions propagate to the caller.
        try {
        	URL json = new URL(path);
        	URLConnection jc = json.openConnection();
        	jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        	jc.setReadTimeout(READ_TIMEOUT_MS);
        	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
            try {
                temp = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (UnsupportedEncodingException encodex) {
    		LOG.error("Unable to get installation number from server.", encodex);
        } catch (IOException ioex) {
    		LOG.error("Unable to get installation number from server.", ioex);
        }

        // Try to decode JSON.
        if (temp != null) {
        	try {
        		JSONArray jArray = new JSONObject(temp).getJSONArray(DATA_FORMAT_INSTALLATION_NUMBER);
            	// The reply array is [number, status], and the number at index 0 is taken only
            	// when index 1 equals the OK status; for example ["17", "thisisit"] yields "17",
            	// while any other status keeps "0".
            	if (jArray.get(1).toString().equals(PROTOCOL_OK_MESSAGE)) {
            		// Get new installation number.
                	line = jArray.get(0).toString();	
            	}
        	} catch (JSONException jsonex) {
        		LOG.error("Unable to decode installation number from server.", jsonex);
        	}
        }
        
        return line;
    }
    
    /**
	 * Returns the local installation number, if that's available, or a new installation number from server.
	 * 
	 * @param db
	 * @param username
	 * @param password
	 * @return
	 * @throws IllegalStateException
	 */
	public static int GetInstallationNumber (SQLiteDatabase db, String username, String password, Configuration configuration) throws IllegalStateException{
		// Reuses the installation number stored locally when there is one; null, empty and "0" all
		// count as none and trigger a server request.
		String num = Synchronization.fetchLocalInstallationNumberInMobile(db);
		
		if(num == null || num.equals("") || num.equals("0")) {
			num = GetNewInstallationNumberFromServer(username, password, configuration);
		}
		
		// Integer.parseInt throws NumberFormatException if the value is not a decimal integer.
		// Example: local "0" and server reply ["17", "thisisit"] give 17, and if the server call
		// also fails the result is 0.
		return Integer.parseInt(num);
	}

    /**
     * Retrieves user system role and its expiration date.
     * 
     * @param username
     * @param password
     * @return
     */
     public static RoleDataHolder getSystemRole(String username, String password, Configuration configuration)
     {
     	// RoleDataHolder receives these empty strings for any field that could not be read.
     	String role = "";
     	String roleExpirationDate = "";
     	String temp = null;
         String path = 
     		new StringBuilder(String.valueOf(configuration.getSystemRoleUrl()))
     		.append("/")
     		.append(username)
     		.append("/")
     		.append(Uri.encode(password))
     		.toString();
         // The broad catch covers every failure of connecting or reading and leaves temp null, so
         // the method then skips decoding and returns the empty holder.
         try {
         	URL json = new URL(path);
         	URLConnection jc = json.openConnection();
        	jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        	jc.setReadTimeout(READ_TIMEOUT_MS);
         	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
             temp = reader.readLine();
             reader.close();
         }
         catch(Exception e) {
     		LOG.error("Unable to get role from server.", e);
         }

         // Try to decode JSON.
         if (temp != null) {
         	try {
         		JSONArray jArray = new JSONObject(temp).getJSONArray(DATA_FORMAT_SYSTEM_ROLE);
         		// Expects the array [role, expirationDate]; if it has only one element, get(1)
         		// throws after role has been assigned, so the holder gets the role and an empty
         		// expiration date.
         		role = jArray.get(0).toString();
         		roleExpirationDate = jArray.get(1).toString();
         	} catch (JSONException jsonex) {
         		LOG.error("Unable to decode role from server.", jsonex);
         	}
         }

         // Construct return value.
         return new RoleDataHolder(role, roleExpirationDate);
     }
     
     /**
      * Retrieves whether all conditions have been approved or not (false only if the server reports new conditions to approve).
      * 
      * @param username
      * @param password
      * @return
      */
      public static boolean areAllConditionsApproved(String username, String password, Configuration configuration)
      {
      	// Only the exact "notit" reply means there are conditions to approve; a failed request or
      	// decode leaves response empty, so the method returns true in those cases.
      	String response = "";
      	String temp = null;
          String path = 
      		new StringBuilder(String.valueOf(configuration.getCheckConditionApprovalUrl()))
      		.append("/")
      		.append(username)
      		.append("/")
      		.append(Uri.encode(password))
      		.toString();
          try {
          	URL json = new URL(path);
          	URLConnection jc = json.openConnection();
        	jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        	jc.setReadTimeout(READ_TIMEOUT_MS);
          	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
              try {
                  temp = reader.readLine();
              } finally {
                  reader.close();
              }
              // The raw line is logged, or the word null when the body was empty.
              LOG.debug("{} returned '{}'.", configuration.getCheckConditionApprovalUrl(), (temp == null ? "null" : temp));
          }
          catch(Exception e) {
      		LOG.error("Unable to get condition approval status from server.", e);
          }

          // Try to decode JSON.
          if (temp != null) {
          	try {
          		JSONArray jArray = new JSONObject(temp).getJSONArray(DATA_FORMAT_CONDITION_APPROVAL);
          		// The status is the first array element; any value other than "notit", including
          		// "thisisit", counts as all conditions approved.
          		response = jArray.get(0).toString();
              	LOG.debug("Response from {} was '{}'.", configuration.getCheckConditionApprovalUrl(), (response == null ? "null" : response));
          	} catch (JSONException jsonex) {
          		LOG.error("Unable to decode response from server for condition approval.", jsonex);
          	}
          }

          // Construct return value.
          return !PROTOCOL_NEW_CONDITIONS_TO_APPROVE_MESSAGE.equals(response);
      }
      
      /**
       * Asks the server to record approval of the latest user agreement with a GET carrying
       * username and encoded password as path segments, and returns true only if the first element
       * of the ApproveLatestUserAgreementResult array equals the OK status.
       */
      public static boolean approveLatestUserAgreement(String username, String password, Configuration configuration)
      {
          String path = 
      		new StringBuilder(String.valueOf(configuration.getApproveLatestUserAgreementUrl()))
      		.append("/")
      		.append(username)
      		.append("/")
      		.append(Uri.encode(password))
      		.toString();
          String temp = null;
          // Starts empty so that connection or decode failures compare unequal to the OK status
          // and the method returns false.
          String response = "";
          try {
          	URL json = new URL(path);
          	URLConnection jc = json.openConnection();
        	jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        	jc.setReadTimeout(READ_TIMEOUT_MS);
          	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
              try {
                  temp = reader.readLine();
              } finally {
                  reader.close();
              }
              LOG.debug("{} returned '{}'.", configuration.getApproveLatestUserAgreementUrl(), (temp == null ? "null" : temp));
          }
          catch(Exception e) {
      		LOG.error("Unable to approve latest user agreement.", e);
          }

          // Try to decode JSON.
          if (temp != null) {
          	try {
          		JSONArray jArray = new JSONObject(temp).getJSONArray(DATA_FORMAT_APPROVE_LATEST_USER_AGREEMENT);
          		response = jArray.get(0).toString();
              	LOG.debug("Response from {} was '{}'.", configuration.getApproveLatestUserAgreementUrl(), (response == null ? "null" : response));
          	} catch (JSONException jsonex) {
          		LOG.error("Unable to decode response from server for approve latest user agreement.", jsonex);
          	}
          }

          // Construct return value.
          return PROTOCOL_OK_MESSAGE.equals(response);
      }

	/**
	 * Sends purchase information to server backend for verification.
	 * 
	 * @param configuration
	 * @param username
	 * @param password
	 * @param purchaseDataInfo
	 * @param signature
	 * @param paymentDuration
	 * @return true if verification went ok, otherwise false.
	 */
	public static boolean verifyPurchase(
			Configuration configuration,
			String username,
			String password,
			String purchaseDataInfo,
			String signature,
			int paymentDuration) {
		// Stays false unless a reply is fully decoded and its last element is the OK status.
		boolean verified = false;
        try {
        	// Send new data to server if any.
            HttpPost httppost = new HttpPost(configuration.getVerifyPurchaseUrlUrl());
            HttpParams httpParameters = new BasicHttpParams();
        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MS);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
        	// The purchase data and its signature are sent as given, together with the payment
        	// duration, inside the same {"data": {...}} wrapper the other POST requests use.
        	httppost.setEntity(new StringEntity(
    			new JSONStringer()
    			.object()
    			.key("data")
    			.object()
    			.key("Username")
    				.value(username)
    			.key("Password")
    				.value(password)
    			.key("PaymentDuration")
    				.value(paymentDuration)
    			.key("Message")
    				.value(purchaseDataInfo)
    			.key("Base64Signature")
    				.value(signature)
    			.endObject()
    			.endObject()
    			.toString(), "utf-8"));
        	LOG.debug("Sending verify purchase POST to server.");
            // A status of 300 or above makes BasicResponseHandler throw HttpResponseException, a
            // ClientProtocolException handled below; every caught failure leaves verified false.
            String json = httpclient.execute(httppost, responseHandler);
            JSONObject jObject = new JSONObject(json);
            JSONArray jArray = jObject.getJSONArray(DATA_FORMAT_VERIFY_PURCHASE);
            LOG.info("JSON array: length={}.", jArray.length());
            // Handle result message.
            Object resultMessage = jArray.get(jArray.length() - 1);
            LOG.info("Response from server is '{}'.", resultMessage);
    		// Only the last array element is checked; earlier elements are ignored.
    		if (PROTOCOL_OK_MESSAGE.equals(resultMessage)) {
    			// Purchase was verified.
    			verified = true;
    		}
    	} catch (UnsupportedEncodingException ex) {
    		LOG.error("Unable to verify purchase.", ex);
    	} catch (JSONException ex) {
    		LOG.error("Unable to verify purchase.", ex);
    	} catch (ClientProtocolException ex) {
    		LOG.error("Unable to verify purchase.", ex);
    	} catch (IOException ex) {
    		LOG.error("Unable to verify purchase.", ex);
    	}
		return verified;
	}

	/**
	 * Creates a new user account on server, using the signup data in signupData.
	 * 
	 * @param configuration
	 * @param signupData
	 * @return
	 */
	public static SignupResult createUser(Configuration configuration, SignupData signupData) {
		// Every path returns a SignupResult: a decoded reply maps to a status, and any caught
		// exception falls through to SignupResult.Error at the end.
		try {
        	// Make the request to server.
            HttpPost httppost = new HttpPost(configuration.getCreateUserServiceUrl());
            HttpParams httpParameters = new BasicHttpParams();
        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MS);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
        	// Weight and height go through DataUtils.convertValue from the unit chosen at signup
        	// to Units.Kilogram and Units.Meter. Gender is sent as the string "1" for female and
        	// "0" otherwise, while RequiresInsulin is sent as the number 1 or 0.
        	httppost.setEntity(new StringEntity(
    			new JSONStringer()
    			.object()
    			.key("data")
    			.object()
    			.key("Email")
    				.value(signupData.getEmail())
    			.key("Password")
    				.value(signupData.getPassword())
    			.key("DateOfBirth")
    				.value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signupData.getDateOfBirth().getTime()))
    			.key("Weight")
    				.value(DataUtils.convertValue(signupData.getInitialWeight(), signupData.getInitialWeightUnit().getUnit(), Units.Kilogram))
    			.key("Height")
					.value(DataUtils.convertValue(signupData.getHeight(), signupData.getHeightUnit().getUnit(), Units.Meter))
				.key("Gender")
    				.value(signupData.isFemale ? "1" : "0")
    			.key("Country")
    				.value(Integer.toString(signupData.country.getValue()))
    			.key("DiabetesType")
    				.value(signupData.diabetesType.getValue())
    			.key("RequiresInsulin")
				.value(signupData.requiresInsulin() ? 1 : 0)
				 			
    			.endObject()
    			.endObject()
    			.toString(), "utf-8"));
        	LOG.debug("Sending create user request to server.");
            String json = httpclient.execute(httppost, responseHandler);
            JSONObject jObject = new JSONObject(json);
            JSONArray jArray = jObject.getJSONArray(DATA_FORMAT_CREATE_USER);
            LOG.info("JSON array: length={}.", jArray.length());
            // Handle result message.
            Object resultMessage = jArray.get(jArray.length() - 1);
            LOG.info("Response from server is '{}'.", resultMessage);
    		// Maps the last array element, tested in order: OK, duplicate e-mail, invalid e-mail,
    		// invalid user, invalid password, with anything else giving Error; for example a reply
    		// ending in "duplicateEmail" returns DuplicateEmail.
    		return PROTOCOL_OK_MESSAGE.equals(resultMessage) ? SignupResult.Ok : PROTOCOL_DUPLICATE_EMAIL_MESSAGE.equals(resultMessage) ? SignupResult.DuplicateEmail : PROTOCOL_INVALID_EMAIL_MESSAGE.equals(resultMessage) ? SignupResult.InvalidEmail : PROTOCOL_INVALID_USER_MESSAGE.equals(resultMessage) ? SignupResult.InvalidUser : PROTOCOL_INVALID_PASSWORD_MESSAGE.equals(resultMessage) ? SignupResult.InvalidPassword : SignupResult.Error;
    	} catch (UnsupportedEncodingException ex) {
    		LOG.error("Unable to create user.", ex);
    	} catch (JSONException ex) {
    		LOG.error("Unable to create user.", ex);
    	} catch (ClientProtocolException ex) {
    		LOG.error("Unable to create user.", ex);
    	} catch (IOException ex) {
    		LOG.error("Unable to create user.", ex);
    	}
		// Reached only after one of the exceptions above was caught and logged.
		return SignupResult.Error;
	}
	
	/**
	 * Authenticates a user with two factors: e-mail + password and device id. 
	 * 
	 * @param context
	 * @param configuration
	 * @param username
	 * @param password
	 * @param deviceId
	 * @return
	 */
	public static AuthenticationResult doubleAuthentication(
			Context context,
			Configuration configuration,
			String username,
			String password,
			String deviceId) {
		// Like createUser, a decoded reply maps to a result and every caught exception ends in
		// AuthenticationResult.Error.
		try {
        	// Make the request to server.
            HttpPost httppost = new HttpPost(configuration.getDoubleAuthenticationUrl());
            HttpParams httpParameters = new BasicHttpParams();
        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MS);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
        	// DeviceName joins Build.BRAND and Build.MODEL with a space, and DeviceOs is "Android
        	// " followed by Build.VERSION.RELEASE.
        	httppost.setEntity(new StringEntity(
    			new JSONStringer()
    			.object()
    			.key("data")
    			.object()
    			.key("Email")
    				.value(username)
    			.key("Password")
    				.value(password)
    			.key("DeviceId")
    				.value(deviceId)
    			.key("DeviceName")
    				.value(Build.BRAND + " " + Build.MODEL)
    			.key("DeviceOs")
    				.value("Android " + Build.VERSION.RELEASE)
    			.endObject()
    			.endObject()
    			.toString(), "utf-8"));
        	LOG.info("Sending authentication request to server.");
            String json = httpclient.execute(httppost, responseHandler);
            JSONObject jObject = new JSONObject(json);
            JSONArray jArray = jObject.getJSONArray(DATA_FORMAT_DOUBLE_AUTHENTICATION);
            LOG.info("JSON array: length={}.", jArray.length());
            // Handle result message.
            Object resultMessage = jArray.get(jArray.length() - 1);
            LOG.info("Response from server is '{}'.", resultMessage);
    		// Status mapping: OK to Ok, invalidDeviceId to InvalidDeviceId, invalidMatchExists to
    		// UnapprovedDeviceId, faillogin to InvalidCredentials, invalidNrOfDevice to
    		// TooManyDevices; "notit" and any unrecognized status give Error.
    		return PROTOCOL_OK_MESSAGE.equals(resultMessage) ? AuthenticationResult.Ok : PROTOCOL_INVALID_DEVICE_ID_MESSAGE.equals(resultMessage) ? AuthenticationResult.InvalidDeviceId : PROTOCOL_INVALID_DEVICE_ID_MATCH_EXISTS_MESSAGE.equals(resultMessage) ? AuthenticationResult.UnapprovedDeviceId : PROTOCOL_LOGIN_FAIL_MESSAGE.equals(resultMessage) ? AuthenticationResult.InvalidCredentials : PROTOCOL_FAILED_AUTHENTICATION_MESSAGE.equals(resultMessage) ? AuthenticationResult.Error : PROTOCOL_INVALID_DEVICE_ID_TOO_MANY_DEVICES_MESSAGE.equals(resultMessage) ? AuthenticationResult.TooManyDevices : AuthenticationResult.Error;
    	} catch (UnsupportedEncodingException ex) {
    		LOG.error("Unable to authenticate user.", ex);
    	} catch (JSONException ex) {
    		LOG.error("Unable to authenticate user.", ex);
    	} catch (ClientProtocolException ex) {
    		LOG.error("Unable to authenticate user.", ex);
    	} catch (IOException ex) {
    		LOG.error("Unable to authenticate user.", ex);
    	}
        
		return AuthenticationResult.Error;
	}
}
