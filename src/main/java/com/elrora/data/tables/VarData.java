/*
 * Stores, updates and reads numeric measurement values, each kept as a MeasureEvent row joined
 * through VarData to a Var row whose TagName names the measurement type. Writes convert the
 * caller's value into the unit that Unit.selectVarDBUnitID gives for the type, and look up the
 * VarID by tag name. Reads build an OR list of TagName placeholders, expanding AllBloodGlucose
 * into the four glucose tags, and multiply each stored value by a factor for the requested unit.
 * Dates are stored and compared as "yyyy-MM-dd HH:mm:ss" text. Weight and BMI helpers convert
 * between BMI, height and weight, and selectWeight falls back to later readings and then to the
 * patient's initial weight.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class VarData {
    /**
     * Upper bound, in grams, used by varLimitsControl; the bound itself is allowed, so 5000.0
     * passes and 5000.1 throws.
     */
    public final static double MaximumFoodGramValue = 5000.0;

    public VarData(Context contextArg) {
        this.context = contextArg;
    }

    /**
     * Needed only by insertVarData, which passes it to AbstractDbHelper.getCombGuid to create the
     * MeasureEvent and VarData ids.
     */
    private final Context context;

    /**
     * Used to insert data value for a specific measurement type.
     *
     * @return The guid of the new measurement event.
     */
    public String insertVarData(SQLiteDatabase db, MeasurementType measurementType, Units sourceUnit, Date dateTime, double value, String patientID) {
        String measureEventID = "";
        try {
            // AllBloodGlucose is a group of four glucose tags, and Insulin is refused here too, so
            // only a single concrete Var tag can be written; this exception is caught below and
            // rethrown wrapped in a RuntimeException.
            if (measurementType.equals(MeasurementType.AllBloodGlucose) ||
                    measurementType.equals(MeasurementType.Insulin)) {
                throw new IllegalArgumentException("Can not insert data for measurement type " + measurementType.getTagName() + ".");
            }
            db.beginTransaction();

            // The unit lookup, the conversion and the VarID lookup all run inside the transaction.
            // selectVarID throws when the tag has no Var row, so a missing Var aborts the call
            // before any row is written.
            Units dbUnit = Unit.selectVarDBUnitID(db, measurementType);
            double convertedValue = DataUtils.convertValue(value, sourceUnit, dbUnit);

            String varID = selectVarID(db, measurementType);

            ContentValues values = new ContentValues();

            measureEventID = AbstractDbHelper.getCombGuid(context);
            values.put("MeasureEventID", measureEventID);
            values.put("PatientID", patientID);
            // Uses the same pattern that every read method here compares against. Because the
            // fields are zero-padded, text order matches time order for the DtTm >= / <= filters.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = sdf.format(dateTime);
            values.put("DtTm", dateString);
            // The MeasureEvent row must exist first because the VarData row references its
            // MeasureEventID. A returned row id below 1 leaves the method returning an empty
            // string with no VarData row written.
            int rowId = (int) db.insertOrThrow("MeasureEvent", null, values);
            if (rowId < 1) {
                measureEventID = "";
            } else {
                //insert varData
                ContentValues varDataValues = new ContentValues();
                varDataValues.put("VarDataID", AbstractDbHelper.getCombGuid(context));
                varDataValues.put("MeasureEventID", measureEventID);
                varDataValues.put("VarID", varID);
                varDataValues.put("Val", convertedValue);
                db.insertOrThrow("VarData", null, varDataValues);
            }
            // This is reached only if both inserts succeeded; any exception skips it, so the work
            // done in the transaction is not marked successful.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to insert measurement data.", e);
        } finally {
            // This runs on every path, including the early IllegalArgumentException, so callers
            // must not expect db to stay usable afterwards.
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return measureEventID;
    }

    /**
     * Rewrites the value and VarID of every VarData row tied to measureEventID, after converting
     * the value from value_unit into the type's database unit. It returns the number of rows
     * updated, which is 0 when the id matches nothing. The MeasureEvent date is left unchanged.
     */
    public static int updateVarData(SQLiteDatabase db, String measureEventID, MeasurementType measurementType, Units value_unit, double value) {
        int rowsUpdated = 0;
        try {
            if (measurementType.equals(MeasurementType.AllBloodGlucose) ||
                    measurementType.equals(MeasurementType.Insulin)) {
                throw new IllegalArgumentException("Can not insert data for measurement type " + measurementType.getTagName() + ".");
            }
            db.beginTransaction();
            Units dbUnit = Unit.selectVarDBUnitID(db, measurementType);
            double convertedValue = DataUtils.convertValue(value, value_unit
                    , dbUnit);
            String varID = selectVarID(db, measurementType);

            ContentValues values = new ContentValues();
            values.put("Val", convertedValue);
            // VarID is written again so that an event can be moved to a different measurement type
            // along with its new value.
            values.put("VarID", varID);
            String where = "MeasureEventID=?";
            String[] whereargs = {measureEventID};
            rowsUpdated = db.update("VarData", values, where, whereargs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update measurement data.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return rowsUpdated;
    }

    /**
     * List of blood glucose values tagnames.
     */
    public static List<NameDataHolder> selectBloodGlucoseTypes() {
        // The order is fixed, and the query builders below rely on this list being non-empty when
        // they trim the trailing " OR ".
        List<NameDataHolder> result = new ArrayList<>(4);
        try {
            result.add(new NameDataHolder("", MeasurementType.FastingBG.getTagName()));
            result.add(new NameDataHolder("", MeasurementType.PreprandialBG.getTagName()));
            result.add(new NameDataHolder("", MeasurementType.PostprandialBG.getTagName()));
            result.add(new NameDataHolder("", MeasurementType.NonspecifiedBG.getTagName()));
        } catch (Exception e) {
            throw new RuntimeException("Unable to list blood glucose measurement types.", e);
        }
        return result;
    }

    /**
     * Returns the systolic, diastolic and pulse tag names in that order, each wrapped with an
     * empty first field.
     */
    public static List<NameDataHolder> selectBloodPressureTypes() {
        List<NameDataHolder> result = new ArrayList<>(3);
        try {
            result.add(new NameDataHolder("", MeasurementType.SystolicBp.getTagName()));
            result.add(new NameDataHolder("", MeasurementType.DiastolicBp.getTagName()));
            result.add(new NameDataHolder("", MeasurementType.Pulse.getTagName()));
        } catch (Exception e) {
            throw new RuntimeException("Unable to list blood pressure measurement types.", e);
        }
        return result;
    }

    /**
     * Reads rows whose MeasureEvent.RowState is 1 for the given types, with each value scaled into
     * the unit at the same index of toUnit_array. When return_last_value is true, startDate and
     * endDate are ignored, may be null, and at most one row (the newest) is returned. Otherwise
     * all rows within the inclusive date range are returned, oldest first.
     */
    public static List<ValueDataHolder> selectVarData(SQLiteDatabase db, List<MeasurementType> measurementType_array, List<Units> toUnit_array
            , Date startDate, Date endDate, boolean return_last_value) {

        // The two lists are paired by index, and each type's tag is mapped to the unit at that
        // position. For example, [AllBloodGlucose, Weight] with [u0, u1] maps all four glucose
        // tags to u0 and Weight to u1.
        if (measurementType_array.size() == 0 || measurementType_array.size() != toUnit_array.size()) {

            throw new IllegalArgumentException("The length of the measurement type and unit lists must be equal, and not zero.");
        }
        List<ValueDataHolder> result = new ArrayList<>();
        Cursor dataCursor = null;

        // These maps are keyed by tag name. If the same type appears twice, the later unit
        // overwrites the earlier one, while its placeholder and argument are still added twice.
        Map<String, Double> convert_factor_map = new HashMap<>();
        Map<String, Units> to_unit_map = new HashMap<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MeasureEvent.DtTm AS DtTm,VarData.Val AS Value,Var.TagName AS TagName ");
        query.append("FROM MeasureEvent ");
        query.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
        query.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        query.append("WHERE MeasureEvent.RowState=1 AND ");
        query.append("(");

        int unit_idx = 0;
        List<String> args = new ArrayList<>();
        for (MeasurementType mt : measurementType_array) {
            // Each glucose tag gets its own "Var.TagName=? OR " term. If AllBloodGlucose is the
            // last type, the final " OR" is cut off, leaving one trailing space. If it is not
            // last, the dangling OR joins onto the next type's term.
            if (mt.equals(MeasurementType.AllBloodGlucose)) {
                List<NameDataHolder> blood_glucose_types = selectBloodGlucoseTypes();
                for (NameDataHolder ndh : blood_glucose_types) {
                    query.append("Var.TagName=? OR ");
                    args.add(ndh.tagName);

                    convert_factor_map.put(ndh.tagName, DataUtils.getDefaultUnit2UnitConversionFactor(toUnit_array.get(unit_idx)));
                    to_unit_map.put(ndh.tagName, toUnit_array.get(unit_idx));
                }
                if (unit_idx == measurementType_array.size() - 1) {
                    query.delete(query.lastIndexOf(" OR "), query.length() - 1);
                }
            } else {
                // For a plain type, " OR " is appended only when more types follow. For example,
                // [Weight, AllBloodGlucose] yields "Var.TagName=?  OR " followed by the four
                // glucose terms.
                query.append("Var.TagName=? ");
                if (unit_idx < measurementType_array.size() - 1) {
                    query.append(" OR ");
                }

                args.add(mt.getTagName());

                convert_factor_map.put(mt.getTagName(), DataUtils.getDefaultUnit2UnitConversionFactor(toUnit_array.get(unit_idx)));
                to_unit_map.put(mt.getTagName(), toUnit_array.get(unit_idx));
            }
            unit_idx++;
        }

        DateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        query.append(") ");

        // The two date arguments must be added after all the tag arguments, because rawQuery binds
        // placeholders in the order they appear in the SQL.
        if (!return_last_value) {
            query.append("AND DtTm>=? ");
            query.append("AND DtTm<=? ");
            args.add(SQL_DATE_FORMAT.format(startDate));
            args.add(SQL_DATE_FORMAT.format(endDate));
        }
        if (return_last_value) {
            // Ties on DtTm are broken by TS and then by MeasureEventID, so LIMIT 1 picks a single
            // deterministic newest row.
            query.append("ORDER BY MeasureEvent.DtTm DESC,MeasureEvent.TS DESC, MeasureEventID DESC LIMIT 1");
        } else {
            query.append("ORDER BY MeasureEvent.DtTm,MeasureEvent.TS");
        }

        SQL_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        try {
            dataCursor = db.rawQuery(query.toString(), args.toArray(new String[args.size()]));
            // Every returned tag is one of the tags placed in the WHERE clause, so
            // convert_factor_map.get(tag) finds an entry. The stored Val is multiplied by the
            // factor for the unit requested for that tag.
            if (dataCursor.moveToFirst()) {
                if (return_last_value) {
                    String id = dataCursor.getString(0);
                    Calendar date = DataUtils.stringToCalendar(dataCursor.getString(1), SQL_DATE_FORMAT);
                    double value = dataCursor.getDouble(2);
                    String tag = dataCursor.getString(3);
                    ValueDataHolder vdh = new ValueDataHolder(id, tag, date, value * convert_factor_map.get(tag), to_unit_map.get(tag));
                    result.add(vdh);
                } else {

                    do {
                        String id = dataCursor.getString(0);
                        Calendar date = DataUtils.stringToCalendar(dataCursor.getString(1), SQL_DATE_FORMAT);
                        double value = dataCursor.getDouble(2);
                        String tag = dataCursor.getString(3);
                        ValueDataHolder vdh = new ValueDataHolder(id, tag, date, value * convert_factor_map.get(tag), to_unit_map.get(tag));
                        result.add(vdh);

                    } while (dataCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select measurement data.", e);
        } finally {
            // Closes the cursor together with db, so a caller needing db again afterwards must
            // obtain it anew.
            AbstractDbHelper.closeQuietly(db, dataCursor);
        }
        return result;
    }

    /**
     * Works like the method above, but the SQL does not filter on RowState. Instead RowState is
     * selected as column 4, and only rows with state 1 are kept in Java. LIMIT number_of_values is
     * applied before that check, so the result can hold fewer than number_of_values entries,
     * including none.
     */
    public static List<ValueDataHolder> selectVarData(SQLiteDatabase db, List<MeasurementType> measurementType_array, List<Units> toUnit_array
            , Date startDate, Date endDate, boolean return_last_value, int number_of_values) {

        if (measurementType_array.size() == 0 || measurementType_array.size() != toUnit_array.size()) {

            throw new IllegalArgumentException("The length of the measurement type and unit lists must be equal, and not zero.");
        }
        List<ValueDataHolder> result = new ArrayList<>();
        Cursor dataCursor = null;

        Map<String, Double> convert_factor_map = new HashMap<>();
        Map<String, Units> to_unit_map = new HashMap<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MeasureEvent.DtTm AS DtTm,VarData.Val AS Value,Var.TagName AS TagName,RowState ");
        query.append("FROM MeasureEvent ");
        query.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
        query.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        query.append("WHERE ");
        query.append("(");

        int unit_idx = 0;
        List<String> args = new ArrayList<>();
        for (MeasurementType mt : measurementType_array) {
            if (mt.equals(MeasurementType.AllBloodGlucose)) {
                List<NameDataHolder> blood_glucose_types = selectBloodGlucoseTypes();
                for (NameDataHolder ndh : blood_glucose_types) {
                    query.append("Var.TagName=? OR ");
                    args.add(ndh.tagName);

                    convert_factor_map.put(ndh.tagName, DataUtils.getDefaultUnit2UnitConversionFactor(toUnit_array.get(unit_idx)));
                    to_unit_map.put(ndh.tagName, toUnit_array.get(unit_idx));
                }
                if (unit_idx == measurementType_array.size() - 1) {
                    query.delete(query.lastIndexOf(" OR "), query.length() - 1);
                }
            } else {
                query.append("Var.TagName=? ");
                if (unit_idx < measurementType_array.size() - 1) {
                    query.append(" OR ");
                }

                args.add(mt.getTagName());

                convert_factor_map.put(mt.getTagName(), DataUtils.getDefaultUnit2UnitConversionFactor(toUnit_array.get(unit_idx)));
                to_unit_map.put(mt.getTagName(), toUnit_array.get(unit_idx));
            }
            unit_idx++;
        }

        DateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        query.append(") ");

        if (!return_last_value) {
            query.append("AND DtTm>=? ");
            query.append("AND DtTm<=? ");
            args.add(SQL_DATE_FORMAT.format(startDate));
            args.add(SQL_DATE_FORMAT.format(endDate));
        }
        // The ascending order uses DtTm alone. The descending order for return_last_value breaks
        // ties by MeasureEventID, so the LIMIT window starts with the newest events.
        query.append("ORDER BY DtTm");
        if (return_last_value) {
            query.append(" DESC, MeasureEventID DESC");
        }
        // LIMIT is bound as text through the same argument array, and it must be the last argument
        // because its placeholder is last in the SQL.
        query.append(" LIMIT ? ");
        args.add(Integer.toString(number_of_values));

        SQL_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        try {
            dataCursor = db.rawQuery(query.toString(), args.toArray(new String[args.size()]));
            if (dataCursor.moveToFirst()) {
                // In last-value mode the loop walks the newest rows within the LIMIT window and
                // stops at the first one with RowState 1. If none of those rows has state 1, the
                // result is empty even when older active rows exist.
                if (return_last_value) {
                    do {
                        int row_state = dataCursor.getInt(4);
                        if (row_state == 1) {
                            String id = dataCursor.getString(0);
                            Calendar date = DataUtils.stringToCalendar(dataCursor.getString(1), SQL_DATE_FORMAT);
                            double value = dataCursor.getDouble(2);
                            String tag = dataCursor.getString(3);
                            ValueDataHolder vdh = new ValueDataHolder(id, tag, date, value * convert_factor_map.get(tag), to_unit_map.get(tag));
                            result.add(vdh);
                            break;
                        }
                    } while (dataCursor.moveToNext());
                } else {

                    do {
                        int row_state = dataCursor.getInt(4);
                        if (row_state == 1) {
                            String id = dataCursor.getString(0);
                            Calendar date = DataUtils.stringToCalendar(dataCursor.getString(1), SQL_DATE_FORMAT);
                            double value = dataCursor.getDouble(2);
                            String tag = dataCursor.getString(3);
                            ValueDataHolder vdh = new ValueDataHolder(id, tag, date, value * convert_factor_map.get(tag), to_unit_map.get(tag));
                            result.add(vdh);
                        }
                    } while (dataCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select measurement data.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, dataCursor);
        }
        return result;
    }

    /**
     * Selects values in the given date range regardless of their rowstatus and returns only those with row state 1.
     *
     * @param number_of_values      Maximum number of values to return.
     * @param ascending             The order in which the events are returned.
     */
    public static List<ValueDataHolder> selectVarData(SQLiteDatabase db, List<MeasurementType> measurementType_array, List<Units> toUnit_array
            , Date startDate, Date endDate, int number_of_values, boolean ascending) {

        // Validates that the lists are non-empty and of equal length, exactly as the other
        // selectVarData overloads do.
        if (measurementType_array.size() == 0 || measurementType_array.size() != toUnit_array.size()) {

            throw new IllegalArgumentException("The length of the measurement type and unit lists must be equal, and not zero.");
        }
        List<ValueDataHolder> result = new ArrayList<>();
        Cursor dataCursor = null;

        Map<String, Double> convert_factor_map = new HashMap<>();
        Map<String, Units> to_unit_map = new HashMap<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MeasureEvent.DtTm AS DtTm,VarData.Val AS Value,Var.TagName AS TagName,RowState ");
        query.append("FROM MeasureEvent ");
        query.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
        query.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        query.append("WHERE ");
        query.append("(");

        int unit_idx = 0;
        List<String> args = new ArrayList<>();
        for (MeasurementType mt : measurementType_array) {
            if (mt.equals(MeasurementType.AllBloodGlucose)) {
                List<NameDataHolder> blood_glucose_types = selectBloodGlucoseTypes();
                for (NameDataHolder ndh : blood_glucose_types) {
                    query.append("Var.TagName=? OR ");
                    args.add(ndh.tagName);

                    convert_factor_map.put(ndh.tagName, DataUtils.getDefaultUnit2UnitConversionFactor(toUnit_array.get(unit_idx)));
                    to_unit_map.put(ndh.tagName, toUnit_array.get(unit_idx));
                }
                if (unit_idx == measurementType_array.size() - 1) {
                    query.delete(query.lastIndexOf(" OR "), query.length() - 1);
                }
            } else {
                query.append("Var.TagName=? ");
                if (unit_idx < measurementType_array.size() - 1) {
                    query.append(" OR ");
                }

                args.add(mt.getTagName());

                convert_factor_map.put(mt.getTagName(), DataUtils.getDefaultUnit2UnitConversionFactor(toUnit_array.get(unit_idx)));
                to_unit_map.put(mt.getTagName(), toUnit_array.get(unit_idx));
            }
            unit_idx++;
        }

        DateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        query.append(") ");

        // The date range always applies here, so startDate and endDate must both be non-null. Both
        // bounds are inclusive.
        query.append("AND DtTm>=? ");
        query.append("AND DtTm<=? ");
        args.add(SQL_DATE_FORMAT.format(startDate));
        args.add(SQL_DATE_FORMAT.format(endDate));
        query.append("ORDER BY DtTm");
        // When ascending is true, rows are ordered by DtTm only. When it is false, rows are
        // ordered newest first, with MeasureEventID breaking ties.
        if (!ascending) {
            query.append(" DESC, MeasureEventID DESC");
        }
        query.append(" LIMIT ? ");
        args.add(Integer.toString(number_of_values));

        SQL_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        try {
            dataCursor = db.rawQuery(query.toString(), args.toArray(new String[args.size()]));
            if (dataCursor.moveToFirst()) {

                do {
                    // Rows with any RowState other than 1 are skipped after LIMIT has already
                    // counted them. For example, with number_of_values 5 and two inactive rows
                    // among the first five, three values are returned.
                    int row_state = dataCursor.getInt(4);
                    if (row_state == 1) {
                        String id = dataCursor.getString(0);
                        Calendar date = DataUtils.stringToCalendar(dataCursor.getString(1), SQL_DATE_FORMAT);
                        double value = dataCursor.getDouble(2);
                        String tag = dataCursor.getString(3);
                        ValueDataHolder vdh = new ValueDataHolder(id, tag, date, value * convert_factor_map.get(tag), to_unit_map.get(tag));
                        result.add(vdh);
                    }

                } while (dataCursor.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select measurement data.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, dataCursor);
        }
        return result;
    }

    // Selects the last value of the measurement type, converted to the given unit.
    public static ValueDataHolder selectLastValue(SQLiteDatabase db, MeasurementType measurementType, Units outputUnit) {

        // Wraps the single type and unit in one-element lists to satisfy the equal-length check of
        // selectVarData.
        List<MeasurementType> measurementType_array = new ArrayList<>();
        measurementType_array.add(measurementType);
        List<Units> toUnit_array = new ArrayList<>();
        toUnit_array.add(outputUnit);

        // Passing true selects the RowState-filtered newest-row query, which never touches the
        // null dates.
        List<ValueDataHolder> values = VarData.selectVarData(db, measurementType_array, toUnit_array, null, null, true);
        // Returns null rather than throwing when no active value exists for the type.
        return values.size() >= 1 ? values.get(0) : null;
    }

    /**
     * Resolves the Var primary key for a type's tag name, taking the first row if several match. A
     * missing row or an empty VarID both raise a checked Exception; the insert and update methods
     * catch it and wrap it.
     */
    public static String selectVarID(SQLiteDatabase db, MeasurementType measurementType) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append("SELECT VarID FROM Var WHERE TagName=?");
        Cursor cursor = db.rawQuery(query.toString(), new String[]{measurementType.getTagName()});
        String result = "";
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        // The cursor is closed before the not-found check, so it is released on both paths; an
        // exception from rawQuery itself leaves nothing to close.
        cursor.close();
        if (result.length() == 0) {
            throw new Exception("The id for measurementType tagname " + measurementType.getTagName() + " was not found.");
        }
        return result;
    }

    /**
     * Checks if weight falls into specific gram measurement limit .
     *
     * @param value Value to perform control
     * @return true if given value is ok for given limits
     * @throws IllegalArgumentException if value is not within limits
     */
    public static boolean varLimitsControl(double value) {
        // Negative values and values above MaximumFoodGramValue throw. For example, -0.1 and
        // 5000.1 both fail, while 0.0 and 5000.0 return true. The method never returns false.
        if (value < 0.0) {
            throw new IllegalArgumentException("Weight do not be less than zero");
        } else if (value > MaximumFoodGramValue) {
            throw new IllegalArgumentException("Could not be more then " + MaximumFoodGramValue + " gram, have got " + value);
        }
        return true;
    }


    /**
     * Calculates BMI according to the formula weight_in_kg_value/pow(height_value,2);
     *
     * @param height_value height in meters
     * @param weight_value weight in kg by default
     * @param weight_unit  unit of the weight value
     */
    public static double selectBMI(double height_value, double weight_value, Units weight_unit) {
        // Kilograms are used as they are. Any other unit is divided by its default-to-unit factor
        // to get back to kilograms. For example, with factor f, a weight of 70·f becomes 70 kg,
        // and with height 1.75 m the result is 70 / 3.0625 ≈ 22.86.
        double convert_factor = DataUtils.getDefaultUnit2UnitConversionFactor(weight_unit);
        double weight_kg_value = weight_value;
        if (!weight_unit.equals(Units.Kilogram)) {
            weight_kg_value /= convert_factor;
        }
        // A height of zero gives an infinite result or NaN rather than an exception.
        return weight_kg_value / (height_value * height_value);
    }

    /**
     * If we have BMI and height then weight in kg can be calculated.
     */
    public static double selectWeightFromBMI(double height_value, double bmiValue, Units weight_unit) {

        double convert_factor = DataUtils.getDefaultUnit2UnitConversionFactor(weight_unit);
        // This reverses selectBMI. For example, 22.86 × 1.75 × 1.75 ≈ 70.0 kg, which is then
        // multiplied by the factor when weight_unit is not Kilogram.
        double weight_kg_value = bmiValue * height_value * height_value;
        if (!weight_unit.equals(Units.Kilogram)) {
            weight_kg_value *= convert_factor;
        }
        return weight_kg_value;
    }

    /**
     * Counts the number of measurements for the given measurement types.
     */
    public static int selectNumberOfMeasurements(SQLiteDatabase db, Date startDate, Date endDate, MeasurementType... measurementType_array) {
        // Formats both dates with the same text pattern used for stored DtTm values, so the string
        // overload compares like with like.
        DateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String start_date_txt = SQL_DATE_FORMAT.format(startDate);
        String end_date_txt = SQL_DATE_FORMAT.format(endDate);
        return selectNumberOfMeasurements(db, start_date_txt, end_date_txt, measurementType_array);
    }

    /**
     * Counts the number of measurements for the given measurement types.
     */
    public static int selectNumberOfMeasurements(SQLiteDatabase db, String startDate_str, String endDate_str, MeasurementType... measurementType_array) {
        Cursor c = null;
        int result = 0;
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(0) FROM MeasureEvent ");
        query.append("INNER JOIN VarData ON VarData.MeasureEventID=MeasureEvent.MeasureEventID ");
        query.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        query.append("WHERE MeasureEvent.RowState=1");
        query.append(" AND ");
        query.append("DtTm>=? ");
        query.append("AND DtTm<=? AND (");

        int meas_idx = 0;
        List<String> args = new ArrayList<>();
        // Unlike the selectVarData methods, the date arguments come first here because their
        // placeholders precede the TagName list in the SQL.
        args.add(startDate_str);
        args.add(endDate_str);
        for (MeasurementType mt : measurementType_array) {
            // AllBloodGlucose expands to the four glucose tags and the trailing OR is trimmed as
            // in selectVarData. No unit maps are needed, because only a count is returned.
            if (mt.equals(MeasurementType.AllBloodGlucose)) {
                List<NameDataHolder> blood_glucose_types = selectBloodGlucoseTypes();
                for (NameDataHolder ndh : blood_glucose_types) {
                    query.append("Var.TagName=? OR ");
                    args.add(ndh.tagName);

                }
                if (meas_idx == measurementType_array.length - 1) {
                    query.delete(query.lastIndexOf(" OR "), query.length() - 1);
                }
            } else {
                query.append("Var.TagName=? ");
                if (meas_idx < measurementType_array.length - 1) {
                    query.append(" OR ");
                }

                args.add(mt.getTagName());

            }
            meas_idx++;
        }

        query.append(")");

        try {
            c = db.rawQuery(query.toString(), args.toArray(new String[args.size()]));
            if (c.moveToFirst()) {
                // COUNT always yields one row, so the result is 0 when nothing matches.
                result = c.getInt(0);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Unable to select number of measurements.", ex);
        } finally {
            AbstractDbHelper.closeQuietly(db, c);
        }
        return result;
    }

    /**
     * Selects the latest weight up to the end of the given day; if there is none, the first weight after it;
     * otherwise the patient's initial weight.
     */
    public static double selectWeight(SQLiteDatabase db, Date targetDate, Units target_unit) {

        double result = 0.0;
        // Moves the target to the end of its day, so a weight recorded at any time on that day
        // counts as "up to" it.
        Date searchDate = DataUtils.getEndDayTime(targetDate);
        double convert_factor = DataUtils.getDefaultUnit2UnitConversionFactor(target_unit);
        Cursor c = null;

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("VarData.Val AS Value ");
        query.append("FROM MeasureEvent ");
        query.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
        query.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        query.append("WHERE MeasureEvent.RowState=1 ");
        query.append("AND Var.TagName=? ");

        try {
            DateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuilder query_smaller_d = new StringBuilder();
            query_smaller_d.append(query);
            query_smaller_d.append("AND DtTm<=? ORDER BY DtTm DESC LIMIT 1");

            // First attempt: the newest active Weight reading at or before the end of the target
            // day, scaled into target_unit.
            c = db.rawQuery(query_smaller_d.toString(), new String[]{MeasurementType.Weight.getTagName(), SQL_DATE_FORMAT.format(searchDate)});
            if (c.moveToFirst()) {
                result = c.getDouble(0);
                result *= convert_factor;
            } else {
                // The empty cursor is closed before c is reassigned, because the finally block can
                // close only the last cursor.
                c.close();
                StringBuilder query_bigger_d = new StringBuilder();
                query_bigger_d.append(query);
                // Second attempt: the earliest active reading strictly after the search date, so
                // no reading is matched by both queries.
                query_bigger_d.append("AND DtTm>? ORDER BY DtTm ASC LIMIT 1");

                c = db.rawQuery(query_bigger_d.toString(), new String[]{MeasurementType.Weight.getTagName(), SQL_DATE_FORMAT.format(searchDate)});
                if (c.moveToFirst()) {
                    result = c.getDouble(0);
                    result *= convert_factor;
                } else {

                    // Final fallback: Patient.selectInitialWeight receives target_unit itself, so
                    // no conversion factor is applied here.
                    result = Patient.selectInitialWeight(db, target_unit);

                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select weight value.", e);
        } finally {
            // Only the cursor is closed here; unlike the other reads in this class, db is left
            // open for the caller.
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

}
