package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.DeviceInterfaceType;
import com.elrora.data.DeviceType;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.BluetoothResult;
import com.elrora.data.dataholders.DeviceBloodGlucoseRecordDataHolder;
import com.elrora.data.dataholders.DeviceBloodPressureRecordDataHolder;
import com.elrora.data.dataholders.NameDataHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for Device data in the database.
 * 
 */
public class Device {
  private static final Logger LOG = LoggerFactory.getLogger(Device.class);
  /**
   * Used only to create new comb GUIDs for the rows this class inserts.
   */
  private final Context context;

  /**
   * Creates an interface to Device data.
   * 
   * @param context
   *          Application context.
   */
  public Device(Context context) {
    this.context = context;
  }

  /**
   * Inserts device data, or updates it if the device already exists.
   * 
   * @param db
   *          Database connection.
   * @param patientId
   *          Patient identifier.
   * @param deviceInterfaceType
   *          Device interface type. Not used, a fixed value is stored.
   * @param deviceType
   *          Device type. Not used, a fixed value is stored.
   * @param serialNumber
   *          Device serial number.
   * @param deviceMacAddress
   *          Device mac address (tag name).
   * @return Device identifier.
   */
  public String insertDevice(SQLiteDatabase db, String patientId, DeviceInterfaceType deviceInterfaceType,
      DeviceType deviceType,
      String serialNumber, String deviceMacAddress) {
    // look up an existing device with the same PatientID and TagName first,
    // so that it is updated instead of inserted again
    String deviceId = selectDeviceId(db, patientId, deviceMacAddress);
    // The lookup above decides between update and insert. An empty id means no row matched this
    // PatientID and TagName.
    try {
      db.beginTransaction();
      ContentValues contentValues = new ContentValues();
      // DeviceInterfaceType and DeviceType are always stored as 2, whatever the parameters say.
      contentValues.put("DeviceInterfaceType", Integer.valueOf(2));
      contentValues.put("DeviceType", Integer.valueOf(2));
      contentValues.put("SerialNumber", serialNumber);
      // On update only the type columns and SerialNumber are rewritten. PatientID and TagName stay
      // as they were, since they were used to find the row.
      if (deviceId.length() > 0) {
        // device exists in device table
        db.update("Device", contentValues, "DeviceID=?", new String[] { deviceId });
      } else {
        // device does not exist in device table, then insert it
        deviceId = AbstractDbHelper.getCombGuid(context);
        ContentValues contentValuesInsert = new ContentValues();
        contentValuesInsert.put("DeviceID", deviceId);
        contentValuesInsert.put("PatientID", patientId);
        contentValuesInsert.put("TagName", deviceMacAddress);
        contentValuesInsert.put("DeviceInterfaceType", Integer.valueOf(2));
        contentValuesInsert.put("DeviceType", Integer.valueOf(2));
        contentValuesInsert.put("SerialNumber", serialNumber);
        // success is when a row is inserted to the database
        if (db.insertOrThrow("Device", null, contentValuesInsert) < 1) {
          // The caller gets an empty id when no device row was created.
          deviceId = "";
        }
      }
      // Ending the transaction without this mark makes SQLite roll back the update or insert.
      db.setTransactionSuccessful();
    } catch (Exception e) {
      // Any failure, including one from insertOrThrow, reaches the caller as a RuntimeException.
      throw new RuntimeException("Unable to insert device.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }
    return deviceId;
  }

  /**
   * Inserts blood pressure records into the database.
   * 
   * @param db
   *          Database connection.
   * @param patientId
   *          Patient identifier.
   * @param bpRecordList
   *          List of BP records, received from device.
   * @param deviceMacAddress
   *          Mac address of device to use as tag name, device must already exist.
   * @param result
   *          Object that will hold information about invalid/duplicate records. Non-null.
   * @return List of measure event identifiers.
   */
  public List<String> insertDeviceBpRecords(SQLiteDatabase db, String patientId,
      List<DeviceBloodPressureRecordDataHolder> bpRecordList, String deviceMacAddress, BluetoothResult result) {
    // Holds one id per stored value, so a single BP record can add up to three ids (diastolic,
    // systolic, pulse).
    List<String> measureEventIdList = new ArrayList<String>();

    // get valid measurement types for diastolic and systolic and pulse from db
    DataUtils.MinMaxValuesHolder minMaxDiaValuesHolder = DataUtils.getValidMeasurementTypeRange(
        MeasurementType.DiastolicBp, Units.MillimeterHg);

    // The ranges are read before the transaction starts. An empty holder means that type has no
    // limits.
    DataUtils.MinMaxValuesHolder minMaxSysValuesHolder = DataUtils.getValidMeasurementTypeRange(
        MeasurementType.SystolicBp, Units.MillimeterHg);

    DataUtils.MinMaxValuesHolder minMaxPulValuesHolder = DataUtils.getValidMeasurementTypeRange(
        MeasurementType.Pulse, Units.BeatsPerMinute);

    // the future date is today +1 day
    Calendar futureDate = Calendar.getInstance();

    try {
      db.beginTransaction();
      // The device must already exist, for example through insertDevice. The
      // IllegalArgumentException is wrapped at the catch below, so callers only ever see a
      // RuntimeException.
      String deviceId = Device.selectDeviceId(db, patientId, deviceMacAddress);
      if (deviceId.length() == 0) {
        // device must already exist in db
        throw new IllegalArgumentException("The device does not exist in the Device table.");
      }
      // start of today + 1 day = tomorrow 00:00
      futureDate.setTime(DataUtils.getStartDayTime(new Date()));
      futureDate.add(Calendar.DATE, 1);

      for (DeviceBloodPressureRecordDataHolder bp : bpRecordList) {
        // Records flagged as averages are skipped without being added to any list in result.
        if (bp.isAvg == false) {
          // Records strictly after tomorrow 00:00 are future records. For example, with a run on
          // the 10th at 15:00, a record at the 11th 00:00 is kept and one at the 11th 00:01 is
          // skipped.
          if (bp.measureTime.after(futureDate.getTime())) {
            // future date entered, skip this record
            result.futureDateRecords.add(bp);
            continue;
          }
          // The three values of one record are checked and stored independently. One record can
          // land in several result lists, or twice in the same one. successfullRecords counts
          // values, not records.
          String measureEventId = "";
          // diastolic value
          if (!DataUtils.MinMaxValuesHolder.isEmpty(minMaxDiaValuesHolder)
              && (minMaxDiaValuesHolder.getMax() < bp.diastolicValue
              || minMaxDiaValuesHolder.getMin() > bp.diastolicValue)) {
            // Reached only when a range exists and the value lies outside it. Values equal to min
            // or max are accepted.
            result.outOfRangeRecords.add(bp);
          } else {
            // A duplicate means the same device, patient and measurement type with DtTm equal to
            // the second.
            if (isDuplicate(db, deviceId, patientId, MeasurementType.DiastolicBp, bp.measureTime) == false) {
              measureEventId = insertData(db, patientId, deviceId,
                  MeasurementType.DiastolicBp, Units.MillimeterHg, bp.measureTime, bp.diastolicValue);
              if (measureEventId.length() > 0) {
                measureEventIdList.add(measureEventId);
                result.successfullRecords++;
              } else {
                // An empty id from insertData means one of its inserts returned no row id.
                result.unsuccessfullRecords.add(bp);
              }
            } else {
              LOG.warn("Duplicate diastolic bp record detected.");
              result.duplicateRecords.add(bp);
            }
          }
          // systolic value
          if (!DataUtils.MinMaxValuesHolder.isEmpty(minMaxSysValuesHolder)
              && (minMaxSysValuesHolder.getMax() < bp.systolicValue
              || minMaxSysValuesHolder.getMin() > bp.systolicValue)) {
            result.outOfRangeRecords.add(bp);
          } else {
            if (isDuplicate(db, deviceId, patientId, MeasurementType.SystolicBp, bp.measureTime) == false) {
              measureEventId = insertData(db, patientId, deviceId,
                  MeasurementType.SystolicBp, Units.MillimeterHg, bp.measureTime,
                  bp.systolicValue);
              if (measureEventId.length() > 0) {
                measureEventIdList.add(measureEventId);
                result.successfullRecords++;
              } else {
                result.unsuccessfullRecords.add(bp);
              }
            } else {
              LOG.warn("Duplicate systolic bp record detected.");
              result.duplicateRecords.add(bp);
            }
          }
          // pulse value
          if (!DataUtils.MinMaxValuesHolder.isEmpty(minMaxPulValuesHolder)
              && (minMaxPulValuesHolder.getMax() < bp.pulseValue
              || minMaxPulValuesHolder.getMin() > bp.pulseValue)) {
            result.outOfRangeRecords.add(bp);
          } else {
            if (isDuplicate(db, deviceId, patientId, MeasurementType.Pulse, bp.measureTime) == false) {
              measureEventId = insertData(db, patientId, deviceId, MeasurementType.Pulse,
                  Units.BeatsPerMinute, bp.measureTime, bp.pulseValue);
              if (measureEventId.length() > 0) {
                measureEventIdList.add(measureEventId);
                result.successfullRecords++;
              } else {
                result.unsuccessfullRecords.add(bp);
              }
            } else {
              LOG.warn("Duplicate pulse record detected.");
              result.duplicateRecords.add(bp);
            }
          }
        } // end: if (bp.isAvg == false)
      }
      // The transaction covers the whole list, so a failure on any record undoes every row of this
      // call. Entries already added to result stay there.
      db.setTransactionSuccessful();
    } catch (Exception e) {
      throw new RuntimeException("Unable to insert blood pressure records, from device, into the database.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }
    return measureEventIdList;
  }

  /**
   * Inserts blood glucose records into the database.
   * 
   * @param db
   *          Database connection.
   * @param patientId
   *          Patient identifier.
   * @param bgRecordList
   *          List of BG records, received from device.
   * @param deviceMacAddress
   *          Mac address of device to use as tag name, device must already exist.
   * @param result
   *          Object that will hold information about invalid/duplicate records. Non-null.
   * @return List of measure event identifiers.
   */
  public List<String> insertDeviceBgRecords(SQLiteDatabase db, String patientId,
      List<DeviceBloodGlucoseRecordDataHolder> bgRecordList, String deviceMacAddress, BluetoothResult result) {
    // One id is added per stored glucose value.
    List<String> measureEventIdList = new ArrayList<String>();

    // get valid measurement types for fasting/postprandial/non specified BG from db
    DataUtils.MinMaxValuesHolder minMaxFastingBg = DataUtils.getValidMeasurementTypeRange(
        MeasurementType.FastingBG, Units.MilligramsPerDeciliter);

    DataUtils.MinMaxValuesHolder minMaxPostprandialBg = DataUtils.getValidMeasurementTypeRange(
        MeasurementType.PostprandialBG, Units.MilligramsPerDeciliter);

    DataUtils.MinMaxValuesHolder minMaxNonspecifiedBg = DataUtils.getValidMeasurementTypeRange(
        MeasurementType.NonspecifiedBG, Units.MilligramsPerDeciliter);

    // the future date is today +1 day
    Calendar futureDate = Calendar.getInstance();

    // Any exception inside, including a missing device, ends the transaction unmarked and is
    // rethrown wrapped.
    try {
      db.beginTransaction();
      String deviceId = Device.selectDeviceId(db, patientId, deviceMacAddress);
      if (deviceId.length() == 0) {
        // device must already exist in db
        throw new IllegalArgumentException("The device does not exist in the Device table.");
      }
      // start of today + 1 day = tomorrow 00:00
      futureDate.setTime(DataUtils.getStartDayTime(new Date()));
      futureDate.add(Calendar.DATE, 1);

      for (DeviceBloodGlucoseRecordDataHolder bg : bgRecordList) {
        // The cutoff is tomorrow 00:00 and is exclusive, as in the BP path.
        if (bg.measureTime.after(futureDate.getTime())) {
          // future date entered, skip this record
          result.futureDateRecords.add(bg);
          continue;
        }
        String measureEventId = "";
        // A type matching none of the three branches is skipped and not reported in result.
        if (bg.type == DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.Fasting) {
          if (!DataUtils.MinMaxValuesHolder.isEmpty(minMaxFastingBg)
              && (minMaxFastingBg.getMax() < bg.value
              || minMaxFastingBg.getMin() > bg.value)) {
            result.outOfRangeRecords.add(bg);
          } else {
            // For any glucose type, the duplicate check counts every glucose type at the same
            // second, not just this one.
            if (isDuplicate(db, deviceId, patientId, MeasurementType.FastingBG, bg.measureTime) == false) {
              measureEventId = insertData(db, patientId, deviceId, MeasurementType.FastingBG,
                  Units.MilligramsPerDeciliter, bg.measureTime, bg.value);
              if (measureEventId.length() > 0) {
                measureEventIdList.add(measureEventId);
                result.successfullRecords++;
              } else {
                result.unsuccessfullRecords.add(bg);
              }
            } else {
              LOG.warn("Duplicate fasting bg record detected.");
              result.duplicateRecords.add(bg);
            }
          }
        } else if (bg.type == DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.PostPrandial) {
          if (!DataUtils.MinMaxValuesHolder.isEmpty(minMaxPostprandialBg)
              && (minMaxPostprandialBg.getMax() < bg.value
              || minMaxPostprandialBg.getMin() > bg.value)) {
            result.outOfRangeRecords.add(bg);
          } else {
            if (isDuplicate(db, deviceId, patientId, MeasurementType.PostprandialBG, bg.measureTime) == false) {
              measureEventId = insertData(db, patientId, deviceId, MeasurementType.PostprandialBG,
                  Units.MilligramsPerDeciliter, bg.measureTime, bg.value);
              if (measureEventId.length() > 0) {
                measureEventIdList.add(measureEventId);
                result.successfullRecords++;
              } else {
                result.unsuccessfullRecords.add(bg);
              }
            } else {
              LOG.warn("Duplicate postprandial bg record detected.");
              result.duplicateRecords.add(bg);
            }
          }
        } else if (bg.type == DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.NonSpecefied) {
          if (!DataUtils.MinMaxValuesHolder.isEmpty(minMaxNonspecifiedBg)
              && (minMaxNonspecifiedBg.getMax() < bg.value
              || minMaxNonspecifiedBg.getMin() > bg.value)) {
            result.outOfRangeRecords.add(bg);
          } else {
            if (isDuplicate(db, deviceId, patientId, MeasurementType.NonspecifiedBG, bg.measureTime) == false) {
              measureEventId = insertData(db, patientId, deviceId, MeasurementType.NonspecifiedBG,
                  Units.MilligramsPerDeciliter, bg.measureTime, bg.value);
              if (measureEventId.length() > 0) {
                measureEventIdList.add(measureEventId);
                result.successfullRecords++;
              } else {
                result.unsuccessfullRecords.add(bg);
              }
            } else {
              LOG.warn("Duplicate nonspecefied bg record detected.");
              result.duplicateRecords.add(bg);
            }
          }
        }
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      throw new RuntimeException("Unable to insert blood pressure records, from device, into the database.", e);
    } finally {
      AbstractDbHelper.endTransactionAndCloseQuietly(db);
    }
    return measureEventIdList;
  }

  /**
   * Selects device identifier from database, returns empty string if device does not exist in db.
   * 
   * @param db
   *          Database connection.
   * @param patientId
   *          Patient identifier.
   * @param deviceMacAddress
   *          Mac address of device to use as tag name.
   * @return String representing the device identifier.
   */
  private static String selectDeviceId(SQLiteDatabase db, String patientId, String deviceMacAddress) {
    // Stays empty when no device matches. If several rows match, only the first is used.
    String deviceId = "";
    Cursor reader = db.rawQuery("SELECT DeviceID FROM Device WHERE PatientID=? AND TagName=?",
        new String[] { patientId, deviceMacAddress });
    if (reader.moveToFirst()) {
      // device exists in db, get device id
      deviceId = reader.getString(0);
    }
    reader.close(); // Closing the cursor is essential
    return deviceId;
  }

  /**
   * Checks if record is duplicate, cheching on time and measurementtype.
   * 
   * @param db
   *          Database connection.
   * @param deviceId
   *          Device identifier.
   * @param patientId
   *          Patient identifier.
   * @param measurementType
   *          Measurement type.
   * @param measurementTime
   *          Date and time for measurement.
   * @return True if record is duplicate.
   */
  private static boolean isDuplicate(SQLiteDatabase db, String deviceId, String patientId,
      MeasurementType measurementType, Date measurementTime) {
    boolean isDuplicate = false;
    boolean isBg = false;
    // Decides whether the duplicate check spans all glucose types or only the given measurement
    // type.
    List<NameDataHolder> bgTypes = VarData.selectBloodGlucoseTypes();
    List<String> argsList = new ArrayList<String>();
    StringBuilder sqlQuery = new StringBuilder();

    // check if measurement type is bg (fasting/nonspecific/postprandial)
    for (NameDataHolder type : bgTypes) {
      if (type.tagName.equals(measurementType.getTagName())) {
        isBg = true;
        break;
      }
    }
    argsList.add(deviceId);
    sqlQuery.append("SELECT COUNT(0) FROM DeviceMeasureEvent ");
    sqlQuery.append("INNER JOIN MeasureEvent ON DeviceMeasureEvent.MeasureEventID=MeasureEvent.MeasureEventID ");
    sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
    sqlQuery.append("INNER JOIN Var ON VarData.VarID=Var.VarID ");
    sqlQuery.append("WHERE DeviceMeasureEvent.DeviceID=? AND ");
    if (isBg) {
      // any blood glucose type counts as a duplicate
      sqlQuery.append("(");
      for (NameDataHolder type : bgTypes) {
        sqlQuery.append("Var.TagName=? OR ");
        argsList.add(type.tagName);
      }
      // Cuts " OR" but keeps the last space. For example "(Var.TagName=? OR Var.TagName=? OR "
      // becomes "(Var.TagName=? OR Var.TagName=? ". isBg is only true when bgTypes has an entry,
      // so lastIndexOf always finds one here.
      sqlQuery.delete(sqlQuery.lastIndexOf(" OR "), sqlQuery.length() - 1);
      sqlQuery.append(") AND ");
    } else {
      sqlQuery.append("Var.TagName=? AND ");
      argsList.add(measurementType.getTagName());
    }
    sqlQuery.append("MeasureEvent.DtTm=? AND ");
    // @PatientID is an SQLite parameter that takes the next index after the date. That is why
    // patientId must be the last entry in argsList.
    sqlQuery.append("MeasureEvent.PatientID=@PatientID");
    // DtTm is compared as text, so this pattern must match the one insertData writes. Times that
    // differ only in milliseconds compare as equal.
    argsList.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measurementTime));
    argsList.add(patientId);
    Cursor reader = db.rawQuery(sqlQuery.toString(), argsList.toArray(new String[argsList.size()]));
    // COUNT always returns exactly one row.
    if (reader.moveToFirst()) {
      int nrOfRecords = reader.getInt(0);
      if (nrOfRecords > 0) {
        isDuplicate = true;
      } else {
        isDuplicate = false;
      }
    }
    reader.close(); // Closing the cursor is essential
    return isDuplicate;
  }

  /***
   * Inserts data.
   * 
   * @param db
   *          Database connection.
   * @param patientId
   *          Patient identifier.
   * @param deviceId
   *          Device identifier.
   * @param measurementType
   *          Measurement type.
   * @param unit
   *          Unit for measured value.
   * @param time
   *          Date and time for measurement.
   * @param value
   *          The measured value.
   * @return Measure event identifier.
   */
  private String insertData(SQLiteDatabase db, String patientId, String deviceId,
      MeasurementType measurementType, Units unit, Date time, int value) {
    // Writes MeasureEvent, then DeviceMeasureEvent, then VarData, and returns an empty id if any
    // step yields no row. The caller owns the transaction, so a rollback there removes all three
    // rows.
    String measureEventId = AbstractDbHelper.getCombGuid(context);
    ContentValues contentValues = new ContentValues();
    contentValues.put("MeasureEventID", measureEventId);
    contentValues.put("PatientID", patientId);
    contentValues.put("DtTm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
    if (db.insertOrThrow("MeasureEvent", null, contentValues) < 1) { // Success is when a row is inserted to the database
      measureEventId = "";
    } else {
      // link the measure event to the device
      String deviceMeasureEventId = AbstractDbHelper.getCombGuid(context);
      ContentValues deviceMeasureEventValues = new ContentValues();
      deviceMeasureEventValues.put("DeviceMeasureEventID", deviceMeasureEventId);
      deviceMeasureEventValues.put("MeasureEventID", measureEventId);
      deviceMeasureEventValues.put("DeviceID", deviceId);
      // success is when a row is inserted to the database
      if (db.insertOrThrow("DeviceMeasureEvent", null, deviceMeasureEventValues) < 1) {
        measureEventId = "";
      } else {
        // add varId
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT Var.VarID,Unit.TagName FROM Var ");
        sqlQuery.append("INNER JOIN Unit ON Unit.UnitID=Var.UnitID ");
        sqlQuery.append("WHERE Var.TagName=?");
        // The Var row for this measurement type supplies the stored unit. The device value is
        // converted from the given unit into that unit before storing.
        Cursor reader = db.rawQuery(sqlQuery.toString(), new String[] { measurementType.getTagName() });
        String unitTag = "";
        String varId = "";
        if (reader.moveToFirst()) {
          varId = reader.getString(0);
          unitTag = reader.getString(1);
        }
        reader.close(); // Closing the cursor is essential
        // Without both the VarID and its unit the value cannot be stored, so an empty id is
        // returned.
        if (unitTag.length() >= 1 && varId.length() >= 1) {
          String varDataId = AbstractDbHelper.getCombGuid(context);
          ContentValues varDataContentValues = new ContentValues();
          varDataContentValues.put("VarDataID", varDataId);
          varDataContentValues.put("MeasureEventID", measureEventId);
          varDataContentValues.put("VarID", varId);
          Double doubleValue = DataUtils.convertValue(value, unit,
              Units.getFirstKey(unitTag));
          varDataContentValues.put("Val", doubleValue);
          if (db.insertOrThrow("VarData", null, varDataContentValues) < 1) { // Success is when a row is inserted to the database
            measureEventId = "";
          }
        } else {
          // error with tag name and/or unit tag
          measureEventId = "";
        }
      }
    }
    return measureEventId;
  }
}
