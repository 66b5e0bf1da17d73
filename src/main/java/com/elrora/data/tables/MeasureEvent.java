/*
 * Updates, soft-deletes and counts rows of the MeasureEvent table, each method running one
 * statement and wrapping any failure in a RuntimeException. Deletion sets RowState to 0 instead of
 * removing the row, and the counts keep only RowState=1, so a deleted event leaves them at once.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeasureEvent {

	/**
	 * Moves an event to a new time, written in the same default-zone yyyy-MM-dd HH:mm:ss text that
	 * the range queries compare against. Returns the number of rows changed, which is 0 when the
	 * id is unknown.
	 */
	public static int updateMeasureEventTime(final SQLiteDatabase db,
											 final String measureEventId,
											 final Date dtTm) {

		int affectedRows;

		try {
			db.beginTransaction();

			ContentValues contentValues = new ContentValues();

			contentValues.put("DtTm",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtTm));

			affectedRows = db.update(
					"MeasureEvent",
					contentValues,
					"MeasureEventID=?", new String[]{measureEventId}
			);

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to update measure event time.", e);
		}
		finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return affectedRows;
	}

	/**
	 * Performs the same update as deleteMealDefinition but is addressed by event id directly. The
	 * row is kept and the number of rows changed is returned.
	 */
	public static int deleteMeasureEvent(final SQLiteDatabase db,
										 final String measureEventId) {

		int affectedRows;

		try {
			db.beginTransaction();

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
			throw new RuntimeException("Unable to remove measure event.", e);
		}
		finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return affectedRows;
	}

	/**
	 * Counts all active events in the inclusive range, whether or not a meal is linked to them.
	 * Returns 0 when none match.
	 */
	public static int selectNumberOfRegs(
			final SQLiteDatabase db,
			final Date startDtTm,
			final Date endDtTm) {

		int numberOfRegs = 0;

		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent ");
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor c = null;

		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			c = db.rawQuery(sqlQuery.toString(), new String[]{
					df.format(startDtTm), df.format(endDtTm)});

			if (c.moveToFirst()) {
				numberOfRegs = c.getInt(0);
			}
		}
		catch (final Exception e) {
			throw new RuntimeException("Unable to select measure event count.", e);
		}
		finally {
			AbstractDbHelper.closeQuietly(db, c);
		}

		return numberOfRegs;
	}

	/**
	 * Takes bounds that are already formatted. They must use the yyyy-MM-dd HH:mm:ss layout for
	 * the text comparison to follow time order.
	 */
	public static int selectNumberOfRegs(
			final SQLiteDatabase db,
			final String strStartDtTm,
			final String strEndDtTm) {

		int numberOfRegs = 0;

		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent ");
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor c = null;

		try {
			c = db.rawQuery(sqlQuery.toString(), new String[]{strStartDtTm, strEndDtTm});

			if (c.moveToFirst()) {
				numberOfRegs = c.getInt(0);
			}
		}
		catch (final Exception e) {
			throw new RuntimeException("Unable to select measure event count.", e);
		}
		finally {
			AbstractDbHelper.closeQuietly(db, c);
		}

		return numberOfRegs;
	}
}
