/*
 * Stores and queries meals, each made of a MeasureEvent row (patient and timestamp) plus a
 * MealDefinition row linking that event to a DayDefinition. insertMealDefinition writes both rows
 * in one transaction. deleteMealDefinition only sets the event's RowState to 0, and every query
 * here keeps RowState=1, so deleted meals drop out of listings and counts. Timestamps are stored
 * as yyyy-MM-dd HH:mm:ss text, so the range filters compare strings.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.dataholders.MeasureEventDataHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MealDefinition {

	/**
	 * Used only by AbstractDbHelper.getCombGuid when it creates the new row ids.
	 */
	private final Context context;

	public MealDefinition(final Context contextArg) {
		this.context = contextArg;
	}

	/**
	 * Returns (MeasureEventID, MealDefinitionId), or two empty strings if an insert reports a row
	 * id of 0 or less. If only the meal insert reports that, the event row is still committed,
	 * because setTransactionSuccessful runs anyway.
	 */
	public Pair<String, String> insertMealDefinition(final SQLiteDatabase db,
													 final Date rpTime,
													 final String dayDefinitionId,
													 final String patientId) {

		Pair<String, String> pair = new Pair<>("", "");

		Cursor c = null;

		try {
			db.beginTransaction();

			final StringBuilder sqlQuery = new StringBuilder();
			sqlQuery.append("SELECT COUNT(0) FROM DayDefinition ");
			sqlQuery.append("WHERE DayDefinitionID=?");

			c = db.rawQuery(sqlQuery.toString(), new String[]{dayDefinitionId});

			int cnt = 0;
			if (c.moveToFirst())
				cnt = c.getInt(0);

			// The day check keeps a meal from pointing at a missing day. This exception is caught
			// below and rethrown wrapped, so callers get a RuntimeException whose cause holds this
			// message.
			if (cnt == 0) {
				throw new IllegalArgumentException(
						"The day definition id does not exist in the DayDefinition table."
				);
			}

			final ContentValues contentValues = new ContentValues();

			final String measureEventId = AbstractDbHelper.getCombGuid(this.context);

			contentValues.put("MeasureEventID", measureEventId);
			contentValues.put("PatientID", patientId);
			contentValues.put("DtTm",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rpTime));
			if (db.insertOrThrow("MeasureEvent", null, contentValues) > 0) {

				final String mealId = AbstractDbHelper.getCombGuid(this.context);

				// Cleared so PatientID and DtTm from the event insert do not carry into the
				// MealDefinition insert.
				contentValues.clear();
				contentValues.put("MealDefinitionId", mealId);
				contentValues.put("MeasureEventID", measureEventId);
				contentValues.put("DayDefinitionID", dayDefinitionId);
				if (db.insertOrThrow("MealDefinition", null, contentValues) > 0)
					pair = new Pair<>(measureEventId, mealId);
			}
			// Reached only when no check or insert threw, so any failure leaves the transaction
			// unmarked.
			db.setTransactionSuccessful();
		}
		catch (final Exception e) {
			throw new RuntimeException("Unable to insert meal.", e);
		}
		finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, c);
		}

		return pair;
	}

	/**
	 * Lists active meal events with DtTm inside the inclusive bounds, oldest first. Each entry
	 * carries its event id, day tag name, parsed time and meal id. If no row matches, the list is
	 * empty.
	 */
	public static List<MeasureEventDataHolder> selectMeasureEvent(
			final SQLiteDatabase db,
			final Date startDt,
			final Date endDt) {

		final List<MeasureEventDataHolder> ret = new ArrayList<>();

		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT MeasureEvent.MeasureEventID, ");
		sqlQuery.append("MeasureEvent.DtTm,");
		sqlQuery.append("DayDefinition.TagName, ");
		sqlQuery.append("MealDefinition.MealDefinitionID ");
		sqlQuery.append("FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN MealDefinition ON ");
		sqlQuery.append("MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("INNER JOIN DayDefinition ON ");
		sqlQuery.append("DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
		// The bounds are compared as text. This matches time order only because the fixed-width
		// pattern puts larger units first: 09:05:00 sorts before 10:00:00 when the day parts are
		// equal.
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1 ");
		sqlQuery.append("ORDER BY DtTm");

		Cursor c = null;

		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			c = db.rawQuery(sqlQuery.toString(), new String[]{df.format(startDt), df.format(endDt)});

			if (c.moveToFirst()) {
				// Parses in the device default zone, the same zone in which the stored values and
				// the bounds were formatted.
				df.setTimeZone(TimeZone.getDefault());
				do {
					final MeasureEventDataHolder me = new MeasureEventDataHolder(
							c.getString(0), "", c.getString(2));
					me.setDtTm(DataUtils.stringToDate(c.getString(1), df));
					me.mealDefinitionId = c.getString(3);
					ret.add(me);
				} while (c.moveToNext());
			}
		}
		catch (final Exception e) {
			throw new RuntimeException("Unable to select measure event.", e);
		}
		finally {
			AbstractDbHelper.closeQuietly(db, c);
		}

		return ret;
	}

	/**
	 * Soft-deletes by setting RowState to 0 on the meal's MeasureEvent row and leaves the
	 * MealDefinition row in place. Returns the number of event rows updated.
	 */
	public static int deleteMealDefinition(final SQLiteDatabase db,
										   final String mealDefinitionId) {

		int affectedRows;

		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT MeasureEventID ");
		sqlQuery.append("FROM MealDefinition WHERE MealDefinitionID=?");

		Cursor c = null;

		try {
			db.beginTransaction();
			c = db.rawQuery(sqlQuery.toString(), new String[]{mealDefinitionId});
			// If no meal has this id, the update below runs with an empty id instead of a
			// looked-up one.
			String measureEventId = "";
			if (c.moveToFirst()) {
				measureEventId = c.getString(0);
			}

			final ContentValues contentValues = new ContentValues();
			contentValues.put("RowState", 0);
			affectedRows = db.update(
					"MeasureEvent",
					contentValues,
					"MeasureEventID=?", new String[]{measureEventId}
			);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to delete meal.", e);
		}
		finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, c);
		}

		return affectedRows;
	}

	/**
	 * Counts only active events joined to a MealDefinition. MeasureEvent.selectNumberOfRegs counts
	 * every active event. Returns 0 when nothing matches.
	 */
	public static int selectNumberOfMeals(
			final SQLiteDatabase db,
			final Date startDtTm,
			final Date endDtTm) {

		int result = 0;

		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN MealDefinition ON ");
		sqlQuery.append("MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor c = null;

		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			c = db.rawQuery(sqlQuery.toString(), new String[]{
					df.format(startDtTm), df.format(endDtTm)});

			if (c.moveToFirst()) {
				result = c.getInt(0);
			}
		}
		catch (final Exception e) {
			throw new RuntimeException("Unable to select meal count.", e);
		}
		finally {
			AbstractDbHelper.closeQuietly(db, c);
		}

		return result;
	}

	/**
	 * Takes bounds the caller has already formatted. They must follow yyyy-MM-dd HH:mm:ss, or the
	 * text comparison will not follow time order.
	 */
	public static int selectNumberOfMeals(
			final SQLiteDatabase db,
			final String strStartDtTm,
			final String strEndDtTm) {

		int result = 0;

		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN MealDefinition ON ");
		sqlQuery.append("MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor c = null;

		try {
			c = db.rawQuery(sqlQuery.toString(), new String[]{strStartDtTm, strEndDtTm});

			if (c.moveToFirst()) {
				result = c.getInt(0);
			}
		}
		catch (final Exception e) {
			throw new RuntimeException("Unable to select meal count.", e);
		}
		finally {
			AbstractDbHelper.closeQuietly(db, c);
		}

		return result;
	}

}
