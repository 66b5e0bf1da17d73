package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Methods for manipulation of the MyMedicineData table.
 * 
 */
public class MyMedicineData {
	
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
	public MyMedicineData(Context context) {
		this.context = context;
	}

	
	// --------------------------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Selects registered medicine items (MedicineRegimeStructure) for the date and time period.
	 * @param db			The database to execute the statement on.
	 * @param startTime		The start time to search for (LocalTime).
	 * @param endTime		The end time to search for (LocalTime).
	 * @return List of medicine regime structure id's.
	 */
	public static List<String> selectRegisteredMedicineItems(SQLiteDatabase db, String startTime, String endTime) {
		// checkedItems records every id already seen, so only the first row per id decides whether
		// it is returned.
		List<String> checkedItems = new ArrayList<String>();
		List<String> registeredItems = new ArrayList<String>();
		Cursor cursor = null;
		
		// SQL statement.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT MeasureEvent.RowState, MyMedicineData.MedicineRegimeStructureID FROM MeasureEvent ");
		sql.append("INNER JOIN MyMedicineData ON MyMedicineData.MeasureEventID=MeasureEvent.MeasureEventID ");
		// DtTm is compared as text, so startTime and endTime must use the stored "yyyy-MM-dd
		// HH:mm:ss" form. Unlike the custom query, there is no RowState filter here.
		sql.append("WHERE DtTm>=? AND DtTm<=? ");
		// Newest TS first makes the first row seen for an id its latest one.
		sql.append("ORDER BY MeasureEvent.TS DESC");
		
		try {
			// SQL query.
			String[] args = {startTime, endTime};
			cursor = db.rawQuery(sql.toString(), args);
			
			// Get medicine regime structure id's from the result set that are not deleted.
			if (cursor.moveToFirst()) {
				do {
					String medicineRegimeStructureId = cursor.getString(1);
					if (!checkedItems.contains(medicineRegimeStructureId))
					{
						checkedItems.add(medicineRegimeStructureId);
						// Example: an id with a newer row at RowState 0 and an older one at 1
						// meets the 0 row first and is not returned.
						if (cursor.getInt(0) > 0)
							registeredItems.add(medicineRegimeStructureId);
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			throw new RuntimeException("Unable to select registred medicine items.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		// Only ids whose latest row has RowState above zero are returned, or an empty list if
		// there are none.
		return registeredItems;
	}

	/**
	 * Inserts registered medicine date and time into the MeasureEvent and MyMedicineData tables.
	 * @param db							The database to execute the statement on.
	 * @param medicineRegimeStructureId		The MedicineRegimeStructureID to register.
	 * @param dateTime						The date and time (local) of the registration.
	 * @param patientId						The current patient id.
	 * @return The MeasureEventId (combGuid) of the inserted data or an empty string if no rows were affected.
	 */
	public String insertMyMedicineData(SQLiteDatabase db, String medicineRegimeStructureId, Date dateTime, String patientId) {
		// The amount defaults to the regime structure's default value, read on the same db before
		// the other overload opens its transaction.
		return this.insertMyMedicineData(
			db,
			medicineRegimeStructureId,
			dateTime,
			MedicineRegime.selectMedicineRegimeStructureDefaultValue(db, medicineRegimeStructureId),
			patientId
		);
}
	
	/**
	 * Inserts registered medicine date and time into the MeasureEvent and MyMedicineData tables.
	 * @param db							The database to execute the statement on.
	 * @param medicineRegimeStructureId		The MedicineRegimeStructureID to register.
	 * @param dateTime						The date and time (local) of the registration.
	 * @param amount						The amount of medicine being consumed.
	 * @param patientId						The current patient id.
	 * @return MeasureEventId.				The MeasureEventID (combGuid) of the inserted data or an empty string if no rows were affected.
	 */
	public String insertMyMedicineData(SQLiteDatabase db, String medicineRegimeStructureId, Date dateTime, double amount, String patientId) {
		String measureEventId = "";
		try {
			// MeasureEvent is inserted first and MyMedicineData refers to it; both share this
			// transaction, so a failure keeps neither.
			db.beginTransaction();

			// MeasureEvent table
			ContentValues cv = new ContentValues();
			measureEventId = AbstractDbHelper.getCombGuid(context);
			cv.put("MeasureEventID", measureEventId);
			cv.put("PatientID", patientId);
			// DtTm is stored as local text in the same pattern selectRegisteredMedicineItems
			// compares against.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("DtTm", sdf.format(dateTime));
			boolean success = (int) db.insertOrThrow("MeasureEvent", null, cv) > 0;
			
			// MyMedicineData table
			if (success) {
				cv = new ContentValues();
				cv.put("MyMedicineDataID", AbstractDbHelper.getCombGuid(context));
				cv.put("MeasureEventID", measureEventId);
				cv.put("MedicineRegimeStructureID", medicineRegimeStructureId);
				cv.put("Val", amount);
				db.insertOrThrow("MyMedicineData", null, cv);
			} else {
				// Reset so an unconfirmed event id is never returned.
				measureEventId = "";
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert medicine data.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return measureEventId;
	}
}
