/*
 * A stand-in for the sync web service (<base>/SyncService.svc/<method>) that the app
 * talks to, running on this machine. It keeps accounts, their devices, installation numbers and
 * each user's uploaded SqlLog statements in memory, and hands every installation the statements
 * that the user's other installations uploaded. A new account gets the patient rows that the app
 * itself never creates. The licence stays in force: every user has the role LimitedPatient and no
 * purchase is ever verified.
 */
package com.elrora.syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {

	private static final String OK = "thisisit";
	private static final String LOGIN_FAIL = "faillogin";
	private static final int MAX_DEVICES = 3;
	private static final String[] SETTING_TYPES = { "7e69da52-1631-11e3-8241-0023540904b2", "COUNTRY_DATABASE_SELECTION",
			"7e69da53-1631-11e3-8241-0023540904b2", "DIABETES_TYPE", "7e69da54-1631-11e3-8241-0023540904b2", "REQUIRES_INSULIN" };
	/** Meal times: tag, start hour, start minute, end hour, end minute. */
	private static final String[] DAY_DEFINITIONS = { "BREAKFAST,6,0,10,0", "LUNCH,11,30,14,0", "DINNER,17,0,20,0", "SNACK,15,0,15,0",
			"NIGHT,21,0,6,0" };
	/** Limits: table, limit state, variable, value. */
	private static final String[] LIMITS = { "Lower,NORMAL,BGFASTING,70.0/18", "Lower,NORMAL,BGPREPRANDIAL,70.0/18",
			"Lower,NORMAL,BGPOSTPRANDIAL,70.0/18", "Lower,MILD,BGALL,55.0/18", "Lower,SUBSTANTIAL,BGALL,55.0/18",
			"Lower,CRITICAL,BGALL,55.0/18", "Lower,CRITICAL,BPSYS,12665.6250000045", "Lower,CRITICAL,BPDIA,7999.342105266",
			"Lower,NORMAL,HDL,1.0344000066201602", "Upper,NORMAL,HBA1C,47.505", "Upper,NORMAL,BGFASTING,110.0/18",
			"Upper,NORMAL,BGPOSTPRANDIAL,140.0/18", "Upper,NORMAL,BGPREPRANDIAL,130.0/18", "Upper,CRITICAL,BGALL,300.0/18",
			"Upper,NORMAL,BPSYS,18665.131578954", "Upper,CRITICAL,BPSYS,23998.026315798", "Upper,NORMAL,BPDIA,11999.013157899",
			"Upper,CRITICAL,BPDIA,13332.23684211", "Upper,NORMAL,TOTCHOLESTEROL,4.525500028963201", "Upper,NORMAL,LDL,2.5860000165504005",
			"Upper,NORMAL,TRIGLY,1.6934999857746" };

	private static class Account {
		String password;
		boolean termsApproved;
		final Set<String> devices = new HashSet<String>();
		/** Statements as { time stored, installation number, SQL }, in the order they came. */
		final List<String[]> log = new ArrayList<String[]>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private int lastInstallationNumber;

	/**
	 * Starts the server on a free port of this machine and returns its base URL.
	 */
	public static String start() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/SyncService.svc/", new SyncServer()::handle);
			// Started from a daemon thread, so the server's own thread is a daemon too and never
			// keeps the JVM alive.
			Thread starter = new Thread(http::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return "http://127.0.0.1:" + http.getAddress().getPort();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Unable to start the sync server.", e);
		}
	}

	/**
	 * GET calls carry &lt;method&gt;/&lt;username&gt;/&lt;password&gt; in the path, POST calls a
	 * JSON object {"data":{...}}. Every answer is {"&lt;method&gt;Result":[...]}.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String[] call = exchange.getRequestURI().getPath().substring("/SyncService.svc/".length()).split("/", 3);
		String[] answer = "POST".equals(exchange.getRequestMethod())
				? post(call[0], parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
				: get(call[0], call.length > 1 ? call[1] : "", call.length > 2 ? call[2] : "");
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		StringBuilder json = new StringBuilder("{\"").append(call[0]).append("Result\":[");
		for (int i = 0; i < answer.length; i++) {
			json.append(i > 0 ? ",\"" : "\"");
			for (char c : answer[i].toCharArray()) {
				json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			json.append('"');
		}
		byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private synchronized String[] get(String method, String username, String password) {
		Account account = account(username, password);
		switch (method) {
		case "GetSoftwareVersion":
			// The newest version code, from the system property "mmm.sync.version"; 0 is no newer than any.
			return new String[] { System.getProperty("mmm.sync.version", "0") };
		case "GetInstallationNumber":
			return account == null ? new String[] { "0", LOGIN_FAIL } : new String[] { Integer.toString(++lastInstallationNumber), OK };
		case "GetRole":
			// Every user has the free role, always.
			return account == null ? new String[] { "", "" } : new String[] { "LimitedPatient", time(true) };
		case "CheckConditionApproval":
			return new String[] { account == null ? LOGIN_FAIL : account.termsApproved ? OK : "notit" };
		case "ApproveLatestUserAgreement":
			if (account == null) {
				return new String[] { LOGIN_FAIL };
			}
			account.termsApproved = true;
			return new String[] { OK };
		default:
			return null;
		}
	}

	private synchronized String[] post(String method, Map<String, String> data) {
		switch (method) {
		case "MobileUserCreation":
			return new String[] { createUser(data) };
		case "DoubleAuthentication":
			return new String[] { authenticate(data) };
		case "Synchronize":
			return synchronize(data);
		case "VerifyAndroidPurchase":
			// No purchase is ever verified.
			return new String[] { "notit" };
		default:
			return null;
		}
	}

	private String createUser(Map<String, String> data) {
		String email = data.get("Email");
		String password = data.get("Password");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "invalidEmail";
		}
		if (password == null || !password.matches("[a-\u00f6A-\u00d60-9]{6,15}")) {
			return "invalidPassword";
		}
		if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
			return "duplicateEmail";
		}
		Account account = new Account();
		account.password = password;
		// The signup page tells that creating the account accepts the terms of use.
		account.termsApproved = true;
		accounts.put(email.toLowerCase(Locale.ROOT), account);

		// The new patient, with what the app reads along with it, reaches the installations
		// through their first Synchronize.
		String now = time(true);
		String patient = q(UUID.randomUUID().toString());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < SETTING_TYPES.length; i += 2) {
			rows.add("INSERT INTO SettingType (SettingTypeID,TagName) SELECT " + q(SETTING_TYPES[i]) + "," + q(SETTING_TYPES[i + 1])
					+ " WHERE NOT EXISTS (SELECT 1 FROM SettingType WHERE TagName=" + q(SETTING_TYPES[i + 1]) + ")");
		}
		rows.add(row("Patient", patient, "TimeCreated,BirthDate,IsFemale,Email,ServerUserName,Height,InitialWeight,RowState", q(now),
				q(data.get("DateOfBirth")), q(data.get("Gender")), q(email), q(email), q(data.get("Height")), q(data.get("Weight")), "1"));
		String[] settings = { data.get("Country"), data.get("DiabetesType"), data.get("RequiresInsulin") };
		for (int i = 0; i < settings.length; i++) {
			rows.add(row("Setting", null, "PatientID,SettingTypeID,Val", patient,
					"(SELECT SettingTypeID FROM SettingType WHERE TagName=" + q(SETTING_TYPES[2 * i + 1]) + ")", q(settings[i])));
		}
		for (String times : DAY_DEFINITIONS) {
			String[] t = times.split(",");
			rows.add(row("DayDefinitionTime", null, "PatientID,DayDefinitionID,StartHour,StartMinute,EndHour,EndMinute", patient,
					"(SELECT DayDefinitionID FROM DayDefinition WHERE TagName='DAYDEFINITION_" + t[0] + "')", t[1], t[2], t[3], t[4]));
		}
		for (String limit : LIMITS) {
			String[] l = limit.split(",");
			rows.add(row(l[0] + "Limit", null, "PatientID,LimitStateID,VarID,Val,RowState", patient,
					"(SELECT LimitStateID FROM LimitState WHERE TagName='" + l[1] + "')", "(SELECT VarID FROM Var WHERE TagName='" + l[2] + "')",
					l[3], "1"));
		}
		String local = q(time(false));
		String weight = q(data.get("Weight"));
		String[] goals = { "WEIGHT", weight, weight, "BGALL", "0", "80" };
		for (int i = 0; i < goals.length; i += 3) {
			rows.add(row("OutputVarGoal", null, "PatientID,VarID,StartTime,InitialValue,LowerLimit,UpperLimit,WeekRate,LatestChangeDate,RowState",
					patient, "(SELECT VarID FROM Var WHERE TagName='" + goals[i] + "')", local, goals[i + 1], goals[i + 2], goals[i + 2], "0",
					local, "1"));
		}
		for (String row : rows) {
			account.log.add(new String[] { now, "0", row });
		}
		return OK;
	}

	private String authenticate(Map<String, String> data) {
		Account account = account(data.get("Email"), data.get("Password"));
		if (account == null) {
			return LOGIN_FAIL;
		}
		String device = data.get("DeviceId");
		if (!account.devices.contains(device) && account.devices.size() >= MAX_DEVICES) {
			return "invalidNrOfDevice";
		}
		account.devices.add(device);
		return OK;
	}

	/**
	 * Stores the installation's statements and answers with those of the user's other
	 * installations stored since its last sync, then the new sync time and the status.
	 */
	private String[] synchronize(Map<String, String> data) {
		Account account = account(data.get("Username"), data.get("Password"));
		if (account == null) {
			return new String[] { LOGIN_FAIL };
		}
		String now = time(true);
		String since = data.get("LastSyncTime");
		String installation = data.get("InstallationNumber");
		List<String> answer = new ArrayList<String>();
		for (String[] entry : account.log) {
			if (entry[0].compareTo(since) >= 0 && !entry[1].equals(installation)) {
				answer.add(entry[2]);
			}
		}
		// The app ends each statement with ';' and sends "null" for a row with a NULL column.
		for (String statement : data.get("MobileQueryList").split(";(?=INSERT INTO |UPDATE |null|$)")) {
			Matcher insert = Pattern.compile("INSERT INTO (\\w+) VALUES\\(('[^']*')(.*)\\)", Pattern.DOTALL).matcher(statement);
			if (insert.matches()) {
				statement = insert(insert.group(1), insert.group(2), "", insert.group(3));
			}
			if (statement.startsWith("INSERT INTO ") || statement.startsWith("UPDATE ")) {
				account.log.add(new String[] { now, installation, statement });
			}
		}
		answer.add(now);
		answer.add(OK);
		return answer.toArray(new String[0]);
	}

	/**
	 * An insert of a new row that leaves a row already there alone, so a statement delivered twice
	 * does no harm.
	 */
	private static String insert(String table, String id, String columns, String values) {
		return "INSERT INTO " + table + columns + " SELECT " + id + values + " WHERE NOT EXISTS (SELECT 1 FROM " + table + " WHERE " + table
				+ "ID=" + id + ")";
	}

	/** A new row of the given columns and its time stamp, under a fresh id unless one is given. */
	private static String row(String table, String id, String columns, String... values) {
		return insert(table, id != null ? id : q(UUID.randomUUID().toString()), " (" + table + "ID," + columns + ",TS)",
				"," + String.join(",", values) + "," + q(time(true)));
	}

	private Account account(String username, String password) {
		Account account = username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
		return account != null && account.password.equals(password) ? account : null;
	}

	private static String q(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static String time(boolean utc) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		return format.format(new Date());
	}

	/** Reads the fields of the flat object inside {"data":{...}}, strings unescaped. */
	private static Map<String, String> parse(String json) {
		Map<String, String> data = new HashMap<String, String>();
		Matcher field = Pattern.compile("\"(\\w+)\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}]*))").matcher(json.substring(json.indexOf('{', 1)));
		while (field.find()) {
			String value = field.group(3);
			if (value == null) {
				StringBuilder text = new StringBuilder();
				String s = field.group(2);
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					if (c == '\\') {
						c = s.charAt(++i);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if ("bfnrt".indexOf(c) >= 0) {
							c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
						}
					}
					text.append(c);
				}
				value = text.toString();
			}
			data.put(field.group(1), value);
		}
		return data;
	}
}
