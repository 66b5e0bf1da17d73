/*
 * Reads, adds and retires reminder rows that are tied to measurement variables, and turns them
 * into notification messages. selectReminderMessages runs a query for active reminders due between
 * midnight of the given day and the given instant. Any reminder that has an existing registration
 * after its due time is set inactive through removeReminder. Each remaining reminder becomes a
 * message whose text comes from the resource of the MeasurementType that matches its Var tag.
 * insertReminder finds the VarID for a measurement type and inserts a reminder row with a comb
 * GUID, all inside one transaction.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NotificationMessageDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Reminder {

	private final Context context;
	
	/**
	 * Constructor for Reminder.
	 * @param context Application context
	 * */
	public Reminder(Context context) {
		this.context = context;
	}
	
	/**
	 * The returned list holds only the reminders that are still due. The cancelled ones are
	 * changed in the database as a side effect of this call.
	 */
	public List<NotificationMessageDataHolder> selectReminderMessages(SQLiteDatabase database, Calendar date, List<ValueDataHolder> existingRegistrations) {

		// The id, time and tag lists run in parallel: index k refers to one reminder in all three,
		// so any removal must touch all three at the same index.
		List<String> reminderIds = new ArrayList<String>();
		List<Calendar> reminderTimes = new ArrayList<Calendar>();
		List<String> varIds = new ArrayList<String>();
		List<String> reminderIdRemovalList = new ArrayList<String>();

		Cursor cursor = null; 
		
		// This one pattern both bounds the query and parses DtTm. Its fixed-width, zero-padded
		// fields make the text comparison in SQL follow chronological order.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getDefault());
		
		try {
			// The window runs from 00:00:00 of the given day up to the given time itself. For
			// example, 14:30:00 gives 00:00:00 through 14:30:00 of that day. Milliseconds are not
			// cleared, but the format drops them.
			Calendar beginDate = Calendar.getInstance(); beginDate.setTime(date.getTime());
			beginDate.set(Calendar.HOUR_OF_DAY, 0); beginDate.set(Calendar.MINUTE, 0); beginDate.set(Calendar.SECOND, 0);
			Calendar endDate = Calendar.getInstance(); endDate.setTime(date.getTime());
			
			StringBuilder sqlQuery = new StringBuilder();
			sqlQuery.append("SELECT Reminder.ReminderID, Reminder.DtTm, Var.TagName FROM Var ");
			sqlQuery.append("INNER JOIN Reminder ON Reminder.VarID=Var.VarID ");
			sqlQuery.append("WHERE Reminder.RowState=? AND Reminder.DtTm>=? AND Reminder.DtTm<=?");
			cursor = database.rawQuery(sqlQuery.toString(), 
					new String[] { "1", dateFormat.format(beginDate.getTime()), dateFormat.format(endDate.getTime()) });
			
			if (cursor.moveToFirst()) {
				do {
					reminderIds.add(cursor.getString(0));
					reminderTimes.add(DataUtils.stringToCalendar(cursor.getString(1), dateFormat));
					varIds.add(cursor.getString(2));					
				} while (cursor.moveToNext());		
			}
			cursor.close();			
		} catch (Exception e) {
			throw new RuntimeException("Unable to select reminders.", e);
		} finally {
			AbstractDbHelper.closeQuietly(database, cursor);
		}
		
		// Check if registrations cancel or not
		for (int k = reminderIds.size() - 1; k >= 0; k--) {
			for (ValueDataHolder registration : existingRegistrations) {
				// A registration strictly later than the reminder cancels it; one at exactly the
				// same second does not. The break stops further matches, because entry k no longer
				// exists.
				if (registration.getCalendar().after(reminderTimes.get(k))) {
					reminderIdRemovalList.add(reminderIds.get(k));
					reminderIds.remove(k);
					reminderTimes.remove(k);
					varIds.remove(k);
					break;
				}
			}
		}		
		
		// Remove reminder
		for (String reminderId : reminderIdRemovalList) {
			// Each removal runs in its own transaction, after the read has finished.
			Reminder.removeReminder(database, reminderId);
		}
	
		// Create notification message list
		List<NotificationMessageDataHolder> messageList = new ArrayList<NotificationMessageDataHolder>();
		for (int k = 0; k < reminderIds.size(); k++) {
			messageList.add(new NotificationMessageDataHolder(context.getString(MeasurementType.getTypeByTagName(varIds.get(k)).getResourceId()), -1, reminderTimes.get(k)));
		}
		
		return messageList;
	}

	/**
	 * Insert reminder or return empty if failed.
	 * @param database Database
	 * @param measurementType Measurement type
	 * @param dtTm Date and time
	 * @param context Context for getting unique id
	 * @return Reminder id
	 */
	public static String insertReminder(SQLiteDatabase database, MeasurementType measurementType, Date dtTm, Context context) {
		// An empty string is returned both when the measurement type has no Var row and when the
		// insert reports a non-positive row id.
		String reminderId = "";
		Cursor cursor = null;
		
		try {
			database.beginTransaction();

			String varId = "";
			String sqlQuery = "SELECT VarID FROM Var WHERE Var.TagName=?";
			cursor = database.rawQuery(sqlQuery, new String[] { measurementType.getTagName() });
			if (cursor.moveToFirst()) {
				varId = cursor.getString(0);
			}

			// If the tag is unknown, nothing is inserted, yet the transaction is still marked
			// successful.
			if (varId.length() > 0) {
				ContentValues values = new ContentValues();
				reminderId = AbstractDbHelper.getCombGuid(context);
				values.put("ReminderID", reminderId);
				values.put("VarID", varId);
				// DtTm is written in the same text format that selectReminderMessages compares
				// against.
				values.put("DtTm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtTm));
				
				if (database.insertOrThrow("Reminder", null, values) < 1) {
					reminderId = ""; // Signal failure
				}
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert reminder.", e);
		} finally {
			// setTransactionSuccessful is reached only when no exception occurred, so any failure
			// ends the transaction without committing.
			AbstractDbHelper.endTransactionAndCloseQuietly(database, cursor);
		}

		return reminderId;
	}

	/**
	 * Remove reminder
	 * 
	 * @param database
	 *            Database
	 * @param reminderId
	 *            Reminder identifier
	 * @return Number of rows affected
	 */
	private static int removeReminder(SQLiteDatabase database, String reminderId) {
		// The reminder is soft-deleted: RowState 0 takes it out of the RowState=1 filter in
		// selectReminderMessages, and the row stays in the table.
		int rowsAffected = 0;
		try {
			database.beginTransaction();

			// Update reminder
			ContentValues values = new ContentValues();
			values.put("RowState", 0);
			rowsAffected = database.update("Reminder", values, "ReminderID=?", new String[] { reminderId });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to remove reminder.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(database);
		}
		return rowsAffected;
	}
	
}
