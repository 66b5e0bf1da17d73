package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Methods for manipulation of the OutputVarGoal table.
 * 
 */
public class OutputVarGoal {
	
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
	public OutputVarGoal(Context context) {
		this.context = context;
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------------------------

	/**
	 * Returns the goal limits for the specified measurement type name.
	 * @param db			Database.
	 * @param measurement	Measurement type.
	 * @param unit			Target unit to convert the output value to.
	 * @return Goal limits data holder.
	 */
	public static OutputVarGoalDataHolder selectOutputGoalLimits(SQLiteDatabase db, MeasurementType measurement, Units unit) {
		// A fresh holder is returned even when no goal row exists, so callers get its defaults
		// instead of null.
		OutputVarGoalDataHolder goalLimits = new OutputVarGoalDataHolder();
		Cursor cursor = null;
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT StartTime,InitialValue,LowerLimit,UpperLimit,WeekRate,RowState,LatestChangeDate FROM OutputVarGoal ");
		sql.append("INNER JOIN Var ON Var.VarID=OutputVarGoal.VarID ");
		sql.append("WHERE Var.TagName=?");
		
		// Create date time formatter using the default time zone.
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dtf.setTimeZone(TimeZone.getDefault());

		try {
			// SQL query.
			String[] args = {measurement.getTagName()};
			cursor = db.rawQuery(sql.toString(), args);
			
			// Get data from the result set.
			if (cursor.moveToFirst()) {
				// Stored values are in the default unit and are multiplied out here;
				// insertOutputGoalValue divides to store them. With a factor of 2, a stored 5.0
				// comes back as 10.0.
				double convVal = DataUtils.getDefaultUnit2UnitConversionFactor(unit);
				goalLimits.setStartDate(DataUtils.stringToDate(cursor.getString(0), dtf));
				goalLimits.setInitialValue(cursor.getDouble(1) * convVal);
				goalLimits.lowerLimit = cursor.getDouble(2) * convVal;
				goalLimits.upperLimit = cursor.getDouble(3) * convVal;
				// WeekRate is scaled by the same factor as the limits.
				goalLimits.setWeekRate(cursor.getDouble(4) * convVal);
				// Only RowState exactly 1 counts as enabled; any other value reads as disabled.
				goalLimits.setEnabled(cursor.getInt(5) == 1);
				goalLimits.setLatestChangeDate(DataUtils.stringToDate(cursor.getString(6), dtf));
			}

		} catch (Exception e) {
			throw new RuntimeException("Unable to select goal limits.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		return goalLimits;
	}

	
	/**
	 * Returns the goal enabled status.
	 * @param db			Database.
	 * @param measurement	Measurement type.
	 * @return True if the goal exists and is enabled, otherwise false.
	 */
	public static boolean selectOutputGoalEnabled(SQLiteDatabase db, MeasurementType measurement) {
		boolean isEnabled = false;
		Cursor cursor = null;
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT RowState FROM OutputVarGoal ");
		sql.append("INNER JOIN Var ON Var.VarID=OutputVarGoal.VarID ");
		sql.append("WHERE Var.TagName=?");
		
		try {
			// SQL query.
			String[] args = {measurement.getTagName()};
			cursor = db.rawQuery(sql.toString(), args);
			
			// Get data from the result set.
			if (cursor.moveToFirst()) {
				// Same rule as selectOutputGoalLimits: only RowState 1 is enabled, and a missing
				// goal gives false.
				isEnabled = cursor.getInt(0) == 1;
			}

		} catch (Exception e) {
			throw new RuntimeException("Unable to select goal enabled status.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		return isEnabled;
	}
	

	/**
	 * Inserts or update the OutputVarGoal table with limits for the specified
	 * measurement type.
	 * @param db				Database.
	 * @param measurementType	MeasurementType.
	 * @param initialValue		Goal initial value.
	 * @param lowerGoalLimit	Goal lower limit.
	 * @param upperGoalLimit	Goal upper limit.
	 * @param unit				Unit in which the limits have been specified.
	 * @param patientId			The current patient ID.
	 * @return int				The number of rows affected.
	 */
	public int insertOutputGoalValue(SQLiteDatabase db, MeasurementType measurementType, double initialValue, double lowerGoalLimit, double upperGoalLimit, Units unit, String patientId) {
		int rowsAffectedInOutputVarGoal = 0;
		
		// Check if limits for this measurement type already exists.
		String outputVarGoalId = selectOutputVarGoalId(db, measurementType);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			db.beginTransaction();

			// OutputVarGoal table
			ContentValues cv = new ContentValues();
			
			// Always update lower and upper goal limits.
			double convVal = DataUtils.getDefaultUnit2UnitConversionFactor(unit);
			// Dividing undoes the multiplication done on read. A zero factor gives Infinity, or
			// NaN for a zero limit.
			cv.put("LowerLimit", lowerGoalLimit / convVal);
			cv.put("UpperLimit", upperGoalLimit / convVal);
			// LatestChangeDate is set in local time on both the update and insert paths.
			cv.put("LatestChangeDate", sdf.format(Calendar.getInstance().getTime()));

			// A non-empty id means a goal exists, so only the limits and change date change;
			// StartTime, WeekRate and InitialValue keep their values.
			if (outputVarGoalId.length() > 0) {
				rowsAffectedInOutputVarGoal = db.update("OutputVarGoal", cv, "OutputVarGoalID=?", new String[] {outputVarGoalId});
			} else {
				// Insert goal limits.
				// Get the VarId first.
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT VarID FROM Var WHERE TagName=?");
				// If no Var has this tag name, varId stays empty, nothing is inserted and 0 is
				// returned.
				Cursor cursor = db.rawQuery(sql.toString(), new String[] {measurementType.getTagName()});
				String varId = "";
				if (cursor.moveToFirst()) {
					varId = cursor.getString(0);
				}
				cursor.close();
				// Do the insertion.
				if (varId.length() > 0) {
					// The insert reuses cv, so the new row also carries the limits and change date
					// put above.
					cv.put("OutputVarGoalID", AbstractDbHelper.getCombGuid(context));
					cv.put("PatientID", patientId);
					cv.put("VarID", varId);
					cv.put("StartTime", sdf.format(Calendar.getInstance().getTime()));
					// New goals start with a week rate of 0.
					cv.put("WeekRate", 0);
					cv.put("InitialValue", initialValue / convVal);
					// Any positive row id counts as one affected row.
					if (db.insertOrThrow("OutputVarGoal", null, cv) > 0) {
						rowsAffectedInOutputVarGoal = 1;
					}
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert or update goal.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return rowsAffectedInOutputVarGoal;
	}
	
	
	/**
	 * Updates the week rate in the OutputVarGoal table for a specific Var.
	 * @param db				Database.
	 * @param measurementType	Variable to update week rate for.
	 * @return Number of affected rows.
	 * @param patientId			The current patient ID.
	 */
	public static int updateOutputGoalRate(SQLiteDatabase db, MeasurementType measurementType, double weekRate, String patientId) {
		int rowsAffected = 0;
		
		// Get goal id.
		String outputVarGoalId = selectOutputVarGoalId(db, measurementType);
		
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("WeekRate", weekRate);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("LatestChangeDate", sdf.format(Calendar.getInstance().getTime()));
			
			// If no goal exists, the id is empty, no row matches and 0 is returned. weekRate is
			// written as given, with no unit conversion.
			rowsAffected = db.update("OutputVarGoal", cv, "OutputVarGoalID=?", new String[] {outputVarGoalId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update goal week rate.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return rowsAffected;
	}

	/**
	 * Updates the initial value in the OutputVarGoal table for a specific Var.
	 * @param db				Database.
	 * @param measurementType	Variable to update initial value for.
	 * @return Number of affected rows.
	 * @param patientId			The current patient ID.
	 */
	public static int updateOutputGoalInitialValue(SQLiteDatabase db, MeasurementType measurementType, double initialValue, String patientId) {
		int rowsAffected = 0;
		
		// Get goal id.
		String outputVarGoalId = selectOutputVarGoalId(db, measurementType);
		
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("InitialValue", initialValue);

			// initialValue is stored unconverted, while selectOutputGoalLimits multiplies it on
			// read, so it must be given in the default unit.
			rowsAffected = db.update("OutputVarGoal", cv, "OutputVarGoalID=?", new String[] {outputVarGoalId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update goal initial value.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return rowsAffected;
	}

	
	/**
	 * Updates the enabled value in the OutputVarGoal table for a specific Var.
	 * @param db				Database.
	 * @param measurementType	Variable to update enabled status for.
	 * @return Number of affected rows.
	 * @param patientId			The current patient ID.
	 */
	public static int updateOutputGoalEnabledStatus(SQLiteDatabase db, MeasurementType measurementType, boolean isEnabled, String patientId) {
		int rowsAffected = 0;
		
		// Get goal id.
		String outputVarGoalId = selectOutputVarGoalId(db, measurementType);
		
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			// Writes 1 or 0, matching the "== 1" checks in the readers.
			cv.put("RowState", isEnabled ? 1 : 0);
			rowsAffected = db.update("OutputVarGoal", cv, "OutputVarGoalID=?", new String[] {outputVarGoalId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update goal enabled status.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return rowsAffected;
	}


	
	// --------------------------------------------------------------------------------------------
	// Private methods
	// --------------------------------------------------------------------------------------------

	/**
	 * Gets the id of an existing goal within the OutputVarGoal table.
	 * @param db				Database.
	 * @param measurementType	Measurement type.
	 * @return OutputVarGoalId String, or empty string if the goal does not
	 * exist in the table.
	 */
	private static String selectOutputVarGoalId(SQLiteDatabase db, MeasurementType measurementType) {
		// Empty string when no goal exists for the tag; callers test its length.
		String id = "";
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT OutputVarGoalID FROM OutputVarGoal ");
		sql.append("INNER JOIN Var ON Var.VarID=OutputVarGoal.VarID ");
		sql.append("WHERE Var.TagName=?");
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] {measurementType.getTagName()});
			if (cursor.moveToFirst()) {
				id = cursor.getString(0);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select goal id.", e);
		} finally {
			// Only the cursor is closed; db stays open because callers go on to use it in the same
			// method.
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
}
