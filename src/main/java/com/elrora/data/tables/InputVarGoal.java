package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.MeasurementType;
import com.elrora.data.WeekDay;

/**
 * The input var goal table in the local database.
 * 
 */
public class InputVarGoal {
  /**
   * Used only to generate InputVarGoalID values.
   */
  private final Context context;

  /**
   * Creates an interface to input var goal data.
   * 
   * @param context
   *          Application context.
   */
  public InputVarGoal(Context context) {
    this.context = context;
  }

  /**
   * Inserts/updates measure goal for the referenced weekdays.
   * 
   * @param db
   *          Database connection.
   * @param patientId
   *          Patient identifier
   * @param measurementType
   *          Measurement to update.
   * @param value
   *          The new goal value.
   * @param weekDays
   *          Weekdays to update
   * @return Number of updated/inserted rows.
   */
  public int updateMeasurementTypeGoal(SQLiteDatabase db, String patientId,
      MeasurementType measurementType, double value, WeekDay... weekDays) {
    int changes = 0;
    // Declared outside the loop so the finally block can close a cursor still open after an
    // exception.
    Cursor reader = null;
    try {
      db.beginTransaction();
      // Each weekday is looked up and written on its own. With no weekdays the transaction commits
      // with 0 changes.
      for (WeekDay weekDay : weekDays) {
        StringBuilder selectCommand = new StringBuilder();
        selectCommand.append("SELECT InputVarGoalID,DayRate FROM InputVarGoal ");
        selectCommand.append("INNER JOIN Var ON Var.VarID=InputVarGoal.VarID ");
        selectCommand.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=InputVarGoal.WeekDayID ");
        selectCommand.append("WHERE Var.TagName=? AND WeekDay.TagName=?");
        reader = db.rawQuery(selectCommand.toString(), new String[] { measurementType.getTagName(),
            weekDay.getTagName() });
        String inputVarGoalId = "";
        // NaN is only a placeholder. It is compared below only when a row was found.
        double exDayRate = Double.NaN;
        if (reader.moveToFirst()) {
          inputVarGoalId = reader.getString(0);
          exDayRate = reader.getDouble(1);
        }
        reader.close(); // Closing the cursor is essential
        if (inputVarGoalId.length() == 0) {
          reader = db.rawQuery("SELECT VarID FROM Var WHERE TagName=?",
              new String[] { measurementType.getTagName() });
          String varId = "";
          if (reader.moveToFirst()) {
            varId = reader.getString(0);
          }
          reader.close(); // Closing the cursor is essential
          reader = db.rawQuery("SELECT WeekDayID FROM WeekDay WHERE TagName=?",
              new String[] { weekDay.getTagName() });
          String weekDayId = "";
          if (reader.moveToFirst()) {
            weekDayId = reader.getString(0);
          }
          reader.close(); // Closing the cursor is essential
          // If the patient id, VarID or WeekDayID is missing, that weekday is skipped and not
          // counted.
          if (patientId.length() > 0 && varId.length() > 0 && weekDayId.length() > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("InputVarGoalID", AbstractDbHelper.getCombGuid(context));
            contentValues.put("PatientID", patientId);
            contentValues.put("VarID", varId);
            contentValues.put("WeekDayID", weekDayId);
            contentValues.put("DayRate", value);
            if (db.insertOrThrow("InputVarGoal", null, contentValues) > 0) {
              changes++;
            }
          }
        } else if (exDayRate != value) {
          ContentValues contentValues = new ContentValues();
          contentValues.put("DayRate", value);
          changes = changes
              + db.update("InputVarGoal", contentValues, "InputVarGoalID=?",
                  new String[] { inputVarGoalId });
        }
      }
      db.setTransactionSuccessful();
      // The finally block still runs after this return and ends the transaction.
      return changes;
    } catch (Exception e) {
      throw new RuntimeException("Unable to update measurement goal.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
    }
  }

  /**
   * Returns the measurement goal for specified weekday.
   * 
   * @param db
   *          Database connection.
   * @param measurementType
   *          Measurement to select.
   * @param weekDay
   *          Weekday for goal to return.
   * @return The goal specified for weekdays, returns Double.NaN if don't exist for specified weekday.
   */
  public static double selectMeasurementTypeGoal(SQLiteDatabase db, MeasurementType measurementType, WeekDay weekDay) {
    // Stays NaN when no goal exists for the weekday. If several rows match, the first one's
    // DayRate is returned.
    double returnValue = Double.NaN;
    Cursor reader = null;
    try {
      StringBuilder selectCommand = new StringBuilder();
      selectCommand.append("SELECT DayRate FROM InputVarGoal ");
      selectCommand.append("INNER JOIN Var ON Var.VarID=InputVarGoal.VarID ");
      selectCommand.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=InputVarGoal.WeekDayID ");
      selectCommand.append("WHERE Var.TagName=? AND WeekDay.TagName=?");
      reader = db.rawQuery(selectCommand.toString(), new String[] { measurementType.getTagName(), weekDay.getTagName() });
      if (reader.moveToFirst()) {
        returnValue = reader.getDouble(0);
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select measurement goal.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    return returnValue;
  }
}
