/*
 * Reads and writes the Patient table and seeds a new database with one patient and that patient's
 * default data. The static select methods each run a parameterized query and read only the first
 * row. When no row is found they return a fallback such as -1, null, true or the current time. The
 * static update methods wrap a single update in a transaction and return the affected row count.
 * insertPatient first drops certain triggers, then in one transaction inserts the patient row
 * followed by setting types, settings, limits, day definition times, example medicines with
 * regimes, and output goals, all keyed by the new patient ID. Tag-name lookups against
 * SettingType, LimitState, Var, DayDefinition and WeekDay supply the foreign keys, so those
 * reference rows must already exist.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DataUtils;
import com.elrora.data.DiabetesType;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.LoggerFactory;

public class Patient {
  /**
   * Fixed primary key for the SettingType row inserted by
   * insertCountryDatabaseSelectionSettingType; unlike the other IDs created here, it is not
   * generated per call.
   */
  private final static String COUNTRY_DATABASE_SELECTION_SETTING_TYPE_ID = "7e69da52-1631-11e3-8241-0023540904b2";
  
  /**
   * Firstname written by insertPatient and compared by isDebugPatient; changing it stops
   * isDebugPatient from recognising patients already stored with the old value.
   */
  private final static String DEBUG_PATIENT_FIRST_NAME = "Debug";

  /**
   * Held only so the instance insert helpers can pass it to AbstractDbHelper.getCombGuid when
   * creating row IDs; none of the static methods use it.
   */
  private final Context context;

  public Patient(Context contextArg) {
    context = contextArg;
  }

  /**
   * Returns the patient's Height converted from meters, the unit updateHeight stores, into unit.
   * When no row matches patientId, -1 is returned without any conversion.
   */
  public static double selectHeight(SQLiteDatabase db, Units unit,
      String patientId) {

    double height = -1;

    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT Height ");
    sqlQuery.append("FROM Patient ");
    sqlQuery.append("WHERE PatientID=?");

    Cursor reader = null;
    try {
      reader = db.rawQuery(sqlQuery.toString(), new String[] { patientId });

      if (reader.moveToFirst()) {
        height = DataUtils.convertValue(reader.getDouble(0), Units.Meter, unit);
      }
    } catch (Exception e) {
      // Any failure, including one inside the unit conversion, is rethrown unchecked with the
      // cause attached, so callers get no fallback value on error.
      throw new RuntimeException("Unable to select height.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    return height;
  }

  /**
   * Reads TimeCreated from the first Patient row, without filtering by patient, and parses it with
   * the yyyy-MM-dd HH:mm:ss pattern that insertPatient writes.
   */
  public static Date selectCreationTime(SQLiteDatabase db) {
    String query = "SELECT TimeCreated FROM Patient";
    Cursor reader = null;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // SimpleDateFormat already defaults to this zone, and so does the writer in insertPatient, so
    // a stored local time reads back as the same local time.
    dateFormat.setTimeZone(TimeZone.getDefault());

    Date creationDate;
    try {
      reader = db.rawQuery(query, null);
      if (reader.moveToFirst()) {
        creationDate = DataUtils.stringToDate(reader.getString(0), dateFormat);
      } else {
        LoggerFactory.getLogger(Patient.class).error(
            "No creation time found for patient.");
        creationDate = new Date();
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select creation time.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    return creationDate;
  }
  
  /**
   * Computes whole years between BirthDate and now; returns -1 when no row matches or BirthDate is
   * NULL.
   */
  public static int selectAge(SQLiteDatabase db, String patientId) {
    int age = -1;
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT BirthDate ");
    sqlQuery.append("FROM Patient ");
    sqlQuery.append("WHERE PatientID=?");
    Cursor reader = null;
    try {
      reader = db.rawQuery(sqlQuery.toString(), new String[] { patientId });
      // Both checks are needed: moveToFirst fails for an unknown patient, and isNull catches a
      // patient without a BirthDate. Either case leaves age at -1.
      if (reader.moveToFirst() && !reader.isNull(0)) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date birthDate = DataUtils.stringToDate(reader.getString(0), dateFormat);
        // The divisor is 365.26 days in milliseconds (31558464000 / 86400000). Integer division
        // truncates, so someone born 20 years and 200 days ago gets 20. A birth date in the future
        // gives zero or a negative result.
        age = (int)((System.currentTimeMillis()-birthDate.getTime()) / 31558464000L); // Includes leap years.
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select age.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    return age;
  }
  
  /**
   * Uses the same query and parsing as selectAge but returns the parsed Date itself. Returns null
   * when no row matches or BirthDate is NULL.
   */
  public static Date selectBirthDate(SQLiteDatabase db, String patientId) {
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT BirthDate ");
    sqlQuery.append("FROM Patient ");
    sqlQuery.append("WHERE PatientID=?");
    Cursor reader = null;
    Date birthDate = null;
    try {
      reader = db.rawQuery(sqlQuery.toString(), new String[] { patientId });
      if (reader.moveToFirst() && !reader.isNull(0)) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        birthDate = DataUtils.stringToDate(reader.getString(0), dateFormat);
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select age.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    return birthDate;
  }
  
  /**
   * Returns false only when a row exists with a non-NULL IsFemale equal to 0. A missing patient, a
   * NULL value or any non-zero value all yield true.
   */
  public static boolean isFemale(SQLiteDatabase db, String patientId) {
    boolean female = true; // Just set a default value.
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT IsFemale ");
    sqlQuery.append("FROM Patient ");
    sqlQuery.append("WHERE PatientID=?");
    Cursor reader = null;
    try {
      reader = db.rawQuery(sqlQuery.toString(), new String[] { patientId });
      if (reader.moveToFirst() && !reader.isNull(0) && reader.getInt(0) == 0) {
        female = false;
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select gender.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    return female;
  }
  
  /**
   * Stores the flag as 1 for female and 0 otherwise, the encoding isFemale reads back. Returns the
   * count of rows db.update changed, so 0 means no patient has that ID.
   */
  public static int updateGender(SQLiteDatabase db, boolean isFemale, String patientId) {
    int affectedRows;
    try {
      // setTransactionSuccessful comes only after the update returns, so an exception skips it
      // before the finally helper runs.
      db.beginTransaction();
      int state = 0;
      if(isFemale) { state = 1; }
      ContentValues values = new ContentValues();
      values.put("IsFemale", state);
      affectedRows = db.update("Patient", values, "PatientID=?",
          new String[] { patientId });
      db.setTransactionSuccessful();
    } catch (Exception e) {
      throw new RuntimeException("Unable to update gender.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }
    return affectedRows;
  }
  
  /**
   * Stores birthDate itself, not a computed age, as text in yyyy-MM-dd HH:mm:ss, the pattern
   * selectAge and selectBirthDate parse.
   */
  public static int updateAge(SQLiteDatabase db, Date birthDate, String patientId) {
    int affectedRows;
    try {
      db.beginTransaction();
      ContentValues values = new ContentValues();
      // This formatter uses the default time zone, the same zone the readers set explicitly, so
      // parsing returns the same instant.
      values.put("BirthDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(birthDate));
      affectedRows = db.update("Patient", values, "PatientID=?",
          new String[] { patientId });
      db.setTransactionSuccessful();
    } catch (Exception e) {
      throw new RuntimeException("Unable to update age.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }
    return affectedRows;
  }
  
  /**
   * Converts centimeters to meters before storing, which selectHeight later reads as Units.Meter.
   * Division by 100.0 is floating, so 175 stores 1.75 rather than 1, and 180 stores 1.8.
   */
  public static int updateHeight(SQLiteDatabase db, int centimeters, String patientId) {
    int affectedRows;
    try {
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put("Height", Double.valueOf(centimeters/100.0));
      affectedRows = db.update("Patient", values, "PatientID=?",
          new String[] { patientId });
      db.setTransactionSuccessful();
    } catch (Exception e) {
      throw new RuntimeException("Unable to update height.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }
    return affectedRows;
  }

  /**
   * Converts weight to kilograms, stores it as InitialWeight, and pushes the same kilogram value
   * into the weight output goal within one transaction. The returned count covers only Patient
   * rows, not goal rows.
   */
  public static int updateInitialWeight(SQLiteDatabase db, double weight, Units unit,
      String patientId) {
    int affectedRows;
    try {
      db.beginTransaction();

      ContentValues values = new ContentValues();
      // Kilograms are the storage unit; selectInitialWeight converts back from Units.Kilogram.
      double weightKg = DataUtils.convertValue(weight, unit, Units.Kilogram);
      values.put("InitialWeight", weightKg);
      affectedRows = db.update("Patient", values, "PatientID=?",
          new String[] { patientId });
      // Runs after the Patient update and before setTransactionSuccessful, so a failure here also
      // keeps the Patient change from being marked successful.
      OutputVarGoal.updateOutputGoalInitialValue(db, MeasurementType.Weight,
          weightKg, patientId);

      db.setTransactionSuccessful();
    } catch (Exception e) {
      throw new RuntimeException("Unable to update initial weight.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }
    return affectedRows;
  }

  /**
   * Reads InitialWeight from the first Patient row, with no patient filter, and converts it from
   * kilograms to unit. Returns -1, unconverted, when the table is empty.
   */
  public static double selectInitialWeight(SQLiteDatabase db, Units unit) {

    double weight = -1;

    String sqlQuery = "SELECT InitialWeight FROM Patient";

    Cursor reader = null;
    try {
      reader = db.rawQuery(sqlQuery, null);

      if (reader.moveToFirst()) {
        weight = DataUtils.convertValue(reader.getDouble(0), Units.Kilogram,
            unit);
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select initial weight.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    return weight;
  }

  /**
   * Seeds the database with a placeholder patient and returns its new ID, or an empty string if
   * the insert reports a row ID below 1. Trigger removal happens first and outside the
   * transaction, so those triggers stay dropped even if the later inserts fail; nothing in this
   * method recreates them.
   */
  public String insertPatient(SQLiteDatabase db, CountryDatabaseSelection country, boolean requiresInsulin) {
    // Collect and drop the editTS, loginsert and logupdate triggers
    List<String> triggerList = new ArrayList<String>();
    // Collects only trigger names containing editTS, loginsert or logupdate; String.contains is
    // case-sensitive, and every other trigger is left in place.
    Cursor reader = db.rawQuery(
        "SELECT name FROM sqlite_master WHERE type='trigger'", null);
    if (reader.moveToFirst()) {
      do {
        String trigger = reader.getString(0);
        if (trigger.contains("editTS")) {
          triggerList.add(trigger);
        } else if (trigger.contains("loginsert")) {
          triggerList.add(trigger);
        } else if (trigger.contains("logupdate")) {
          triggerList.add(trigger);
        }
      } while (reader.moveToNext());
    }
    // The sqlite_master cursor is closed before any DROP runs, so the schema is not changed while
    // it is still being read.
    reader.close();
    for (String triggerName : triggerList) {
      // IF EXISTS stops a trigger that is already gone from raising an error.
      db.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
    }
    // Captured once, before the transaction starts, so TimeCreated reflects the moment this call
    // began.
    final Calendar creationDate = Calendar.getInstance();
    String patientId;
    try {
      db.beginTransaction();

      final Calendar birthDate = Calendar.getInstance();
      
      // Setting YEAR, then DAY_OF_YEAR to 1, then the final YEAR makes the calendar resolve to the
      // first day of that final year. The current hour, minute and second are kept, and this
      // becomes the default BirthDate.
      birthDate.set(Calendar.YEAR, 0);
      birthDate.set(Calendar.DAY_OF_YEAR, 1);
      birthDate.set(Calendar.YEAR, 1977);
      
      // No time zone is set, so the default zone applies; this matches the readers that set
      // TimeZone.getDefault explicitly.
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      ContentValues values = new ContentValues();
      // The ID is generated before the insert because the same value keys every dependent row
      // inserted below.
      patientId = AbstractDbHelper.getCombGuid(context);
      values.put("PatientID", patientId);
      // Height 1.80 is in meters, as selectHeight expects, and InitialWeight 80 is in kilograms,
      // as selectInitialWeight expects. IsFemale 0 makes isFemale return false.
      values.put("Height", 1.80);
      values.put("BirthDate", dateFormat.format(birthDate.getTime()));
      values.put("IsFemale", 0);
      values.put("InitialWeight", 80);
      // Marks the patient as the debug patient, see isDebugPatient.
      values.put("Firstname", DEBUG_PATIENT_FIRST_NAME);
      values.put("TimeCreated", dateFormat.format(creationDate.getTime()));
      // insertOrThrow throws on failure, and the catch rethrows that unchecked. The row ID is cast
      // to int, and only a value below 1 takes the empty-ID branch.
      int rowid = (int) db.insertOrThrow("Patient", null, values);
      if (rowid < 1) {
        patientId = "";
      } else {
        // Order matters here: the country setting type must exist before insertDefaultSettings
        // looks it up by tag. The settings, limits, day definition times, regimes and goals
        // inserted next all reference the patientId of the row just inserted.
        insertCountryDatabaseSelectionSettingType(db);
        insertDefaultSettings(db, patientId, country, requiresInsulin);
        insertDefaultLimits(db, patientId);
        insertDefaultDayDefinitionTimes(db, patientId);
        insertExampleMedicinesAndRegimes(db, patientId);
        // The weight goal starts at 80, with both limits at 80 and a week rate of 0, in kilograms.
        // The blood glucose goal starts at 0, with limits of 80 and 80, in millimoles per liter.
        // insertOutputVarGoal scales all of these by the factor for their unit.
        insertOutputVarGoal(db, patientId, MeasurementType.Weight, 80, 80, 80,
            0, Units.Kilogram);
        insertOutputVarGoal(db, patientId, MeasurementType.AllBloodGlucose, 0,
            80, 80, 0, Units.MillimolPerLiter);
      }

      // This is also reached on the empty-ID branch, so a row ID below 1 still ends with the
      // transaction marked successful; only the empty string signals that no patient was created.
      db.setTransactionSuccessful();
    } catch (Exception e) {
      throw new RuntimeException ("Unable to insert patient.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }

    // Callers must treat an empty string as no patient created.
    return patientId;
  }

  /**
   * Adds the SettingType row for the country selection under the fixed ID, with the tag from
   * SettingType.CountryDatabaseSelection. insertDefaultSettings later finds it by the literal tag
   * COUNTRY_DATABASE_SELECTION, so both must name the same tag.
   */
  private void insertCountryDatabaseSelectionSettingType(SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put("SettingTypeID", COUNTRY_DATABASE_SELECTION_SETTING_TYPE_ID);
    values.put("TagName", SettingType.CountryDatabaseSelection.getTagName());
    db.insertOrThrow("SettingType", null, values);
  }

  /**
   * Inserts one OutputVarGoal row for the measurement's Var, starting now. InitialValue,
   * LowerLimit, UpperLimit and WeekRate are each multiplied by the factor DataUtils returns for
   * unit, so callers pass numbers in unit; a WeekRate of 0 stays 0 for any factor. StartTime and
   * LatestChangeDate share one timestamp, and RowState is 1.
   */
  private void insertOutputVarGoal(SQLiteDatabase db, String patientId,
      MeasurementType measurementType, double initialValue, double lowerLimit,
      double upperLimit, double weekRate, Units unit) {
    ContentValues values = new ContentValues();
    double convVal = DataUtils.getDefaultUnit2UnitConversionFactor(unit);
    Calendar startDate = Calendar.getInstance();
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    values.put("OutputVarGoalID", AbstractDbHelper.getCombGuid(context));
    values.put("PatientID", patientId);
    // If the Var table lacks the measurement's tag, selectVarId returns an empty string, and the
    // row is inserted with that value.
    values.put("VarID", selectVarId(db, measurementType.getTagName()));
    values.put("StartTime", dateFormat.format(startDate.getTime()));
    values.put("InitialValue", initialValue * convVal);
    values.put("LowerLimit", lowerLimit * convVal);
    values.put("UpperLimit", upperLimit * convVal);
    values.put("WeekRate", weekRate * convVal);
    values.put("LatestChangeDate", dateFormat.format(startDate.getTime()));
    values.put("RowState", 1);
    db.insertOrThrow("OutputVarGoal", null, values);
  }

  /**
   * Inserts one Setting row per tag with a fixed default, looking up each SettingType ID by tag
   * name. Every value goes through insertSetting as a double, so integer defaults such as 15 are
   * passed as 15.0. Only the country, diabetes type and insulin settings depend on the arguments
   * or on setting types created here; the rest need SettingType rows that already exist.
   */
  private void insertDefaultSettings(SQLiteDatabase db, String patientId, CountryDatabaseSelection country,
      boolean requiresInsulin) {
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(db,
            "STRIDELENGTH"),
        0.75);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(db,
            "PEDOMETERSENSITIVITY"),
        15);
    
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(db,
            "ISPEDOMETERACTIVATED"),
        1);
    
    // The three MACRONUTRIENTDISTRIBUTION values, 45, 35 and 20, sum to 100.
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "MACRONUTRIENTDISTRIBUTION_C_PERCENTAGE"),
            45.0d);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "MACRONUTRIENTDISTRIBUTION_F_PERCENTAGE"),
            35.0d);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "MACRONUTRIENTDISTRIBUTION_P_PERCENTAGE"),
            20.0d);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "WEIGHTTRENDALERT_RECENTINTERVAL_LENGTH"),
            30.0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "WEIGHTTRENDALERT_OLDINTERVAL_LENGTH"),
            30.0);

    // Every *_ENABLED setting in this method receives 0, while the interval and limit settings
    // beside it still receive values.
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "WEIGHTTRENDALERT_ENABLED"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "FBGTRENDALERT_RECENTINTERVAL_LENGTH"),
            30.0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "FBGTRENDALERT_OLDINTERVAL_LENGTH"),
            30.0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "FBGTRENDALERT_ENABLED"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "BPTRENDALERT_RECENTINTERVAL_LENGTH"),
            30.0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "BPTRENDALERT_OLDINTERVAL_LENGTH"),
            30.0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "BPTRENDALERT_ENABLED"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPONUMBERALERT_NUMBER_UPPER_LIMIT"),
            1);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPONUMBERALERT_DETECTION_INTERVAL"),
            7);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPONUMBERALERT_ENABLED"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPERNUMBERALERT_NUMBER_UPPER_LIMIT"),
            1);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPERNUMBERALERT_DETECTION_INTERVAL"),
            7);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPERNUMBERALERT_ENABLED"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "MEDICINEADHERENCEALERT_NOUSAGE_PERIOD"),
            3);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "MEDICINEADHERENCEALERT_ENABLED"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "TOTALUSEALERT_NOUSAGE_PERIOD"),
            3);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "TOTALUSEALERT_ENABLED"),
            0);


    // Reading schedule defaults come in pairs per measurement, a *_READING_FREQUENCY and a
    // *_NUMBEROFREADINGS value. PREBG and NONSPECBG get 0 readings.
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "FBG_READING_FREQUENCY"),
            1);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "FBG_NUMBEROFREADINGS"),
            1);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "PREBG_READING_FREQUENCY"),
            3);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "PREBG_NUMBEROFREADINGS"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "POSTBG_READING_FREQUENCY"),
            3);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "POSTBG_NUMBEROFREADINGS"),
            3);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "NONSPECBG_READING_FREQUENCY"),
            7);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "NONSPECBG_NUMBEROFREADINGS"),
            0);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "WEIGHT_READING_FREQUENCY"),
            5);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "WEIGHT_NUMBEROFREADINGS"),
            1);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "BP_READING_FREQUENCY"),
            3);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "BP_NUMBEROFREADINGS"),
            1);


    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "FOOD_READING_FREQUENCY"),
            1);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "FOOD_NUMBEROFREADINGS"),
            1);

    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPEREVENTALERT_ENABLED"),
            0);
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "HYPOEVENTALERT_ENABLED"),
            0);

    // Relies on the SettingType row added by insertCountryDatabaseSelectionSettingType earlier in
    // insertPatient. The stored value is the enum's getValue().
    insertSetting(
        db,
        patientId,
        selectSettingTypeId(
            db,
            "COUNTRY_DATABASE_SELECTION"),
        country.getValue());

    // The DIABETES_TYPE and REQUIRES_INSULIN setting types are created here with fresh comb GUIDs.
    // They must be inserted before the two lookups below, or those lookups return an empty ID.
    ContentValues values = new ContentValues();
    values.put("SettingTypeID", AbstractDbHelper.getCombGuid(context));
    values.put("TagName", "DIABETES_TYPE");
    db.insertOrThrow("SettingType", null, values);
    
    ContentValues values1 = new ContentValues();
    values1.put("SettingTypeID", AbstractDbHelper.getCombGuid(context));
    values1.put("TagName", "REQUIRES_INSULIN");
    db.insertOrThrow("SettingType", null, values1);
    
    // The diabetes type is always written as Type2's value, whatever the arguments.
    insertSetting(
      db,
      patientId,
      selectSettingTypeId(
          db,
          "DIABETES_TYPE"),
      DiabetesType.Type2.getValue());
      
  // The boolean is stored as 1 or 0 and passed as a double, like every other setting here.
  insertSetting(
      db,
      patientId,
      selectSettingTypeId(
          db,
          "REQUIRES_INSULIN"),
      requiresInsulin ? 1 : 0);
  }

  /**
   * Inserts the default lower and upper limits, each keyed by a LimitState found through the
   * enum's tag name and a Var found through a literal tag; every call runs both lookups. Values
   * are stored as written, and the blood glucose ones are quotients such as 70/18 ≈ 3.889 and
   * 300/18 ≈ 16.667. BGALL gets Mild, Substantial and Critical lower limits of 55/18 each.
   */
  private void insertDefaultLimits(SQLiteDatabase db, String patientId) {
    /* NORMAL */
    // BG Fasting Lower
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BGFASTING"),
        70.0 / 18.0);

    // BG Preprandial
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BGPREPRANDIAL"),
        70.0 / 18.0);

    // BG Postprandial
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BGPOSTPRANDIAL"),
        70.0 / 18.0);

    /* MILD */
    // BG All
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Mild.getTagName()),
        selectVarId(db, "BGALL"),
        55.0 / 18.0);

    /* SUBSTANTIAL */
    // BG All
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Substantial.getTagName()),
        selectVarId(db, "BGALL"),
        55.0 / 18.0);

    /* CRITICAL */
    // BG All
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Critical.getTagName()),
        selectVarId(db, "BGALL"),
        55.0 / 18.0);

    // BP Systolic
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Critical.getTagName()),
        selectVarId(db, "BPSYS"),
        12665.6250000045);

    // BP Diastolic
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Critical.getTagName()),
        selectVarId(db, "BPDIA"),
        7999.342105266);

    // HDL
    insertLowerLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "HDL"), 1.0344000066201602);

    /* NORMAL */
    // HBA1C
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "HBA1C"), 47.505);

    // BG Fasting
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BGFASTING"), 110.0 / 18.0);

    // BG Postprandial
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BGPOSTPRANDIAL"), 140.0 / 18.0);

    // BG Preprandial
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BGPREPRANDIAL"), 130.0 / 18.0);

    /* CRITICAL */
    // BG All
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Critical.getTagName()),
        selectVarId(db, "BGALL"), 300.0 / 18.0);

    // BP Systolic
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BPSYS"), 18665.131578954);
    // Systolic gets two upper limits, Normal just above and Critical here, and the Critical value
    // is the larger of the two.
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Critical.getTagName()),
        selectVarId(db, "BPSYS"), 23998.026315798);

    // BP Diastolic
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "BPDIA"), 11999.013157899);
    // Diastolic likewise gets a Normal and a larger Critical upper limit, alongside its single
    // Critical lower limit.
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Critical.getTagName()),
        selectVarId(db, "BPDIA"), 13332.23684211);

    /* NORMAL */
    // TotalCholesterol
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "TOTCHOLESTEROL"), 4.525500028963201);

    // LDL
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "LDL"), 2.5860000165504005);

    // Triglycerides
    insertUpperLimit(db, patientId,
        selectLimitStateId(db, LimitState.Normal.getTagName()),
        selectVarId(db, "TRIGLY"), 1.6934999857746);
  }

  /**
   * Inserts five default time windows as start and end hour/minute pairs. The night window runs
   * from 21:00 to 6:00, so its end is earlier than its start and it crosses midnight. The snack
   * window starts and ends at 15:00.
   */
  private void insertDefaultDayDefinitionTimes(SQLiteDatabase db,
      String patientId) {
    insertDayDefinitionTime(db, patientId,
        selectDayDefinitionId(db, "DAYDEFINITION_BREAKFAST"), 6, 0, 10, 0);
    insertDayDefinitionTime(db, patientId,
        selectDayDefinitionId(db, "DAYDEFINITION_LUNCH"), 11, 30, 14, 0);
    insertDayDefinitionTime(db, patientId,
        selectDayDefinitionId(db, "DAYDEFINITION_DINNER"), 17, 0, 20, 0);
    insertDayDefinitionTime(db, patientId,
        selectDayDefinitionId(db, "DAYDEFINITION_SNACK"), 15, 0, 15, 0);
    insertDayDefinitionTime(db, patientId,
        selectDayDefinitionId(db, "DAYDEFINITION_NIGHT"), 21, 0, 6, 0);
  }

  /**
   * Builds the example medicine data: five MedicineItem rows, eight substances linked to them
   * through one fixed MedicineUnit ID, and one regime per item. Each regime starts and is
   * prescribed 10 days before now and ends 200 days after now.
   */
  private void insertExampleMedicinesAndRegimes(SQLiteDatabase db,
      String patientId) {
    // One list is reused for all five regimes. insertMedicineRegime iterates it during the call,
    // so clearing and refilling it afterwards does not affect regimes already inserted.
    ArrayList<Pair<String, String>> lstWeekdaysId = new ArrayList<Pair<String, String>>();

    // Define medicine units for our simple database
    String unitId = "ea751da2-5f21-11e2-a843-389648a87346";

    // Define medicine items for our simple database
    String insulin1ItemId = insertMedicineItem(db, "Insulin 1", "110669", 48,
        126, 255);

    // Each item gets a name, a tag and an RGB color; insertMedicineItem fixes alpha at 255.
    String insulin2ItemId = insertMedicineItem(db, "Insulin 2", "112119", 132,
        140, 198);

    String insulin3ItemId = insertMedicineItem(db, "Insulin 3", "115263", 254,
        219, 106);

    String insulin4ItemId = insertMedicineItem(db, "Insulin 4", "121923", 244,
        145, 245);

    String medicine1ItemId = insertMedicineItem(db, "Medicine 1", "173831", 70,
        48, 255);

    // Define medicine regime dates for our simple database
    Calendar sdcStartDate = Calendar.getInstance();
    Calendar sdcEndDate = Calendar.getInstance();

    Calendar sdcPrescriptionDate = Calendar.getInstance();

    // Define weekday medication day definition lists
    String syCodeWeekdayMonday = selectWeekDayId(db, "MONDAY");
    String syCodeWeekdayTuesday = selectWeekDayId(db, "TUESDAY");
    String syCodeWeekdayWednesday = selectWeekDayId(db, "WEDNESDAY");
    String syCodeWeekdayThursday = selectWeekDayId(db, "THURSDAY");
    String syCodeWeekdayFriday = selectWeekDayId(db, "FRIDAY");
    String syCodeWeekdaySaturday = selectWeekDayId(db, "SATURDAY");
    String syCodeWeekdaySunday = selectWeekDayId(db, "SUNDAY");

    // Only the breakfast, lunch and dinner definitions are used in the example schedules.
    String daydefBreakfast = selectDayDefinitionId(db,
        "DAYDEFINITION_BREAKFAST");
    String daydefLunch = selectDayDefinitionId(db, "DAYDEFINITION_LUNCH");
    String daydefDinner = selectDayDefinitionId(db, "DAYDEFINITION_DINNER");

    // Define regime dates
    sdcStartDate.add(Calendar.DATE, -10);
    // Calendar.add rolls over month and year boundaries, so adding 200 days lands on a valid date.
    sdcEndDate.add(Calendar.DATE, 200);
    sdcPrescriptionDate.add(Calendar.DATE, -10);

    // Add substances to items
    insertMedicineItemSubstance(
        db,
        insulin1ItemId,
        unitId,
        insertMedicineSubstance(db, "Akritoin/Furagin/Furazidin", "17731"),
        0.0);
    
    // Each substance row is created inline and linked with strength 0.0. insulin2, insulin4 and
    // medicine1 each get two substances; the other items get one.
    insertMedicineItemSubstance(
        db,
        insulin2ItemId,
        unitId,
        insertMedicineSubstance(db, "Hydroxyzine hydrochloride", "6403"),
        0.0);
    
    insertMedicineItemSubstance(
        db,
        insulin2ItemId,
        unitId,
        insertMedicineSubstance(db, "Estradiol valerate", "18161"),
        0.0);
    
    insertMedicineItemSubstance(
        db,
        insulin3ItemId,
        unitId,
        insertMedicineSubstance(db, "Metronidazole", "5547"),
        0.0);
    
    insertMedicineItemSubstance(
        db,
        insulin4ItemId,
        unitId,
        insertMedicineSubstance(db, "Codeine phosphate", "5393"),
        0.0);    
    
    insertMedicineItemSubstance(
        db,
        insulin4ItemId,
        unitId,
        insertMedicineSubstance(db, "Sulfogaiacol", "18837"),
        0.0);    
    
    insertMedicineItemSubstance(
        db,
        medicine1ItemId,
        unitId,
        insertMedicineSubstance(db, "Medroxyprogesterone acetate", "5573"),
        0.0);
    
    insertMedicineItemSubstance(
        db,
        medicine1ItemId,
        unitId,
        insertMedicineSubstance(db, "Estradiol", "5877"),
        0.0);       
 

    // Insert medicine regimes defined

    lstWeekdaysId.clear();
    // The first two regimes get an empty list, so insertMedicineRegime writes RowState 2 and no
    // MedicineRegimeStructure rows for them.
    insertMedicineRegime(db, insulin1ItemId, patientId,
        sdcStartDate.getTime(), sdcEndDate.getTime(),
        sdcPrescriptionDate.getTime(), true, 1.5, lstWeekdaysId, false);

    insertMedicineRegime(db, insulin2ItemId, patientId,
        sdcStartDate.getTime(), sdcEndDate.getTime(),
        sdcPrescriptionDate.getTime(), true, 4.5, lstWeekdaysId, false);

    // Eight pairs, with Sunday listed twice for breakfast and dinner, become eight structure rows
    // for the third item.
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayMonday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayTuesday,
        daydefLunch));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayWednesday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayThursday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayFriday,
        daydefLunch));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdaySaturday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdaySunday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdaySunday,
        daydefDinner));
    // deletedRegime is true here, so this regime gets RowState 0 and an EndDate at the end of
    // today instead of sdcEndDate. Its eight structure rows are still inserted.
    insertMedicineRegime(db, insulin3ItemId, patientId,
        sdcStartDate.getTime(), sdcEndDate.getTime(),
        sdcPrescriptionDate.getTime(), true, 4.0, lstWeekdaysId, true);

    // Clearing is needed before each new schedule; without it, the previous pairs would also be
    // attached to the next regime.
    lstWeekdaysId.clear();
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayMonday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayTuesday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayWednesday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayThursday,
        daydefLunch));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayFriday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdaySaturday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdaySunday,
        daydefLunch));
    // Seven pairs, one per week day, each with the value 2.5.
    insertMedicineRegime(db, insulin4ItemId, patientId,
        sdcStartDate.getTime(), sdcEndDate.getTime(),
        sdcPrescriptionDate.getTime(), true, 2.5, lstWeekdaysId, false);

    lstWeekdaysId.clear();
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayMonday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayMonday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayTuesday,
        daydefLunch));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayTuesday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayWednesday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayWednesday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayThursday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayThursday,
        daydefLunch));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayFriday,
        daydefBreakfast));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdayFriday,
        daydefLunch));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdaySaturday,
        daydefDinner));
    lstWeekdaysId.add(new Pair<String, String>(syCodeWeekdaySunday,
        daydefLunch));
    // isInsulin is false, so no MedicineItemClass row is added for this item. Its twelve pairs
    // give two doses on Monday through Friday and one each on Saturday and Sunday.
    insertMedicineRegime(db, medicine1ItemId, patientId,
        sdcStartDate.getTime(), sdcEndDate.getTime(),
        sdcPrescriptionDate.getTime(), false, 6.0, lstWeekdaysId, false);
  }

  /**
   * Inserts one Setting row under a new comb GUID. settingTypeId is not checked, so an empty ID
   * from a failed lookup is stored as given.
   */
  private void insertSetting(SQLiteDatabase db, String patientId,
      String settingTypeId, double val) {
    ContentValues values = new ContentValues();
    values.put("SettingID", AbstractDbHelper.getCombGuid(context));
    values.put("PatientID", patientId);
    values.put("SettingTypeID", settingTypeId);
    values.put("Val", val);
    db.insertOrThrow("Setting", null, values);
  }

  /**
   * Returns the SettingTypeID of the first row with the given TagName, or an empty string when
   * none matches. The four other select*Id helpers follow the same pattern for their own tables.
   */
  private String selectSettingTypeId(SQLiteDatabase db, String tagName) {

    String settingTypeId = "";

    Cursor reader = null;
    try {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("SELECT SettingType.SettingTypeID ");
      sqlQuery.append("FROM SettingType ");
      sqlQuery.append("WHERE SettingType.TagName=?");

      reader = db.rawQuery(sqlQuery.toString(), new String[] { tagName });

      if (reader.moveToFirst()) {
        settingTypeId = reader.getString(0);
      }
    } catch (Exception e) {
      throw new RuntimeException ("Unable to select setting id.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }

    return settingTypeId;
  }

  /**
   * Resolves a limit state tag for insertLowerLimit and insertUpperLimit. It is called once per
   * limit, so the same tag is queried repeatedly.
   */
  private String selectLimitStateId(SQLiteDatabase db, String tagName) {
    String limitStateId = "";

    Cursor reader = null;
    try {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("SELECT LimitState.LimitStateID ");
      sqlQuery.append("FROM LimitState ");
      sqlQuery.append("WHERE LimitState.TagName=?");

      reader = db.rawQuery(sqlQuery.toString(), new String[] { tagName });

      if (reader.moveToFirst()) {
        limitStateId = reader.getString(0);
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select setting state if.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }

    return limitStateId;
  }

  /**
   * Used for output goals with a MeasurementType tag and for limits with literal tags.
   */
  private String selectVarId(SQLiteDatabase db, String tagName) {
    String varId = "";

    Cursor reader = null;
    try {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("SELECT Var.VarID ");
      sqlQuery.append("FROM Var ");
      sqlQuery.append("WHERE Var.TagName=?");

      reader = db.rawQuery(sqlQuery.toString(), new String[] { tagName });

      if (reader.moveToFirst()) {
        varId = reader.getString(0);
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select measurement type id.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }

    return varId;
  }

  /**
   * Inserts a LowerLimit row with RowState 1. The value is stored as passed, with no unit
   * conversion in this method.
   */
  private void insertLowerLimit(SQLiteDatabase db, String patientId,
      String limitStateId, String varId, double val) {

    ContentValues values = new ContentValues();
    values.put("LowerLimitID", AbstractDbHelper.getCombGuid(context));
    values.put("PatientID", patientId);
    values.put("LimitStateID", limitStateId);
    values.put("VarID", varId);
    values.put("Val", val);
    values.put("RowState", 1);
    db.insertOrThrow("LowerLimit", null, values);
  }

  /**
   * Mirror of insertLowerLimit for the UpperLimit table and its UpperLimitID key.
   */
  private void insertUpperLimit(SQLiteDatabase db, String patientId,
      String limitStateId, String varId, double val) {

    ContentValues values = new ContentValues();
    values.put("UpperLimitID", AbstractDbHelper.getCombGuid(context));
    values.put("PatientID", patientId);
    values.put("LimitStateID", limitStateId);
    values.put("VarID", varId);
    values.put("Val", val);
    values.put("RowState", 1);
    db.insertOrThrow("UpperLimit", null, values);
  }

  /**
   * Hours and minutes are stored as separate integers with no range check and no check that the
   * end follows the start, so the night window's 21:00–6:00 is kept as given.
   */
  private void insertDayDefinitionTime(SQLiteDatabase db, String patientId,
      String dayDefinitionId, int startHour, int startMinute, int endHour,
      int endMinute) {

    ContentValues values = new ContentValues();
    values.put("DayDefinitionTimeID", AbstractDbHelper.getCombGuid(context));
    values.put("DayDefinitionID", dayDefinitionId);
    values.put("PatientID", patientId);
    values.put("StartHour", startHour);
    values.put("StartMinute", startMinute);
    values.put("EndHour", endHour);
    values.put("EndMinute", endMinute);

    db.insertOrThrow("DayDefinitionTime", null, values);
  }

  /**
   * Called by both insertDefaultDayDefinitionTimes and insertExampleMedicinesAndRegimes, so the
   * same tags are looked up more than once per insertPatient.
   */
  private String selectDayDefinitionId(SQLiteDatabase db, String tagName) {

    String dayDefinitionId = "";

    Cursor reader = null;
    try {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("SELECT DayDefinition.DayDefinitionID ");
      sqlQuery.append("FROM DayDefinition ");
      sqlQuery.append("WHERE DayDefinition.TagName=?");

      reader = db.rawQuery(sqlQuery.toString(), new String[] { tagName });

      if (reader.moveToFirst()) {
        dayDefinitionId = reader.getString(0);
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select day definition id.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }

    return dayDefinitionId;
  }

  /**
   * Creates a MedicineItem with a new ID, alpha 255 and the given RGB components. Returns the ID
   * so substances and regimes can reference it.
   */
  private String insertMedicineItem(SQLiteDatabase db, String name,
      String tagName, int colorR, int colorG, int colorB) {

    ContentValues values = new ContentValues();

    String medicineItemId = AbstractDbHelper.getCombGuid(context);
    values.put("MedicineItemID", medicineItemId);
    values.put("TagName", tagName);
    values.put("Name", name);
    values.put("ColorA", 255);
    values.put("ColorR", colorR);
    values.put("ColorG", colorG);
    values.put("ColorB", colorB);

    db.insertOrThrow("MedicineItem", null, values);
    return medicineItemId;
  }

  /**
   * Creates a MedicineSubstance row and returns its new ID; every call makes a new row, even for a
   * name inserted before.
   */
  private String insertMedicineSubstance(SQLiteDatabase db, String name,
      String tagName) {
    ContentValues values = new ContentValues();

    String medicineSubstanceId = AbstractDbHelper.getCombGuid(context);

    values.put("MedicineSubstanceID", medicineSubstanceId);
    values.put("TagName", tagName);
    values.put("Name", name);

    db.insertOrThrow("MedicineSubstance", null, values);
    return medicineSubstanceId;
  }

  /**
   * Links an item to a substance in a unit with the given strength; every example call passes 0.0.
   */
  private void insertMedicineItemSubstance(SQLiteDatabase db,
      String medicineItemId, String medicineUnitId, String medicineSubstanceId,
      double strength) {

    ContentValues values = new ContentValues();
    values.put("MedicineItemSubstanceID",
        AbstractDbHelper.getCombGuid(context));
    values.put("MedicineItemID", medicineItemId);
    values.put("MedicineSubstanceID", medicineSubstanceId);
    values.put("MedicineUnitID", medicineUnitId);
    values.put("Strength", strength);

    db.insertOrThrow("MedicineItemSubstance", null, values);
  }

  /**
   * Resolves a week day tag such as MONDAY to its WeekDayID for the regime structure rows.
   */
  private String selectWeekDayId(SQLiteDatabase db, String tagName) {

    String weekDayId = "";

    Cursor reader = null;
    try {
      StringBuilder sqlQuery = new StringBuilder();
      sqlQuery.append("SELECT WeekDay.WeekDayID ");
      sqlQuery.append("FROM WeekDay ");
      sqlQuery.append("WHERE WeekDay.TagName=?");

      reader = db.rawQuery(sqlQuery.toString(), new String[] { tagName });

      if (reader.moveToFirst()) {
        weekDayId = reader.getString(0);
      }
    } catch (Exception e) {
      throw new RuntimeException ("Unable to select week day id.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }

    return weekDayId;
  }

  /**
   * Inserts one MedicineRegime row, then one MedicineRegimeStructure row per (week day, day
   * definition) pair, all with the same dose value. For insulin it also adds a MedicineItemClass
   * row with Class 1. Returns the new regime ID.
   */
  private String insertMedicineRegime(SQLiteDatabase db,
      String medicineItemId, String patientId, Date startDate, Date endDate,
      Date prescriptionDate, boolean isInsulin, double value,
      List<Pair<String, String>> weekDayIdsAndDayDefinitionIds,
      boolean deletedRegime) {
    ContentValues values = new ContentValues();

    String medicineRegimeId = AbstractDbHelper.getCombGuid(context);

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    values.put("MedicineRegimeID", medicineRegimeId);
    values.put("PatientID", patientId);
    values.put("MedicineItemID", medicineItemId);
    values.put("StartDate", dateFormat.format(startDate));
    values.put("PrescriptionDate", dateFormat.format(prescriptionDate));
    // A deleted regime ignores endDate: it ends at the end of the current day, as computed by
    // DataUtils.getEndDayTime, and gets RowState 0.
    if (deletedRegime) {
      values.put("EndDate", dateFormat.format(DataUtils.getEndDayTime(Calendar
          .getInstance().getTime())));
      values.put("RowState", 0);
    } else {
      values.put("EndDate", dateFormat.format(endDate));
      // A regime that is not deleted gets RowState 1 when it has at least one scheduled pair and 2
      // when the list is empty.
      values.put("RowState", weekDayIdsAndDayDefinitionIds.size() > 0 ? 1 : 2);
    }

    db.insertOrThrow("MedicineRegime", null, values);

    // Structure rows are inserted for deleted regimes too; pair.first is the week day and
    // pair.second the day definition.
    for (Pair<String, String> weekDayIdAndDayDefinitionId : weekDayIdsAndDayDefinitionIds) {
      values = new ContentValues();

      values.put("MedicineRegimeStructureID",
          AbstractDbHelper.getCombGuid(context));
      values.put("MedicineRegimeID", medicineRegimeId);
      values.put("DayDefinitionID", weekDayIdAndDayDefinitionId.second);
      values.put("WeekDayID", weekDayIdAndDayDefinitionId.first);
      values.put("Value", value);
      db.insertOrThrow("MedicineRegimeStructure", null, values);
    }

    // The class row is added once per call, so two insulin regimes for the same item would add two
    // class rows.
    if (isInsulin) {
      values = new ContentValues();

      values.put("MedicineItemClassID", AbstractDbHelper.getCombGuid(context));
      values.put("MedicineItemId", medicineItemId);
      values.put("PatientID", patientId);
      values.put("Class", 1);

      db.insertOrThrow("MedicineItemClass", null, values);
    }

    return medicineRegimeId;
  }
  
  /**
   * Reports whether the patient's Firstname equals the marker written by insertPatient. A missing
   * patient or a NULL name leaves name empty, which yields false.
   */
  public static boolean isDebugPatient(SQLiteDatabase db, String patientId) {
    String name = "";
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT Firstname ");
    sqlQuery.append("FROM Patient ");
    sqlQuery.append("WHERE PatientID=?");
    Cursor reader = null;
    try {
      reader = db.rawQuery(sqlQuery.toString(), new String[] { patientId });
      if (reader.moveToFirst() && !reader.isNull(0)) {
        name = reader.getString(0);
      }
    } catch (Exception e) {
      throw new RuntimeException("Unable to select patient name.", e);
    } finally {
      AbstractDbHelper.closeQuietly(db, reader);
    }
    // equals is called on the constant, so the comparison is case-sensitive and cannot throw on
    // the name.
    return DEBUG_PATIENT_FIRST_NAME.equals(name);
  }
}
