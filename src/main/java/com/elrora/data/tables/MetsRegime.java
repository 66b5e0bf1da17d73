package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NotificationMessageDataHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Data access for the MetsRegime table. Rows are soft-deleted: RowState 1 is active and 0 is
 * deleted, and every select here filters on RowState=1. Duration is stored in seconds and
 * StartTime as "yyyy-MM-dd HH:mm:ss" text.
 */
public class MetsRegime
{
	// Fields
	
	private final Context context;
	
	// Constructors
	
	public MetsRegime(Context context)
	{
		// Used only to create primary keys in insertMetsRegime; the static methods never use it.
		this.context = context;
	}
		
	// Public static methods

	/**
	 * Selects exercise messages for all exercise regime items in a specified weekday and time.
	 * @param db Database to use.
	 * @param weekday A weekday to use as filter.
	 * @param timeLimit Time before current time to find messages.
	 * @param registeredItems Exercise items that have already been registered.
	 * @return A list of notifications messages.
	 */
	public static List<NotificationMessageDataHolder> selectExerciseRegimeMessages(SQLiteDatabase db, WeekDay weekday, Calendar timeLimit, List<String> registeredItems)
	{
		// Create data holder array
		List<NotificationMessageDataHolder> messages = new ArrayList<NotificationMessageDataHolder>();
		
		// Build query
		StringBuilder sqlQuery = new StringBuilder();
		// Column order is relied on below: 0 name, 1 duration in seconds, 2 start time, 3
		// MetsItemIntensityValueID. registeredItems is matched against column 3, so it must hold
		// MetsItemIntensityValueIDs.
		sqlQuery.append("SELECT MetsItem.Name,MetsRegime.Duration,MetsRegime.StartTime,MetsItemIntensityValue.MetsItemIntensityValueID FROM MetsRegime ");
		sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MetsRegime.WeekDayID ");
		sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MetsRegime.MetsItemIntensityValueID ");
		sqlQuery.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID ");
		sqlQuery.append("WHERE MetsRegime.RowState=1 AND WeekDay.TagName=?");
		
		// Declare cursor
		Cursor reader = null;

		// Create formatter
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stored start times are parsed in the device's default zone, the same zone a plain
		// SimpleDateFormat writes them in.
		formatter.setTimeZone(TimeZone.getDefault());
		
		// Try...
		try
		{		
			// Select data
			reader = db.rawQuery(sqlQuery.toString(), new String[] {weekday.getTagName()});
			
			// If data selected...
			if (reader.moveToFirst())
			{
				// Create calendar
				Calendar now = Calendar.getInstance();
					
				// Do...
				do
				{
					// Parse start time
					Calendar itemStartTime = DataUtils.stringToCalendar(reader.getString(2), formatter);
					
					// If it is time to dispatch notification...
					if (itemStartTime.get(Calendar.HOUR_OF_DAY) * 60 + itemStartTime.get(Calendar.MINUTE) <= timeLimit.get(Calendar.HOUR_OF_DAY) * 60 + timeLimit.get(Calendar.MINUTE))
					{
						// Update date
						itemStartTime.set(Calendar.YEAR, timeLimit.get(Calendar.YEAR));
						// The year has just been set; month and day follow. The notification then
						// falls on timeLimit's date with the stored hour and minute. Only hour and
						// minute decide if an item is due: 07:30 gives 450, which is at or below a
						// limit of 08:00 (480).
						itemStartTime.set(Calendar.MONTH, timeLimit.get(Calendar.MONTH));
						itemStartTime.set(Calendar.DAY_OF_MONTH, timeLimit.get(Calendar.DAY_OF_MONTH));
						
						// If the exercise has not been registered yet...
						if (!registeredItems.contains(reader.getString(3)))
						{
							// Add data holder
							messages.add(new NotificationMessageDataHolder(reader.getString(0), (int)(reader.getDouble(1) / 60.0d), itemStartTime));
						}
					}
				}
				while (reader.moveToNext());
			}
		}		
		// Catch exceptions...
		catch (Exception e)
		{
			// Any failure, including a start time that cannot be parsed, is rethrown unchecked.
			// The finally block still hands the cursor and db to closeQuietly.
			throw new RuntimeException("Unable to select exercise notifications.", e);
		}	
		// Finally clean up...
		finally
		{
			AbstractDbHelper.closeQuietly(db, reader);
		}
		
		// Return data holders
		return messages;
	}
	
	/**
	 * Selects number of exercises in regime for the specified weekdays.
	 * @param db Database to use.
	 * @param weekdays Weekdays to use as filter.
	 * @return Number of selected exercise items.
	 */
	public static int selectNumberOfExercisesInRegime(SQLiteDatabase db, WeekDay... weekdays)
	{
		// Declare return value
		int number = 0;
		
		// Build query
		StringBuilder sqlQuery = new StringBuilder();
		// COUNT(0) counts rows. With no weekdays given, the join is left out and all active rows
		// for every weekday are counted.
		sqlQuery.append("SELECT COUNT(0) FROM MetsRegime ");
		
		// If there are a weekday specified...
		if (weekdays.length > 0)
		{
			sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MetsRegime.WeekDayID ");
		}
		
		sqlQuery.append("WHERE RowState=1");
		if (weekdays.length > 0)
		{
			// Parentheses keep RowState=1 applied to every weekday, since AND binds tighter than
			// OR. For two weekdays: "WHERE RowState=1 AND (WeekDay.TagName=? OR
			// WeekDay.TagName=?)".
			sqlQuery.append(" AND (");
		}
		
		int count = 0;
		// One argument per placeholder, in placeholder order. The array is empty when no weekdays
		// are given.
		String[] args = new String[weekdays.length];
		
		// For each weekday...
		for (WeekDay weekday : weekdays)
		{
			sqlQuery.append("WeekDay.TagName=?");
			
			// If not last item...
			if (count < weekdays.length - 1)
			{
				sqlQuery.append(" OR ");
			}
			
			// Set argument
			args[count] = weekday.getTagName();
			count++;
		}
		if (weekdays.length > 0)
		{
			sqlQuery.append(")");
		}
		
		// Declare cursor
		Cursor reader = null;
		
		// Try...
		try
		{		
			// Select data
			reader = db.rawQuery(sqlQuery.toString(), args);
			
			// If data selected...
			if (reader.moveToFirst())
			{
				// Assign return value
				number = reader.getInt(0);
			}
		}		
		// Catch exceptions...
		catch (Exception e)
		{
			throw new RuntimeException("Unable to select number of exercises in exercise regime.", e);
		}	
		// Finally clean up...
		finally
		{
			AbstractDbHelper.closeQuietly(db, reader);
		}
		// 0 when the query returns no row.
		return number;
	}

	// Public methods

	/**
	 * Inserts a new record in the MetsRegime table.
	 * @param db Database to use.
	 * @param patientId Patient ID for inserted row.
	 * @param metsItemId Primary key for an MetsItem record.
	 * @param metsItemIntensityId Primary key for an MetsItemIntensity record.
	 * @param startTime Start time.
	 * @param durationMinutes Duration in minutes.
	 * @param weekDay Week day.
	 * @return Primary key for a metsRegime record.
	 */
	public String insertMetsRegime(SQLiteDatabase db, String patientId, String metsItemId, String metsItemIntensityId, Date startTime, int durationMinutes, WeekDay weekDay)
	{
		// Declare return value
		String metsRegimeId = "";
		
		// Declare cursor
		Cursor reader = null;		
		
		// Try...
		try
		{
			// Begin transaction
			db.beginTransaction();
									
			// Assemble query
			StringBuilder sqlQuery = new StringBuilder();
			// Resolves the item and intensity pair to its MetsItemIntensityValue row. If the pair
			// or the weekday is not found, nothing is inserted, "" is returned and the transaction
			// is still marked successful.
			sqlQuery.append("SELECT MetsItemIntensityValueID FROM MetsItemIntensityValue WHERE MetsItemID=? AND MetsItemIntensityID=?");
						
			// Select data
			reader = db.rawQuery(sqlQuery.toString(), new String[] { metsItemId, metsItemIntensityId });

			// Declare temporary primary key variable
			String metsItemIntYValueId = "";
			
			// If data selected...
			if (reader.moveToFirst())
			{
				// Update key variable
				metsItemIntYValueId = reader.getString(0);
			}
			
			// Assemble query
			StringBuilder sqlQuery1 = new StringBuilder();
			sqlQuery1.append("SELECT WeekDayID FROM WeekDay WHERE TagName=?");
						
			// Select data
			reader.close();
			reader = db.rawQuery(sqlQuery1.toString(), new String[] { weekDay.getTagName() });

			// Declare temporary primary key variable
			String weekDayId = "";
			
			// If data selected...
			if (reader.moveToFirst())
			{
				// Update key variable
				weekDayId = reader.getString(0);
			}
				
			// If primary keys retrieved succesfully...
			if (metsItemIntYValueId.length() > 0 && weekDayId.length() > 0)
			{				
				// Create primary key
				metsRegimeId = AbstractDbHelper.getCombGuid(context);

				// Create values
				ContentValues values = new ContentValues();
				// A new comb GUID is generated for every insert.
				values.put("MetsRegimeID", metsRegimeId);
				values.put("PatientID", patientId);
				values.put("WeekDayID", weekDayId);
				values.put("MetsItemIntensityValueID", metsItemIntYValueId);
				// Written in the default zone and the same pattern the select methods parse with.
				// Lexical order of this text then matches chronological order.
				values.put("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime));
				// Stored in seconds: 45 minutes becomes 2700.
				values.put("Duration", durationMinutes * 60);
								
				// Insert new row
				if (db.insertOrThrow("MetsRegime", null, values) < 1)
				{
					// If failed, clear primary key
					metsRegimeId = "";
				}
			}		
			
			// Set transaction successful
			db.setTransactionSuccessful();
		}		
		// Catch exceptions...
		catch (Exception e)
		{
			throw new RuntimeException("Unable to insert exercise regime.", e);
		}
		// Finally clean up...
		finally
		{
			// Runs on every path. The transaction commits only if setTransactionSuccessful was
			// reached.
			AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
		}
		
		// Return row key
		return metsRegimeId;
	}

	// Public static methods
	
	/**
	 * Deletes an exercise by updating RowState column for the row specified with the primary key.
	 * @param db Database to use.
	 * @param metsRegimeId Primary key for a mets regime row.
	 * @return Number of affected rows.
	 */
	public static int deleteMetsRegimeItem(SQLiteDatabase db, String metsRegimeId)
	{
		// Declare return value
		int affectedRows = 0;
		
		// Try...
		try
		{
			// Begin transaction
			db.beginTransaction();
			
			// Create values
			ContentValues values = new ContentValues();
			// Soft delete: the row stays in the table but drops out of every select here. Returns
			// 0 for an unknown key.
			values.put("RowState", 0);
			
			// Update row
			affectedRows = db.update("MetsRegime", values, "MetsRegimeID=?", new String[] { metsRegimeId });
			
			// Set transaction successful
			db.setTransactionSuccessful();
		}		
		// Catch exceptions...
		catch (Exception e)
		{
			throw new RuntimeException("Unable to remove an exercise from an exercise regime.", e);
		}
		// Finally clean up...
		finally
		{
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		
		// Return affected rows
		return affectedRows;
	}
	
	/**
	 * Updates an exercise item in exercise regime for the row specified with the primary key.
	 * @param db Database to use.
	 * @param metsRegimeId Primary key for a mets regime item to be updated.
	 * @param metsItemId Primary key for an mets item.
	 * @param metsItemIntensityId Primary key for an mets intensity item.
	 * @param startTime New start time.
	 * @param durationMinutes New duration in minutes.
	 * @return Number of affected rows.
	 */
	public static int updateMetsRegimeItem(SQLiteDatabase db, String metsRegimeId, String metsItemId, String metsItemIntensityId, Date startTime, int durationMinutes)
	{
		// Declare return value
		int affectedRows = 0;
		
		// Declare cursor
		Cursor reader = null;
		
		// Try...
		try
		{
			// Begin transaction
			db.beginTransaction();
						
			// Assemble query
			StringBuilder sqlQuery = new StringBuilder();
			// If the pair is unknown, no row is updated and 0 is returned. The weekday of a regime
			// row is never changed here.
			sqlQuery.append("SELECT MetsItemIntensityValueID FROM MetsItemIntensityValue WHERE MetsItemID=? AND MetsItemIntensityID=?");
						
			// Select data
			reader = db.rawQuery(sqlQuery.toString(), new String[] { metsItemId, metsItemIntensityId });

			// Declare temporary primary key variable
			String metsItemIntYValueID = "";
			
			// If data selected...
			if (reader.moveToFirst())
			{
				// Update key variable
				metsItemIntYValueID = reader.getString(0);
			}
			
			// If primary keys retrieved succesfully...
			if (metsItemIntYValueID.length() > 0)
			{				
				// Create values
				ContentValues values = new ContentValues();
				// Same storage rules as insert: StartTime as formatted text, Duration in seconds.
				values.put("MetsItemIntensityValueID", metsItemIntYValueID);
				values.put("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime));
				values.put("Duration", durationMinutes * 60);
				
				// Update row
				affectedRows = db.update("MetsRegime", values, "MetsRegimeID=?", new String[] { metsRegimeId });
			}
			
			// Set transaction successful
			db.setTransactionSuccessful();
		}		
		// Catch exceptions...
		catch (Exception e)
		{
			throw new RuntimeException("Unable to update an exercise item.", e);
		}
		// Finally clean up...
		finally
		{
			AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
		}
		
		// Return affected rows
		return affectedRows;
	}	
		
	/**
	 * Selects exercise items in exercise regime for the specified weekdays.
	 * @param db Database to use.
	 * @param weekDay Weekdays to use as filter.
	 * @return Selected exercise items.
	 */
	public static List<MetsRegimeItemDataHolder> selectMetsRegimeItems(SQLiteDatabase db, WeekDay... weekDay)
	{
		// Create data holder array
		List<MetsRegimeItemDataHolder> valueList = new ArrayList<MetsRegimeItemDataHolder>();
		
		// Declare cursor
		Cursor reader = null;		
		
		// Try...
		try
		{
			// Get weight
			double weightValue = VarData.selectWeight(db, new Date(), Units.Kilogram);
			
			// Assemble SQL query
			StringBuilder sqlQuery = new StringBuilder();
			// Stays null when no weekdays are given, so the query then has no placeholders and no
			// arguments.
			String[] paramenterArray = null;
			sqlQuery.append("SELECT ");
			sqlQuery.append("MetsRegime.MetsRegimeID AS MetsRegimeID,");
			sqlQuery.append("MetsRegime.StartTime AS DtTm,");
			sqlQuery.append("MetsRegime.Duration AS Value,");
			sqlQuery.append("MetsItemIntensityValue.Val AS MetsValue,");
			sqlQuery.append("MetsItemIntensity.MetsItemIntensityID AS MetsItemIntensityID,");
			sqlQuery.append("MetsItemIntensity.Name AS MetsItemIntensityName,");
			sqlQuery.append("MetsItem.MetsItemID AS MetsItemID,");
			sqlQuery.append("MetsItem.Name AS MetsItemName,");
			sqlQuery.append("MetsRegime.RowState AS RowState, ");
			sqlQuery.append("MetsItem.TagName AS MetsItemTagName ");
			sqlQuery.append("FROM MetsRegime ");
			sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MetsRegime.WeekDayID ");
			sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MetsRegime.MetsItemIntensityValueID ");
			sqlQuery.append("INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsItemIntensityValue.MetsItemIntensityID ");
			sqlQuery.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID ");
			sqlQuery.append("WHERE MetsRegime.RowState=1 ");
			
			// If weekday specified...
			if (weekDay.length > 0)
			{
				sqlQuery.append("AND ");
				paramenterArray = new String[weekDay.length];
			}
			
			for (int k = 0; k < weekDay.length; k++)
			{
				if (k > 0)
				{
					// There are no parentheses, and AND binds before OR. So only the first weekday
					// term is combined with RowState=1, and rows for later weekdays come back
					// whatever their RowState. The RowState check in the loop below is what keeps
					// inactive rows out.
					sqlQuery.append("OR ");
				}
				sqlQuery.append("WeekDay.TagName=? ");				
				paramenterArray[k] = weekDay[k].getTagName();
			}			
			// Sorts on the stored text, which is chronological because of the fixed "yyyy-MM-dd
			// HH:mm:ss" pattern.
			sqlQuery.append("ORDER BY DtTm");
			
			// Select data
			reader = db.rawQuery(sqlQuery.toString(), paramenterArray);
			
			// If data selected...
			if (reader.moveToFirst())
			{				
				// Create a date formatter
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");				
				formatter.setTimeZone(TimeZone.getDefault());
				
				// Do...
				do
				{
					// If active row
					if (reader.getInt(8) > 0)
					{
						// Buffer data
						String metsRegimeID = reader.getString(0);
						String DtTm = reader.getString(1);
						// Seconds to minutes, kept fractional for the energy value. That value is
						// weight in kg × METs × hours: 70 kg at 8 METs for 30 minutes gives 70 × 8
						// × 30 / 60 = 280. The duration passed to the holder is truncated, so 90
						// seconds gives 1 minute.
						double Minutes = reader.getDouble(2) / 60;
						double MetsValue = reader.getDouble(3);		
						String MetsItemIntensityID = reader.getString(4);
						String MetsItemIntensityName = reader.getString(5);
						String MetsItemID = reader.getString(6);
						String MetsItemName = reader.getString(7);
						
						// Create data holder and add to list
						MetsRegimeItemDataHolder exercise = new MetsRegimeItemDataHolder(MetsItemID, MetsItemName, DataUtils.stringToDate(DtTm, formatter), (int)Minutes, (weightValue * MetsValue * Minutes) / 60, MetsValue, MetsItemIntensityName, MetsItemIntensityID, metsRegimeID);
						// The tag is not a constructor argument, so it is set afterwards.
						exercise.tagName = reader.getString(9);
					
						valueList.add(exercise);
					}
				}	
				while (reader.moveToNext());
			}
		}		
		// Catch exceptions...
		catch (RuntimeException e)
		{
			throw new RuntimeException("Unable to select mets regime items.", e);
		}
		// Finally clean up...
		finally
		{
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return valueList;
	}
	
	/**
	 * Selects an exercise item in exercise regime by its primary key.
	 * @param db Database to use.
	 * @param metsRegimeId Primary key for a mets regime row.
	 * @return Selected exercise item, or null if none was found.
	 */
	public static MetsRegimeItemDataHolder selectMetsRegimeItem(SQLiteDatabase db, String metsRegimeId)
	{
		// Declare return value
		MetsRegimeItemDataHolder metRegimeItem = null;
		
		// Declare cursor
		Cursor reader = null;		
		
		// Try...
		try
		{
			// Get weight
			double weightValue = VarData.selectWeight(db, new Date(), Units.Kilogram);
			
			// Assemble SQL query
			StringBuilder sqlQuery = new StringBuilder();			
			// The key match should give at most one row. If more come back, the last active one
			// wins. Returns null when the key is unknown or the row is inactive.
			sqlQuery.append("SELECT ");
			sqlQuery.append("MetsRegime.MetsRegimeID AS MetsRegimeID,");
			sqlQuery.append("MetsRegime.StartTime AS DtTm,");
			sqlQuery.append("MetsRegime.Duration AS Value,");
			sqlQuery.append("MetsItemIntensityValue.Val AS MetsValue,");
			sqlQuery.append("MetsItemIntensity.MetsItemIntensityID AS MetsItemIntensityID,");
			sqlQuery.append("MetsItemIntensity.Name AS MetsItemIntensityName,");
			sqlQuery.append("MetsItem.MetsItemID AS MetsItemID,");
			sqlQuery.append("MetsItem.Name AS MetsItemName,");
			sqlQuery.append("MetsRegime.RowState AS RowState, ");
			sqlQuery.append("MetsItem.TagName AS MetsItemTagName ");
			sqlQuery.append("FROM MetsRegime ");
			sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MetsRegime.MetsItemIntensityValueID ");
			sqlQuery.append("INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsItemIntensityValue.MetsItemIntensityID ");
			sqlQuery.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID ");
			sqlQuery.append("WHERE MetsRegime.RowState=1 ");
			sqlQuery.append("AND MetsRegime.MetsRegimeID=? ");
			sqlQuery.append("ORDER BY DtTm");
			
			// Select data
			reader = db.rawQuery(sqlQuery.toString(), new String[] {metsRegimeId});
			
			// If data selected...
			if (reader.moveToFirst())
			{				
				// Create a date formatter
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");				
				formatter.setTimeZone(TimeZone.getDefault());
				
				// Do...
				do
				{
					// If active row
					if (reader.getInt(8) > 0)
					{
						// Buffer data
						String metsRegimeID = reader.getString(0);
						String DtTm = reader.getString(1);
						// Same conversion as selectMetsRegimeItems, but the energy value here is
						// truncated to a whole number.
						double Minutes = reader.getDouble(2) / 60;
						double MetsValue = reader.getDouble(3);		
						String MetsItemIntensityID = reader.getString(4);
						String MetsItemIntensityName = reader.getString(5);
						String MetsItemID = reader.getString(6);
						String MetsItemName = reader.getString(7);
						
						// Create data holder
						metRegimeItem = new MetsRegimeItemDataHolder(MetsItemID, MetsItemName, DataUtils.stringToDate(DtTm, formatter), (int)Minutes, (int)((weightValue * MetsValue * Minutes) / 60), MetsValue, MetsItemIntensityName, MetsItemIntensityID, metsRegimeID);
						metRegimeItem.tagName = reader.getString(9);
					}
				}	
				while (reader.moveToNext());
			}
		}		
		// Catch exceptions...
		catch (RuntimeException e)
		{
			throw new RuntimeException("Unable to select mets regime item.", e);
		}
		// Finally clean up...
		finally
		{
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return metRegimeItem;
	}
	
	/**
	 * Selects remaining exercises in exercise regime for a specified week day and date.
	 * @param db Database to use.
	 * @param date Date that should be selected.
	 * @return List of exercises as data holder.
	 */
	public static List<MetsRegimeItemDataHolder> selectRemainingMetsRegimeItems(SQLiteDatabase db, Calendar date)
	{
		// Declare return value
		List<MetsRegimeItemDataHolder> valueList = new ArrayList<MetsRegimeItemDataHolder>();
		Cursor reader = null;
		
		// Try...
		try
		{		
			// Get weight
			double weightValue = VarData.selectWeight(db, new Date(), Units.Kilogram);
						
			// One calendar is reused for every row. Each holder gets its own Date from getTime().
			Calendar currentDate = Calendar.getInstance();
			
			// Create start day constraint
			Calendar beginDate = (Calendar)date.clone();
			
			// Create a string builder
			StringBuilder sqlQuery = new StringBuilder();
			
			// Create a date formatter
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// Start of the selected day. Milliseconds are left as they are, but the formatter
			// drops them.
			beginDate.set(Calendar.HOUR_OF_DAY, 0);
			beginDate.set(Calendar.MINUTE, 0);
			beginDate.set(Calendar.SECOND, 0);				

			// Create end day constraint
			Calendar endDate = (Calendar)date.clone();
			
			// End of the day, inclusive, since the query compares with <=.
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
			
			// Regime items for the weekday, except those already registered on the date
			sqlQuery.append("SELECT ");
			sqlQuery.append("MetsRegime.MetsRegimeID AS MetsRegimeID,");
			sqlQuery.append("MetsRegime.StartTime AS DtTm,");
			sqlQuery.append("MetsRegime.Duration AS Value,");
			sqlQuery.append("MetsItemIntensityValue.Val AS MetsValue,");
			sqlQuery.append("MetsItemIntensity.MetsItemIntensityID AS MetsItemIntensityID,");
			sqlQuery.append("MetsItemIntensity.Name AS MetsItemIntensityName,");
			sqlQuery.append("MetsItem.MetsItemID AS MetsItemID,");
			sqlQuery.append("MetsItem.Name AS MetsItemName,");
			sqlQuery.append("MetsItem.TagName AS MetsItemTagName ");
			sqlQuery.append("FROM MetsRegime ");
			sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MetsRegime.WeekDayID ");
			sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MetsRegime.MetsItemIntensityValueID ");
			sqlQuery.append("INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsItemIntensityValue.MetsItemIntensityID ");
			sqlQuery.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID ");
			sqlQuery.append("WHERE MetsRegime.RowState=1 ");
			sqlQuery.append("AND WeekDay.TagName=? ");			
			// EXCEPT compares whole rows, so both selects must keep the same nine columns in the
			// same order. A regime row is removed when an active MeasureEvent on the date has
			// MyMetsData with the same MetsItemIntensityValueID. Every regime row of that weekday
			// sharing that value is removed, and EXCEPT also drops duplicate rows.
			sqlQuery.append("EXCEPT ");
			sqlQuery.append("SELECT ");
			sqlQuery.append("MetsRegime.MetsRegimeID AS MetsRegimeID,");
			sqlQuery.append("MetsRegime.StartTime AS DtTm,");
			sqlQuery.append("MetsRegime.Duration AS Value,");
			sqlQuery.append("MetsItemIntensityValue.Val AS MetsValue,");
			sqlQuery.append("MetsItemIntensity.MetsItemIntensityID AS MetsItemIntensityID,");
			sqlQuery.append("MetsItemIntensity.Name AS MetsItemIntensityName,");
			sqlQuery.append("MetsItem.MetsItemID AS MetsItemID,");
			sqlQuery.append("MetsItem.Name AS MetsItemName,");
			sqlQuery.append("MetsItem.TagName AS MetsItemTagName ");
			sqlQuery.append("FROM MeasureEvent ");
			sqlQuery.append("INNER JOIN MyMetsData ON MyMetsData.MeasureEventID=MeasureEvent.MeasureEventID ");
			sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MyMetsData.MetsItemIntensityValueID ");
			sqlQuery.append("INNER JOIN MetsRegime ON MetsRegime.MetsItemIntensityValueID=MetsItemIntensityValue.MetsItemIntensityValueID ");
			sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MetsRegime.WeekDayID ");
			sqlQuery.append("INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsItemIntensityValue.MetsItemIntensityID ");
			sqlQuery.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID ");
			sqlQuery.append("WHERE MeasureEvent.RowState=1 ");
			// DtTm is compared as text, which works only because both sides use the "yyyy-MM-dd
			// HH:mm:ss" pattern. Parameter order is weekday, begin, end, weekday.
			sqlQuery.append("AND MeasureEvent.DtTm>=? AND MeasureEvent.DtTm<=?");
			sqlQuery.append("AND WeekDay.TagName=? ");						
						
			// Add a parameter for selected date...
			reader = db.rawQuery(sqlQuery.toString(), new String[] {DataUtils.getWeekDay(date).getTagName(), formatter.format(beginDate.getTime()), formatter.format(endDate.getTime()), DataUtils.getWeekDay(date).getTagName()});
			
			// If data selected...
			if (reader.moveToFirst())
			{				
				// Set time zone of the date formatter
				formatter.setTimeZone(TimeZone.getDefault());
				
				// Do...
				do
				{				
					// Buffer data
					String metsRegimeID = reader.getString(0);
					String DtTm = reader.getString(1);
					double Minutes = reader.getDouble(2) / 60;
					double MetsValue = reader.getDouble(3);		
					String MetsItemIntensityID = reader.getString(4);
					String MetsItemIntensityName = reader.getString(5);
					String MetsItemID = reader.getString(6);
					String MetsItemName = reader.getString(7);
					
					// Move start time to the selected date
					currentDate.setTime(DataUtils.stringToDate(DtTm, formatter));
					// YEAR then DAY_OF_YEAR moves the stored start time onto the selected date
					// while keeping its hour, minute and second.
					currentDate.set(Calendar.YEAR, date.get(Calendar.YEAR));
					currentDate.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
					
					// Create data holder and add to list
					MetsRegimeItemDataHolder exercise = new MetsRegimeItemDataHolder(MetsItemID, MetsItemName, currentDate.getTime(), (int)Minutes, (int)((weightValue * MetsValue * Minutes) / 60), MetsValue, MetsItemIntensityName, MetsItemIntensityID, metsRegimeID);
					// Column 8 is the tag here because this query has no RowState column; the
					// EXCEPT already limits rows to active ones.
					exercise.tagName = reader.getString(8);
					
					valueList.add(exercise);
				}
				while (reader.moveToNext());
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to select remaining mets items.", e);			
		}
		finally
		{
			AbstractDbHelper.closeQuietly(db, reader);
		}
		// Empty when the weekday has no active regime rows or all of them are registered on the
		// date.
		return valueList;
	}
}
