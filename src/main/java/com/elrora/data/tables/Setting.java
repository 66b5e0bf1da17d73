/*
 * Stores and reads numeric settings keyed by a SettingType tag. updateSetting works as an upsert
 * inside one transaction. It first looks for a Setting row joined to the type's tag; if there is
 * none, it resolves the SettingTypeID and inserts a row with a comb GUID for the patient. If a row
 * exists and its value differs, it updates Val. selectSetting returns the stored value, or the
 * type's default when no row exists. Both lookups match on the tag alone, not on the patient.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.SettingType;

public class Setting {
	
	private final Context context;
	
	/**
	 * Constructor for Setting.
	 * @param context Application context
	 * */
	public Setting(Context context) {
		this.context = context;
	}

	/**
	 * Update or insert setting if new.
	 * @param database Database
	 * @param patientId Patient identifier
	 * @param settingType Setting type
	 * @param settingValue New setting value.
	 * @return Number of rows affected.
	 */
	public int updateSetting(SQLiteDatabase database, String patientId, SettingType settingType, double settingValue) {
		// The result stays 0 when nothing is written: an unknown type, an empty patientId, or an
		// unchanged value.
		int rowsAffected = 0;
		Cursor cursor = null;
		try {
			database.beginTransaction();
			
			StringBuilder sqlQuery = new StringBuilder();
			sqlQuery.append("SELECT SettingID,Val FROM Setting "); 
			sqlQuery.append("INNER JOIN SettingType ON SettingType.SettingTypeID=Setting.SettingTypeID ");
			sqlQuery.append("WHERE SettingType.TagName=?");
			
			cursor = database.rawQuery(sqlQuery.toString(), new String[] { settingType.getTagName() });
			String settingId = "";
			double oldSetting = Double.NaN;
			// Only the first matching row is used when several exist.
			if (cursor.moveToFirst()) {
				settingId = cursor.getString(0);
				oldSetting = cursor.getDouble(1);
			}
			// The first cursor is closed here because the variable is reassigned below, and the
			// finally block closes only the cursor it currently holds.
			cursor.close();
			
			if (settingId.length() == 0) {
				cursor = database.rawQuery("SELECT SettingTypeID FROM SettingType WHERE TagName=?", new String[] { settingType.getTagName() });
				String settingTypeId = "";				
				if(cursor.moveToFirst()) {
					settingTypeId = cursor.getString(0);
				}
				
				// A new row needs both a resolved type id and a non-empty patientId; otherwise the
				// method returns 0 without inserting.
				if (settingTypeId.length() > 0 && patientId.length() > 0) {
					ContentValues values = new ContentValues();
					values.put("SettingID", AbstractDbHelper.getCombGuid(context));
					values.put("PatientID", patientId);
					values.put("SettingTypeID", settingTypeId);
					values.put("Val", settingValue);
					if(database.insertOrThrow("Setting", null, values) > 0) {
						rowsAffected = 1;
					}
				}					
			} else if (oldSetting != settingValue) {
				ContentValues values = new ContentValues();
				values.put("Val", settingValue);
				rowsAffected = database.update("Setting", values, "SettingID=?", new String[] { settingId });	
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update setting.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(database, cursor);
		}
		return rowsAffected;
	} 
	
	public static double selectSetting(SQLiteDatabase database, SettingType settingType) {
		double settingValue;
		Cursor cursor = null; 		
		
		try {
			StringBuilder sqlQuery = new StringBuilder();
			sqlQuery.append("SELECT Val FROM Setting ");
			sqlQuery.append("INNER JOIN SettingType ON SettingType.SettingTypeID=Setting.SettingTypeID ");
			sqlQuery.append("WHERE SettingType.TagName=?");
			
			cursor = database.rawQuery(sqlQuery.toString(), new String[] { settingType.getTagName() });
			if (cursor.moveToFirst()) {
				settingValue = cursor.getDouble(0);
			} else {
				// With no stored row, the caller gets the SettingType default rather than an
				// error.
				settingValue = settingType.getDefaultValue();				
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select setting.", e);
		} finally {
			AbstractDbHelper.closeQuietly(database, cursor);
		}
		return settingValue;
	}
}
