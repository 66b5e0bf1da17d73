/*
 * Keeps the time of the last synchronization in the Sync table. getLastSyncTimeUtc reads TS from
 * the most recently inserted row and parses it. If no date results, it falls back to 1900-01-01
 * 00:00:00 in the default time zone. insertSyncTime, inside one transaction, inserts the first row
 * with the patient and installation number, or else overwrites TS on the latest row.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Sync {
	
	private final Context context;
	
	/**
	 * Month 0 is January. set(...) does not clear MILLISECOND, so the fallback keeps the
	 * milliseconds from the moment the class was loaded. getTime() returns a new Date each call,
	 * so callers cannot change this shared Calendar.
	 */
	private static final Calendar DefaultSynchronizationTime = Calendar.getInstance();
	static { DefaultSynchronizationTime.set(1900, 0, 1, 0, 0, 0); }	
	
	/**
	 * Constructor for Sync.
	 * @param context Application context
	 * */
	public Sync(Context context) {
		this.context = context;
	}

	/**
	 * Get last synchronization in UTC.
	 * @param database Database
	 * @return Date in UTC or default date 1900-01-01 00:00:00.
	 */
	public static Date getLastSyncTimeUtc(SQLiteDatabase database) { 
		Date sync = null;
		Cursor cursor = null;			
		
		try {
			// Ordering by rowid descending with LIMIT 1 picks the most recently inserted row.
			String sqlQuery = "SELECT TS FROM Sync ORDER BY rowid DESC LIMIT 1";
			cursor = database.rawQuery(sqlQuery, null);
			
			if(cursor.moveToFirst()) {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateFormat.setTimeZone(TimeZone.getDefault());
				sync = DataUtils.stringToDate(cursor.getString(0), dateFormat);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select last synchronization time.", e);
		} finally {
			AbstractDbHelper.closeQuietly(database, cursor);
		}

		// The fallback sits outside the try block, so it applies whenever no row produced a date.
		if (sync == null) {
			sync = DefaultSynchronizationTime.getTime();
		}
		
		return sync;
	}
	
	/**
	 * Set last synchronization time in UTC.
	 * @param database Database
	 * @param patientId Patient id
	 * @param installationNumber Installation number
	 * @param timeStampUtc Time stamp in UTC
	 */
	public void insertSyncTime(SQLiteDatabase database, String patientId, int installationNumber, Date timeStampUtc) { 

		Cursor cursor = null;		
		
		try {
			database.beginTransaction();
			
			// Once a row exists, later calls update that latest row, and no further rows are
			// inserted.
			cursor = database.rawQuery("SELECT SyncID FROM Sync ORDER BY rowid DESC LIMIT 1", null);
			String syncId = "";							
			if(cursor.moveToFirst()) {
				syncId = cursor.getString(0);
			}

			ContentValues values = new ContentValues();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// TS is formatted with the same pattern that getLastSyncTimeUtc parses with.
			String utcTime = sdf.format(timeStampUtc);
			
			if(syncId.length() == 0) {
				values.put("SyncID", AbstractDbHelper.getCombGuid(context));
				values.put("PatientID", patientId);
				values.put("InstallationNumber", installationNumber);
				values.put("TS", utcTime);
				database.insertOrThrow("Sync", null, values);				
			} else {
				// On update only TS changes; PatientID and InstallationNumber keep the values from
				// the first insert.
				values.put("TS", utcTime);
				database.update("Sync", values, "SyncID=?", new String[]{syncId});
			}
				
			database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert or update synchronization time.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(database, cursor);
		}	
	}
}
