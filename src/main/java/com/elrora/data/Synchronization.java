/*
 * Synchronizes the local SQLite database with a server. getUpdatesInMobile gathers the logged SQL
 * in SqlLog, together with each row's rowid, to send out.
 * applyServerUpdateOperationsToLocalDatabase runs the server's statements in one transaction.
 * Before they run, triggers whose names contain given prefixes are dropped, and they are recreated
 * from their saved SQL afterwards. For certain result messages, the sent SqlLog rows are then
 * deleted by rowid. fetchLocalInstallationNumberInMobile reads the installation number from the
 * Sync table.
 */
package com.elrora.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {
	private static final Logger LOG = LoggerFactory.getLogger(Synchronization.class);

	/**
	 * Holds the outgoing statements, each ending in ";", and the SqlLog rowids they came from, in
	 * the same order. clearSqlLog later uses these rowids to delete exactly the rows that were
	 * sent.
	 */
	public static class ServerData {
		public StringBuilder statements = new StringBuilder();
		public List<Integer> rowIds = new ArrayList<Integer>();
	}

	/**
	 * dropSyncTriggers matches these with contains, so a prefix anywhere in a trigger name selects
	 * it.
	 */
	private static final String EDIT_TS_COLUMN_TRIGGER_PREFIX = "editTS";
	private static final String INSERT_TRIGGER_PREFIX = "loginsert";
	private static final String UPDATE_TRIGGER_PREFIX = "logupdate";

	public static void applyServerUpdateOperationsToLocalDatabase(SQLiteDatabase db, Context context, ServerCommunication.SynchronizationData serverResult) {

		// Statements are applied only when the server result has more than one entry; the log
		// clearing below does not depend on this check.
		if (serverResult.rawServerResult.length() > 1) {
			try {
				db.beginTransaction();

				// The drop runs inside the same transaction as the server statements. The saved
				// CREATE statements must be kept so that addSyncTriggers can rebuild the same
				// triggers.
				List<String> triggerStatementList = dropSyncTriggers(db);
				LOG.info("Sync triggers dropped.");

				// The last two entries of the result are not executed: with length 5, only entries
				// 0, 1 and 2 run.
				int N = serverResult.rawServerResult.length() - 2;
				LOG.info("{} statements will be applied to local database.", N);

				for (int i = 0; i < N; i++) {
					// A constraint failure on one statement is logged and skipped, and the loop
					// goes on. Any other exception escapes to the outer catch, so the transaction
					// is never marked successful.
					try {
						db.execSQL(serverResult.rawServerResult.getString(i));
					}
					catch (SQLiteConstraintException e) {
						LOG.error("Unable to apply statement to local database. {}", serverResult.rawServerResult.getString(i));
					}
				}
				// Triggers are recreated only after every server statement has run, so none of
				// those statements fires them.
				addSyncTriggers(db, triggerStatementList);
				LOG.info("Sync triggers restored.");

				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				throw new RuntimeException("Unable to apply synchronization operations to local database.", e);
			}
			finally {
				AbstractDbHelper.endTransactionAndCloseQuietly(db);
			}
		}

		// The local sql log is cleared only for these server result messages.
		if ("thisisit".equals(serverResult.resultMessage) || "failsinsertnofetch".equals(serverResult.resultMessage)) {
			// Deletes only the rowids collected when the updates were read, so SqlLog rows added
			// after that read are kept.
			clearSqlLog(db, serverResult.changesInMobile.rowIds);
			LOG.info("Sql log cleared.");
		}
	}

	private static void clearSqlLog(SQLiteDatabase db, List<Integer> rowIdsToRemove) {
		try {
			db.beginTransaction();

			for (Integer rowId : rowIdsToRemove) {
				// If a delete removes anything other than one row, it is only logged; the
				// transaction is still marked successful.
				if (db.delete("SqlLog", "rowid=?", new String[] { rowId.toString() }) != 1) {
					LOG.error("Unable to delete entry in sqllog table with rowid {}.", rowId);
				}
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to clear sql log.", e);
		}
		finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
	}

	/* This method reads the database changes in mobile that needs to be synced with the server. */
	public static ServerData getUpdatesInMobile(SQLiteDatabase db, Context context) {
		ServerData result = new ServerData();
		String sqlQuery = "SELECT rowid,SqlStatements FROM SqlLog";

		Cursor reader = null;

		try {
			reader = db.rawQuery(sqlQuery, null);

			// An empty SqlLog leaves both statements and rowIds empty. Otherwise each row adds its
			// rowid and its text plus ";", so rows "A" and "B" give "A;B;".
			if (reader.moveToFirst()) {
				do {
					result.rowIds.add(reader.getInt(0));
					result.statements.append(reader.getString(1)).append(";");
				}
				while (reader.moveToNext());
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to get local database changes.", e);
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}

		LOG.info("{} statements will be sent to server.", result.rowIds.size());

		return result;
	}

	/* This method reads the local installation number */
	public static String fetchLocalInstallationNumberInMobile(SQLiteDatabase db) {
		// Only the first row is read, as an int. If Sync has no rows, an empty string is returned.
		StringBuilder result = new StringBuilder();
		String sqlQuery = "SELECT InstallationNumber FROM Sync";

		Cursor reader = null;

		try {
			reader = db.rawQuery(sqlQuery, null);

			if (reader.moveToFirst()) {
				result.append(reader.getInt(0));
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to get local installation number.", e);
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}

		return result.toString();
	}

	/*
	 * Drop the SQLite "Before Insert/Update" triggers to prevent from modifying
	 * the SqlLog table
	 */
	private static List<String> dropSyncTriggers(SQLiteDatabase db) {
		// The two lists stay in step: triggerList holds names to drop, and triggerStatementList
		// holds their CREATE SQL for restoring.
		List<String> triggerStatementList = new ArrayList<String>();
		List<String> triggerList = new ArrayList<String>();
		String qstmtGetTrigger = "SELECT name,sql FROM sqlite_master WHERE type='trigger'";
		Cursor reader = db.rawQuery(qstmtGetTrigger, null);

		if (reader.moveToFirst()) {
			do {
				String trigger = reader.getString(0);
				if (trigger.contains(EDIT_TS_COLUMN_TRIGGER_PREFIX) || trigger.contains(INSERT_TRIGGER_PREFIX) || trigger.contains(UPDATE_TRIGGER_PREFIX)) {
					triggerList.add(trigger);
					triggerStatementList.add(reader.getString(1));
				}
			}
			while (reader.moveToNext());
		}

		reader.close();

		// Drops run only after the cursor over sqlite_master is closed, so the catalog is not
		// changed while it is being read.
		for (String triggerName : triggerList) {
			db.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
		}

		return triggerStatementList;
	}

	/* Add the SQLite "Before Insert/Update" triggers after all operations */
	private static void addSyncTriggers(SQLiteDatabase db, List<String> triggerStatementList) {
		// Triggers are recreated in the order they were read from sqlite_master.
		for (String triggerStatement : triggerStatementList) {
			db.execSQL(triggerStatement);
		}
	}
}
