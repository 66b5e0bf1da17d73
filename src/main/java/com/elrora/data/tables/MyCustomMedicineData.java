package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Methods for manipulation of the MyCustomMedicineData table.
 * 
 */
public class MyCustomMedicineData {
	
	// --------------------------------------------------------------------------------------------
	// Private member variables
	// --------------------------------------------------------------------------------------------
	
	private final Context context;
	
	
	// --------------------------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Public constructor.
	 * @param context	Current context of the application.
	 */
	public MyCustomMedicineData(Context context) {
		this.context = context;
	}

	
	// --------------------------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------------------------

	/**
	 * Inserts a customized medicine date into the MyCustomMedicineData table.
	 * @param db					The database to execute the statement on.
	 * @param medicineItemId		The id of the medicine item to register.
	 * @param amount				The amount of medicine being consumed.
	 * @param dateTime				The date and time (local) of the intake.
	 * @param patientId				The current patient id.
	 * @return MeasureEventId.		The MeasureEventID (combGuid) of the inserted data or an empty string if no rows were affected.
	 */
	public String insertMyCustomMedicineData(SQLiteDatabase db, String medicineItemId, double amount, Date dateTime, String patientId) {
		// Empty string is the failure result, so callers test its length rather than null.
		String measureEventId = "";
		try {
			// Both inserts share one transaction, and the MeasureEvent row goes first because the
			// MyCustomMedicineData row refers to its MeasureEventID.
			db.beginTransaction();

			// MeasureEvent table
			ContentValues cv = new ContentValues();
			// The id is kept in measureEventId so the child row below can reference it and the
			// caller gets it back.
			measureEventId = AbstractDbHelper.getCombGuid(this.context);
			cv.put("MeasureEventID", measureEventId);
			cv.put("PatientID", patientId);
			// The default time zone and the zero-padded "yyyy-MM-dd HH:mm:ss" pattern store DtTm
			// as local text that sorts in time order, which the range query in
			// selectMyCustomMedicineData relies on.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("DtTm", sdf.format(dateTime));
			// insertOrThrow raises on a constraint failure, which the catch wraps; this check only
			// covers a non-positive returned row id.
			boolean success = (int) db.insertOrThrow("MeasureEvent", null, cv) > 0;
			
			// MyCustomMedicineData table
			if (success) {
				cv = new ContentValues();
				cv.put("MyCustomMedicineDataID", AbstractDbHelper.getCombGuid(this.context));
				cv.put("MedicineItemID", medicineItemId);
				cv.put("MeasureEventID", measureEventId);
				cv.put("Val", amount);
				db.insertOrThrow("MyCustomMedicineData", null, cv);
			} else {
				// Reset so an event id whose row was not confirmed is never returned.
				measureEventId = "";
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// setTransactionSuccessful is skipped on this path, so ending the transaction in
			// finally discards both inserts.
			throw new RuntimeException("Unable to insert custom medicine data.", e);
		} finally {
			// db is passed to endTransactionAndCloseQuietly on every path, success or failure.
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return measureEventId;
	}

	
	/**
	 * Selects registered customized (not regime) medicine items for the date and time period.
	 * @param db			The database to execute the statement on.
	 * @param startTime		The start time to search for (LocalTime).
	 * @param endTime		The end time to search for (LocalTime).
	 * @return List of NonRegimeMedicineItems.
	 */
	public static List<NonRegimeMedicineItemDataHolder> selectMyCustomMedicineData(SQLiteDatabase db, Date startTime, Date endTime) {
		// An empty list, never null, is returned when nothing matches.
		List<NonRegimeMedicineItemDataHolder> items = new ArrayList<NonRegimeMedicineItemDataHolder>();
		Cursor cursor = null;
		
		// SQL statement that selects registered custom medicine data between the start and end time,
		// ordered by date and time.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("MedicineItem.MedicineItemID,");
		sql.append("MedicineItem.Name,");
		sql.append("MedicineItem.ColorA,");
		sql.append("MedicineItem.ColorR,");
		sql.append("MedicineItem.ColorG,");
		sql.append("MedicineItem.ColorB,");
		sql.append("MeasureEvent.MeasureEventID,");
		sql.append("MyCustomMedicineData.Val,");
		sql.append("MeasureEvent.DtTm,");
		sql.append("MedicineItemClass.Class ");
		sql.append("FROM MeasureEvent ");
		sql.append("INNER JOIN MyCustomMedicineData ON MyCustomMedicineData.MeasureEventID=MeasureEvent.MeasureEventID ");
		// Inner joins drop events that lack a custom data row or whose medicine item is missing.
		sql.append("INNER JOIN MedicineItem ON MedicineItem.MedicineItemID=MyCustomMedicineData.MedicineItemID ");
		// The left join keeps items without a class row; column 9 is then NULL and maps to Normal
		// below.
		sql.append("LEFT OUTER JOIN MedicineItemClass ON MedicineItemClass.MedicineItemID=MedicineItem.MedicineItemID ");
		// Only rows with RowState above zero are kept, and both bounds are inclusive; text
		// comparison works because DtTm and the arguments share one format.
		sql.append("WHERE MeasureEvent.RowState>0 AND MeasureEvent.DtTm>=? AND MeasureEvent.DtTm<=?");
		sql.append("ORDER BY MeasureEvent.DtTm");
		
		// Create date time formatter using the default time zone.
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// This is the same pattern and zone as the insert, so the bounds compare against stored
		// text in local time.
		dtf.setTimeZone(TimeZone.getDefault());

		try {
			// SQL query.
			String[] args = {dtf.format(startTime), dtf.format(endTime)};
			cursor = db.rawQuery(sql.toString(), args);
			
			// Get data from the result set.
			if (cursor.moveToFirst()) {
				// Column indexes follow the SELECT order: 0 item id, 1 name, 2-5 A, R, G, B, 6
				// event id, 7 Val, 8 DtTm, 9 class.
				do {
					// Create return object and add to the list.
					NonRegimeMedicineItemDataHolder item = new NonRegimeMedicineItemDataHolder(
						cursor.getString(0),
						cursor.getString(1),
						Color.argb(cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)),
						cursor.getDouble(7),
						cursor.isNull(9) ? MedicineItemClasses.Normal : MedicineItemClasses.getFirstKey(cursor.getInt(9))
					);
					item.setPerformedRegisteredMeasureEventId(cursor.getString(6));
					item.setMeasureEventTime(DataUtils.stringToCalendar(cursor.getString(8), dtf));
					items.add(item);
				}
				while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			throw new RuntimeException("Unable to select custom medicine data.", e);
		} finally {
			// db and cursor are both passed to closeQuietly on every path, including after the
			// explicit close above.
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		return items;
	}

	/**
	 * Updates the pre-existing value in the MyCustomMedicineData table for the specified measureEventID.
	 * @param db				The database to execute the statement on.
	 * @param measureEventId	The MeasureEvent id (combGuid) for the item to update.
	 * @param amount			The updated amount of medicine being consumed.
	 * @return int				The number of rows affected.
	 */
	public static int updateMyCustomMedicineData(SQLiteDatabase db, String measureEventId, double amount) {
		int rowsAffectedInMeasureLog = 0;
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("Val", amount);
			// Rows are matched by MeasureEventID, not by MyCustomMedicineDataID; 0 is returned
			// when no row has that event id.
			rowsAffectedInMeasureLog = db.update("MyCustomMedicineData", cv, "MeasureEventID=?", new String[] {measureEventId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update custom medicine data.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return rowsAffectedInMeasureLog;
	}

	/**
	 * Updates the pre-existing medicineItemId in the MyCustomMedicineData table for the specified measureEventID.
	 * @param db				The database to execute the statement on.
	 * @param measureEventId	The MeasureEvent id (combGuid) for the item to update.
	 * @param medicineItemId	The updated medicine item id.
	 * @return int				The number of rows affected.
	 */
	public static int updateMyCustomMedicineData(SQLiteDatabase db, String measureEventId, String medicineItemId) {
		int rowsAffectedInMeasureLog = 0;
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("MedicineItemID", medicineItemId);
			// Same matching rule as the amount overload; only MedicineItemID changes.
			rowsAffectedInMeasureLog = db.update("MyCustomMedicineData", cv, "MeasureEventID=?", new String[] {measureEventId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update custom medicine data.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return rowsAffectedInMeasureLog;
	}
	
	
	/**
	 * Gets the a particular medicine item class based on the medicineItemClassId and selects the latest of the registered medicine data.
	 * @param db					The database to execute the statement on.
	 * @param medicineItemClass		The requested medicine item class.
	 * @return Latest registered medicine item data.
	 */
	public static NonRegimeMedicineItemDataHolder selectLastMyCustomMedicineData(SQLiteDatabase db, MedicineItemClasses medicineItemClass) {
		// Stays null when no registration of the requested class exists.
		NonRegimeMedicineItemDataHolder returnObject = null;
		Cursor cursor = null;
		
		// SQL statement that selects latest of the registered medicine data (ordered by descending MeasureEvent.DtTm) based on the medicine item class.
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append("MedicineItem.MedicineItemID,");
		sql.append("MedicineItem.Name,");
		sql.append("MedicineItem.ColorA,");
		sql.append("MedicineItem.ColorR,");
		sql.append("MedicineItem.ColorG,");
		sql.append("MedicineItem.ColorB,");
		sql.append("MeasureEvent.MeasureEventID,");
		sql.append("MyCustomMedicineData.Val,");
		sql.append("MeasureEvent.DtTm,");
		sql.append("MedicineItemClass.Class ");
		sql.append("FROM MeasureEvent ");
		sql.append("INNER JOIN MyCustomMedicineData ON MyCustomMedicineData.MeasureEventID=MeasureEvent.MeasureEventID ");
		sql.append("INNER JOIN MedicineItem ON MedicineItem.MedicineItemID=MyCustomMedicineData.MedicineItemID ");
		sql.append("LEFT OUTER JOIN MedicineItemClass ON MedicineItemClass.MedicineItemID=MedicineItem.MedicineItemID ");
		sql.append("WHERE MeasureEvent.RowState>0 ");
		sql.append("AND MedicineItemClass.Class=? ");
		// DESC with LIMIT 1 returns only the newest event; among equal DtTm values SQLite may
		// return any one of them.
		sql.append("ORDER BY MeasureEvent.DtTm DESC LIMIT 1");
		
		// Create date time formatter using the default time zone.
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dtf.setTimeZone(TimeZone.getDefault());

		try {
			// SQL query.
			String[] args = {Integer.toString(medicineItemClass.getValue())};
			cursor = db.rawQuery(sql.toString(), args);
			
			// Get data from the result set.
			if (cursor.moveToFirst()) {
				// Create return object.
				returnObject = new NonRegimeMedicineItemDataHolder(
					cursor.getString(0),
					cursor.getString(1),
					Color.argb(cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)),
					cursor.getDouble(7),
					cursor.isNull(9) ? MedicineItemClasses.Normal : MedicineItemClasses.getFirstKey(cursor.getInt(9))
				);
				returnObject.setPerformedRegisteredMeasureEventId(cursor.getString(6));
				returnObject.setMeasureEventTime(DataUtils.stringToCalendar(cursor.getString(8), dtf));
			}
			
			// Close cursor.
			cursor.close();

		} catch (Exception e) {
			throw new RuntimeException("Unable to select last custom medicine data.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		return returnObject;
	}
}
