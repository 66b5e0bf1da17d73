/*
 * Reads and writes activity records (MyMetsData rows linked to MeasureEvent and the MetsItem
 * intensity tables) and pedometer step records (VarData rows tagged with the PedometerSteps tag)
 * in an SQLite database, and turns them into energy expenditure in kilocalories. An activity row
 * stores a duration in seconds and points to an intensity value. Its energy is that value times
 * the duration in hours times the body weight that VarData.selectWeight returns. Step energy comes
 * from DataUtils.calculateStepsEnergyExpenditure, given the weight, the step count and the stride
 * length setting. Each query method builds SQL with placeholders, walks the cursor, wraps failures
 * in a RuntimeException with a short message, and hands the database and cursor to
 * AbstractDbHelper in a finally block. Timestamps travel as "yyyy-MM-dd HH:mm:ss" text, so date
 * ranges are plain string comparisons.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.data.dataholders.ValueTimeHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds static query helpers plus one instance method, insertMyMetsData, which needs the Context
 * to generate new row ids.
 */
public class MyMetsData
{
    /**
     * Read only by insertMyMetsData, which passes it to AbstractDbHelper.getCombGuid when creating
     * ids for new rows.
     */
    private final Context context;

    public MyMetsData(Context contextArg)
    {
        context = contextArg;
    }

    /**
     * Returns per-day kilocalorie totals between startDate and endDate, combining activity energy
     * and step energy. It merges activity rows and step rows into one time-ordered result and
     * turns each row into an energy value. DataUtils.getDailySums then groups those values by day.
     * The bounds are formatted with the same pattern as DtTm, so the outer WHERE compares text,
     * and a row stamped exactly at endDate is included.
     */
    public static List<ValueDataHolder> selectDailySumEnergyExpenditure(SQLiteDatabase db, Date startDate, Date endDate)
    {
        List<ValueDataHolder> valueList = new ArrayList<ValueDataHolder>();
        // These three hold the figures of the latest row of their own kind; a row of one kind
        // never overwrites the figures of the other kind.
        double metsValue = 0.0D;
        double metsDurationSeconds = 0.0D;
        int steps = 0;
        Cursor reader = null;
        // Every field in this pattern is zero-padded and fixed width, so comparing two such
        // strings character by character gives the same order as comparing the times they stand
        // for.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        try
        {
            StringBuilder sqlQuery = new StringBuilder();
            boolean isMets = false;
            boolean isSteps = false;
            // The outer SELECT wraps a UNION ALL, so one date filter and one ORDER BY apply to
            // both record kinds; UNION ALL keeps duplicate rows instead of merging them.
            sqlQuery.append("SELECT MeasureEventID,DtTm,Value,MetsValue,TagName FROM (");
                // select MetsData
                sqlQuery.append("SELECT ");
                sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
                sqlQuery.append("MeasureEvent.DtTm AS DtTm,");
                sqlQuery.append("MyMetsData.Value AS Value,");
                sqlQuery.append("MetsItemIntensityValue.Val AS MetsValue,");
                // A fixed literal tag marks activity rows so the loop below can tell them apart
                // from step rows, whose TagName comes from Var.
                sqlQuery.append("'metstag' AS TagName ");
                sqlQuery.append("FROM MeasureEvent ");
                sqlQuery.append("INNER JOIN MyMetsData ON MeasureEvent.MeasureEventID=MyMetsData.MeasureEventID ");
                sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MyMetsData.MetsItemIntensityValueID ");
                sqlQuery.append("INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsItemIntensityValue.MetsItemIntensityID ");
                // RowState>0 drops rows whose state is zero or negative from the activity branch;
                // the step branch applies the same filter.
                sqlQuery.append("WHERE MeasureEvent.RowState>0 ");
            sqlQuery.append("UNION ALL ");
                // select steps
                sqlQuery.append("SELECT ");
                sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
                sqlQuery.append("MeasureEvent.DtTm AS DtTm,");
                sqlQuery.append("VarData.Val AS Value,");
                // Step rows have no intensity, so a constant 0 keeps the column count and order
                // equal to the activity branch, as UNION ALL requires.
                sqlQuery.append("0 AS MetsValue,");
                sqlQuery.append("Var.TagName AS TagName ");
                sqlQuery.append("FROM MeasureEvent ");
                sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
                sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
                sqlQuery.append("WHERE MeasureEvent.RowState>0 ");
                // This is the first placeholder in the statement, so its argument must come first
                // in the array passed to rawQuery.
                sqlQuery.append("AND Var.TagName=?");                
            sqlQuery.append(") AS tb ");                
            sqlQuery.append("WHERE DtTm>=? AND DtTm<=? ");
            sqlQuery.append("ORDER BY DtTm");
            // SQLite binds arguments in placeholder order: step tag, then the start bound, then
            // the end bound.
            reader = db.rawQuery(
            		sqlQuery.toString(), 
            		new String[] {
            				MeasurementType.PedometerSteps.getTagName(),
            				dateFormat.format(startDate), 
            				dateFormat.format(endDate)
            		});
            if (reader.moveToFirst())
            {
                do {
                	if (reader.getString(4).equals("metstag"))
                	{
	                    metsDurationSeconds = reader.getDouble(2);
	                    metsValue = reader.getDouble(3);
	                    // A zero or negative intensity adds no entry, because the energy it would
	                    // give is zero or negative.
	                    if (metsValue > 0D)
	                    	isMets = true;
	                    else
	                    	isMets = false;                	
                	}
                	else if (reader.getString(4).equals(MeasurementType.PedometerSteps.getTagName()))
                	{
	                    // Step values are read as doubles and truncated toward zero, so a stored
	                    // value below 1, such as 0.9, adds no entry.
	                    steps = (int)reader.getDouble(2);
	                    if (steps > 0)
	                    	isSteps = true;
	                    else
	                    	isSteps = false;                	
                	}
                    // Each flag is reset right after its entry is added, so a row adds at most one
                    // entry and a flag never carries over to the next row.
                    if (isMets) 
                    {
	                    // Stores intensity times duration over 3600, i.e. intensity-hours, still
	                    // without weight. For example, 1800 s at 8.0 gives 8.0 * 1800 / 3600 =
	                    // 4.0, which the loop below turns into 280 kcal for a weight of 70 kg. The
	                    // "mets" tag tells that loop which formula to apply.
	                    valueList.add(
								new ValueDataHolder(
										reader.getString(0),
										"mets",
										DataUtils.stringToCalendar(reader.getString(1), dateFormat),
										(metsValue * metsDurationSeconds) / 3600,
										Units.KiloCalorie
								));
                    	isMets = false;
                    }
                    if (isSteps)
                    {
	                    // Holds the raw step count for now under the "steps" tag; the unit is
	                    // already KiloCalorie because the loop below replaces the count with its
	                    // energy.
	                    valueList.add(
								new ValueDataHolder(
										reader.getString(0),
										"steps",
										DataUtils.stringToCalendar(reader.getString(1), dateFormat),
										steps,
										Units.KiloCalorie
								));
                    	isSteps = false;
                    }
                } while(reader.moveToNext());
            }        
            // Operate on the data
            reader.close();
            // Stride length is read once for the whole range, while weight is looked up separately
            // for each entry.
            double strideLength = 
            		Setting.selectSetting(
                			db, 
                			SettingType.Stridelength); 
            double weightKg = Patient.selectInitialWeight(db, Units.Kilogram);
            for (ValueDataHolder value : valueList)
            {
            	// Weight is looked up at the end of the entry's day, so all entries from the same
            	// day use the same weight, including entries logged early that day.
            	weightKg = 
                		VarData.selectWeight(
                    			db, 
                    			DataUtils.getEndDayTime(value.getDate()), 
                    			Units.Kilogram);
            	// Mets depends on patient weight
            	if (value.tagName.equals("mets"))
            	{
                    // Completes the activity formula: intensity-hours times kilograms gives
                    // kilocalories.
                    value.value *= weightKg;
                    // The tag is cleared once the value is in kilocalories, so both kinds of entry
                    // reach DataUtils.getDailySums in the same form.
                    value.tagName = "";
            	}
            	// Calculate steps depending on stride length and weight
            	else if (value.tagName.equals("steps"))
            	{
            		// Replaces the step count with its energy; casting the count back to int loses
            		// nothing because it was stored from an int.
            		value.value = 
		            		DataUtils.calculateStepsEnergyExpenditure(
		            				weightKg, 
		            				(int)value.value, 
		            				strideLength);
                    value.tagName = "";
            	}
            }
        }
        catch(RuntimeException e)
        {
            // Only RuntimeExceptions are caught here; they are rethrown with a message and the
            // original kept as the cause.
            throw new RuntimeException("Unable to select daily energy expenditure.", e);
        }
        finally
        {
            // Runs on both success and failure, before the daily sums are computed.
            AbstractDbHelper.closeQuietly(db, reader);
        }
        // Summing happens after the finally block and outside the catch, so a failure in
        // getDailySums is not wrapped with the message above.
        return DataUtils.getDailySums(valueList, startDate, endDate, Units.KiloCalorie);    
    }

    /**
     * Returns the step record for the calendar day of date, from 00:00:00 to 23:59:59 local time,
     * together with its energy expenditure. Only the first matching row is read, so the result is
     * that one record's count, not a sum over several records. When no row matches, the count is
     * 0, the event id is empty and the time is a copy of date.
     */
    public static DailyStepsEnergyDataHolder selectDailySumSteps(SQLiteDatabase db, Date date)
    {
        int nrOfSteps = 0;
        String measureEventId = "";
        // Cloned so the returned holder does not share the caller's Date object.
        Date time = (Date)date.clone();
        // start date
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(date);       
        // Milliseconds are left as they were in date, but the string format drops them, so the
        // lower bound is the whole second 00:00:00.
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        // end date
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(date);       
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        // Setup query
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("MeasureEvent.MeasureEventID,");
        sqlQuery.append("MeasureEvent.DtTm,");
        sqlQuery.append("VarData.Val AS Value ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
        sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        // Only RowState=1 counts here, which is narrower than the RowState>0 filter used by the
        // daily energy query.
        sqlQuery.append("WHERE MeasureEvent.RowState=1 ");
        sqlQuery.append("AND Var.TagName=? ");
        // LIMIT 1 without ORDER BY: when several rows match, SQLite chooses which one comes back.
        sqlQuery.append("AND MeasureEvent.DtTm>=? AND MeasureEvent.DtTm<=? LIMIT 1");
        Cursor reader = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        double stepsEnergyExpenditure;
        try
        {
            reader = db.rawQuery(
            		sqlQuery.toString(), 
            		new String[] {
            				MeasurementType.PedometerSteps.getTagName(), 
            				dateFormat.format(calStart.getTime()),
            				dateFormat.format(calEnd.getTime()), 
            		});
            // Shold allways only return one row
            if (reader.moveToFirst())
            {
            	measureEventId = reader.getString(0);
            	// Column 2 is the step value, truncated toward zero to an int.
            	nrOfSteps = (int)reader.getDouble(2);
                // The returned time is taken from the row's DtTm, parsed in the default time zone,
                // replacing the copy of date.
                time = DataUtils.stringToCalendar(reader.getString(1), dateFormat).getTime();
            }
            // Energy is computed even when no row matched; it is then the result for zero steps,
            // using the weight at date.
            stepsEnergyExpenditure = getStepsEnergyExpenditure(db, nrOfSteps, date);
        }
        catch(Exception e)
        {
            // Catches any Exception, not only RuntimeException as selectDailySumEnergyExpenditure
            // does.
            throw new RuntimeException("Unable to select daily steps.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }        
        return new DailyStepsEnergyDataHolder(nrOfSteps, stepsEnergyExpenditure, measureEventId, time);
    }
    
    /**
     * Sums every step record from the start of startDate's day to the end of endDate's day, and
     * sums their energy. Each record's energy uses the weight at the end of its own day and one
     * shared stride length. The returned holder has an empty event id and endDate as its time.
     */
    public static DailyStepsEnergyDataHolder selectDailySumSteps(SQLiteDatabase db, Date startDate, Date endDate)
    {
        int nrOfSteps = 0;
        double stepsEnergyExpenditure = 0.0D;
        // start date
        Calendar calStart = Calendar.getInstance();
        // end date
        Calendar calEnd = Calendar.getInstance();
        // Setup query
        StringBuilder sqlQuery = new StringBuilder();
        // Get stride length
        double strideLength = 
        		Setting.selectSetting(
            			db, 
            			SettingType.Stridelength);
        // Rows are buffered first and the weights looked up afterwards, so the weight queries run
        // only after the step cursor has been fully read.
        List<ValueTimeHolder> steps =
        		new ArrayList<ValueTimeHolder>(); 
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        // Start date
        calStart.setTime(startDate);       
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        // End date
        calEnd.setTime(endDate);       
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        // Query
        sqlQuery.append("SELECT ");
        sqlQuery.append("VarData.Val AS Value,");
        sqlQuery.append("MeasureEvent.DtTm AS Time ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
        sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 ");
        sqlQuery.append("AND Var.TagName=? ");
        sqlQuery.append("AND MeasureEvent.DtTm>=? AND MeasureEvent.DtTm<=?");
        Cursor reader = null;
        try
        {
            reader = db.rawQuery(
            		sqlQuery.toString(), 
            		new String[] {
            				MeasurementType.PedometerSteps.getTagName(), 
            				dateFormat.format(calStart.getTime()),
            				dateFormat.format(calEnd.getTime()), 
            		});
            if (reader.moveToFirst())
            {            	            	
            	do
	            {
            		steps.add(
            				new ValueTimeHolder(
    	            				DataUtils.stringToCalendar(reader.getString(1), dateFormat),
    	            				reader.getDouble(0)));
	            } while (reader.moveToNext());
            }
            // For example, records of 4000 and 6000 steps give nrOfSteps 10000, while the energy
            // is the sum of two separate calculations. That sum can differ from one calculation on
            // 10000 steps when the weight differs between the two days.
            for (ValueTimeHolder value : steps)
            {
            	// Sum up all steps
            	nrOfSteps += (int)value.value;
            	// Sum up all steps energy expenditure
            	stepsEnergyExpenditure += 
            			DataUtils.calculateStepsEnergyExpenditure(
            					VarData.selectWeight(
    	            					db, 
    	            					DataUtils.getEndDayTime(value.getDate()),
    	            					Units.Kilogram), 
                            (int)value.value,
                            strideLength);
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException("Unable to select daily steps.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }        
        return new DailyStepsEnergyDataHolder(nrOfSteps, stepsEnergyExpenditure, "", endDate);
    }    

    /**
     * Returns up to ten activity items, most often logged first, counting MyMetsData rows across
     * all dates and row states. Items that were never logged are left out because of the inner
     * joins. Items with equal counts come back in an order SQLite chooses.
     */
    public static List<MetsItemDataDataHolder> selectFrequentlyUsedMetsItems(SQLiteDatabase db)
    {
        List<MetsItemDataDataHolder> metsItemList = new ArrayList<MetsItemDataDataHolder>();
        // Build query
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MetsItem.MetsItemID AS id,MetsItem.TagName AS tagname,MetsItem.Name AS name,COUNT(MyMetsData.MyMetsDataID) as countItems FROM MyMetsData "); 
        sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MyMetsData.MetsItemIntensityValueID "); 
        sqlQuery.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID "); 
        sqlQuery.append("GROUP BY id,tagname,name ORDER BY countItems DESC LIMIT 10"); 
        Cursor reader = null;
        try
        {
            reader = db.rawQuery(sqlQuery.toString(), null);
            if(reader.moveToFirst())
            {
                do
                    metsItemList.add(
                    		new MetsItemDataDataHolder(
                    				reader.getString(0), // id 
                    				reader.getString(2), // name
                    				reader.getString(1))); // tagname
                while(reader.moveToNext());
            }
        } catch(Exception e)
        {
            throw new RuntimeException("Unable to select frequently used mets items.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }        
        return metsItemList;
    }    

    /**
     * Returns every activity record in the range [startDate, endDate] whose RowState is positive,
     * ordered by time, with the duration in whole minutes and the energy in kilocalories. Rows
     * with RowState zero or below are fetched but dropped in the loop, not in SQL.
     */
    public static List<MetsItemDataDataHolder> selectMyMetsData(SQLiteDatabase db, Date startDate, Date endDate)
    {
        List<MetsItemDataDataHolder> valueList = new ArrayList<MetsItemDataDataHolder>();
        Cursor reader = null;
        // A new SimpleDateFormat already uses the default time zone, so formatting the bounds
        // before the setTimeZone call below gives the same strings.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT ");
            sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
            sqlQuery.append("MeasureEvent.DtTm AS DtTm,");
            sqlQuery.append("MyMetsData.Value AS Value,");
            sqlQuery.append("MetsItemIntensityValue.Val AS MetsValue,");
            sqlQuery.append("MetsItemIntensity.MetsItemIntensityID AS MetsItemIntensityID,");
            sqlQuery.append("MetsItemIntensity.Name AS MetsItemIntensityName,");
            sqlQuery.append("MetsItem.MetsItemID AS MetsItemID,");
            sqlQuery.append("MetsItem.Name AS MetsItemName,");
            sqlQuery.append("MeasureEvent.RowState AS RowState, ");
            sqlQuery.append("MetsItem.TagName AS MetsItemTagName ");
            sqlQuery.append("FROM MeasureEvent ");
            sqlQuery.append("INNER JOIN MyMetsData ON MeasureEvent.MeasureEventID=MyMetsData.MeasureEventID ");
            sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MyMetsData.MetsItemIntensityValueID ");
            sqlQuery.append("INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsItemIntensityValue.MetsItemIntensityID ");
            sqlQuery.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID ");
            sqlQuery.append("WHERE DtTm>=? AND DtTm<=? ");
            sqlQuery.append("ORDER BY DtTm");
            reader = db.rawQuery(
            		sqlQuery.toString(), 
            		new String[] {
            				dateFormat.format(startDate), 
            				dateFormat.format(endDate) 
            		});
            if (reader.moveToFirst())
            {
                dateFormat.setTimeZone(TimeZone.getDefault());
                do
                {
                	// Column 8 is RowState.
                	if (reader.getInt(8) > 0)
                	{
                		// Get data
	                    String measureEventID = reader.getString(0);
	                    String dtTmString = reader.getString(1);
	                    // Value holds seconds and is divided into minutes as a double, e.g. 2700 s
	                    // gives 45.0.
	                    double metsDurationMinutes = reader.getDouble(2) / 60;
	                    double metsValue = reader.getDouble(3);
	                    String metsIntensityID = reader.getString(4);
	                    String metsIntensityName = reader.getString(5);
	                    String metsItemID = reader.getString(6);
	                    String metsItemName = reader.getString(7);
	                    // Duration is truncated to whole minutes, but the energy uses the exact
	                    // minutes. For example, 2730 s is 45.5 min, shown as 45, and an intensity
	                    // of 8.0 gives 8.0 * 45.5 / 60 ≈ 6.07 before the weight is applied.
	                    MetsItemDataDataHolder metItem = 
		                    	new MetsItemDataDataHolder(
		                    			metsItemID,
		                    			metsItemName,
		                    			measureEventID,
		                                DataUtils.stringToDate(dtTmString, dateFormat),
		                                (int)metsDurationMinutes,
		                                (metsValue * metsDurationMinutes / 60),
		                                metsIntensityName,
		                                metsIntensityID);
	                	// Set after construction because the constructor used here takes no tag
	                	// name.
	                	metItem.tagName = reader.getString(9);
	                    valueList.add(metItem);                	
                	}
                }
                while(reader.moveToNext());
            }        
            // Operate on the data
            reader.close();
            Patient.selectInitialWeight(db, Units.Kilogram);
            for (MetsItemDataDataHolder item : valueList)
            {
            	// Same end-of-day weight rule as selectDailySumEnergyExpenditure; multiplying by
            	// it turns intensity-hours into kilocalories.
            	double weightKg = 
            		VarData.selectWeight(
                			db, 
                			DataUtils.getEndDayTime(item.getDate()), 
                			Units.Kilogram); 
            	item.energyExpenditure *= weightKg;
            }
            // Returning inside try still runs the finally block before the list reaches the
            // caller.
            return valueList;
        }
        catch(RuntimeException e)
        {
            throw new RuntimeException("Unable to select mets data.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        
    }

    /**
     * Loads one activity record by MeasureEvent id, with its energy in kilocalories, or returns
     * null when no MyMetsData row joins to that event. It first reads the event time to pick the
     * weight, then runs the detail query.
     */
    public static MetsItemDataDataHolder selectMyMetsData(SQLiteDatabase db, String measureEventId)
    {
        MetsItemDataDataHolder metsData = null;
        Cursor reader = null;
        try
        {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT DtTm FROM MeasureEvent WHERE MeasureEventID=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[] { measureEventId });
            // Defaults to the current time, so an unknown id still gets a weight lookup before the
            // null result.
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getDefault());
            if (reader.moveToFirst()) {
            	date = DataUtils.stringToDate(reader.getString(0), dateFormat);
            }
            reader.close();
    		// Unlike the range query, the weight here is taken at the event time itself, not at
    		// the end of its day.
    		double weightKg = 
            		VarData.selectWeight(
                			db, 
                			date, 
                			Units.Kilogram); 
            StringBuilder sqlQuery1 = new StringBuilder();
            sqlQuery1.append("SELECT ");
            sqlQuery1.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
            sqlQuery1.append("MeasureEvent.DtTm AS DtTm,");
            sqlQuery1.append("MyMetsData.Value AS Value,");
            sqlQuery1.append("MetsItemIntensityValue.Val AS MetsValue,");
            sqlQuery1.append("MetsItemIntensity.MetsItemIntensityID AS MetsItemIntensityID,");
            sqlQuery1.append("MetsItemIntensity.Name AS MetsItemIntensityName,");
            sqlQuery1.append("MetsItem.MetsItemID AS MetsItemID,");
            sqlQuery1.append("MetsItem.Name AS MetsItemName, ");
            sqlQuery1.append("MetsItem.TagName AS MetsItemTagName ");
            sqlQuery1.append("FROM MeasureEvent ");
            sqlQuery1.append("INNER JOIN MyMetsData ON MeasureEvent.MeasureEventID=MyMetsData.MeasureEventID ");
            sqlQuery1.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MyMetsData.MetsItemIntensityValueID ");
            sqlQuery1.append("INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsItemIntensityValue.MetsItemIntensityID ");
            sqlQuery1.append("INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsItemIntensityValue.MetsItemID ");
            sqlQuery1.append("WHERE MeasureEvent.MeasureEventID=?");
            // The second cursor reuses the variable; the first one was closed above, so only this
            // one is left for the finally block.
            reader = db.rawQuery(
            		sqlQuery1.toString(), 
            		new String[] {
            				measureEventId, 
            		});
            if (reader.moveToFirst())
            {
            	// Energy is computed in one step as intensity * kg * seconds / 3600, e.g. 8.0 * 70
            	// * 1800 / 3600 = 280 kcal. Minutes are truncated as in the range query.
            	metsData = new MetsItemDataDataHolder(
            			reader.getString(6),
            			reader.getString(7),
                		reader.getString(0),
                        DataUtils.stringToDate(reader.getString(1), dateFormat),
                        (int)(reader.getDouble(2) / 60),
                        (reader.getDouble(3) * weightKg * reader.getDouble(2) / 3600),
                        reader.getString(5),
                        reader.getString(4));
            	metsData.tagName = 
                        reader.getString(8);
            }
        }
        catch(RuntimeException e)
        {
            throw new RuntimeException("Unable to select mets data.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return metsData;
        
    }
    
    /**
     * Lists the intensity levels offered for one activity item, lowest intensity value first, each
     * with its id, name, tag and value. An unknown item id gives an empty list.
     */
    public static List<IntensityItemDataHolder> selectMetsItemIntensity(SQLiteDatabase db, String metsItemID)
    {
        List<IntensityItemDataHolder> valueList = new ArrayList<IntensityItemDataHolder>();
        // Build query
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT "); 
        sqlQuery.append("MetsItemIntensity.MetsItemIntensityID,"); 
        sqlQuery.append("MetsItemIntensity.Name,");
        sqlQuery.append("MetsItemIntensity.TagName,");
        sqlQuery.append("MetsItemIntensityValue.Val "); 
        sqlQuery.append("FROM MetsItemIntensity "); 
        sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityID=MetsItemIntensity.MetsItemIntensityID "); 
        sqlQuery.append("WHERE MetsItemIntensityValue.MetsItemID=? "); 
        sqlQuery.append("ORDER BY MetsItemIntensityValue.Val"); 
        Cursor reader = null;
        try
        {
            reader = db.rawQuery(sqlQuery.toString(), new String[] { metsItemID });
            if(reader.moveToFirst())
            {
                do
                    valueList.add(
                    		new IntensityItemDataHolder(
		                    		reader.getString(0), 
		                    		reader.getString(1),
		                    		reader.getString(2), 
		                    		reader.getDouble(3)));
                while(reader.moveToNext());
            }
        } catch(Exception e)
        {
            throw new RuntimeException("Unable to select mets item intensity.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }        
        return valueList;
    }    
    
    /**
     * Returns the MetsItemID whose TagName equals the argument, or an empty string when none
     * matches; when several rows match, the first one returned is used.
     */
    public static String selectMetItemId(SQLiteDatabase db, String metsTagName)
    {
    	String metsItemId = "";
        // Build query
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MetsItemID FROM MetsItem WHERE TagName=?"); 
        Cursor reader = null;
        try
        {
            reader = db.rawQuery(sqlQuery.toString(), new String[] { metsTagName });
            if(reader.moveToFirst())
            {
                metsItemId = reader.getString(0);
            }
        } catch(Exception e)
        {
            throw new RuntimeException("Unable to select mets id.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return metsItemId;
    }

    /**
     * Inserts a MeasureEvent and its MyMetsData row inside one transaction and returns the new
     * event id. When no intensity value row exists for the given item and intensity pair, nothing
     * is inserted and an empty string is returned. That early return happens before
     * setTransactionSuccessful is called.
     */
    public String insertMyMetsData(SQLiteDatabase db, Date date, int durationMinutes, String metsItemId, String metsItemIntensityId, String patientId)
    {
    	String measureEventId = "";
        Cursor reader = null;
        try
        {
            db.beginTransaction();
            // Find MetItemIntensityValueID
            StringBuilder sqlQuery = new StringBuilder();
            // Turns the pair of item id and intensity id into the single intensity value row that
            // MyMetsData references.
            sqlQuery.append("SELECT MetsItemIntensityValueID FROM MetsItemIntensityValue WHERE MetsItemID=? AND MetsItemIntensityID=?");
            reader = db.rawQuery(
            		sqlQuery.toString(), 
                    new String[] { 
                            metsItemId,
                            metsItemIntensityId});
            String metsItemIntensityValueId = "";
            if(reader.moveToFirst())
            {
            	metsItemIntensityValueId = reader.getString(0);                
            }
            reader.close();
            if(metsItemIntensityValueId.length() == 0)
                return measureEventId;
            
            // Insert new item in my mets data and connected measure event
            measureEventId = AbstractDbHelper.getCombGuid(context);
            ContentValues values = new ContentValues();
            values.put("MeasureEventID", measureEventId);
            values.put("PatientID", patientId);
            // DtTm is written in the same text pattern the queries compare against; a new
            // SimpleDateFormat uses the default time zone.
            values.put("DtTm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
            // insertOrThrow throws on failure, and the catch below wraps that; the child row is
            // inserted only for a positive row id.
            int rowid = (int)db.insertOrThrow("MeasureEvent", null, values);
            if(rowid > 0)
            {
                String guid = AbstractDbHelper.getCombGuid(context);
                ContentValues values1 = new ContentValues();
                values1.put("MyMetsDataID", guid);
                values1.put("MeasureEventID", measureEventId);
                values1.put("MetsItemIntensityValueID", metsItemIntensityValueId);
                // Duration is stored in seconds, e.g. 45 minutes becomes 2700; the multiplication
                // is done in int before boxing.
                values1.put("Value", Integer.valueOf(durationMinutes * 60));
                db.insertOrThrow("MyMetsData", null, values1);
            }
            // Marks the transaction for commit; any exception thrown before this point leaves it
            // unmarked.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            throw new RuntimeException("Unable to insert mets data.", e);
        }
        finally{
            AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
        }
        return measureEventId;
    }

    /**
     * Changes the intensity and duration of an existing activity record while keeping its activity
     * item. The item comes from the record's current intensity value row, and the new intensity id
     * is paired with it to find the replacement row. Returns the number of MyMetsData rows
     * updated, or 0 when none were.
     */
    public static int updateMyMetsData(
    		SQLiteDatabase db, 
    		String measureEventId, 
    		int durationMinutes, 
    		String metsItemIntensityId)
    {
        int affectedMetsItemIntensityValueRows = 0;
        int affectedMyMetsDataRows = 0;
        Cursor reader = null;
        try
        {
            db.beginTransaction();
            // Find MetItem
            String metsItemId = "";
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT ");
            sqlQuery.append("MetsItemIntensityValue.MetsItemID ");
            sqlQuery.append("FROM MyMetsData ");
            sqlQuery.append("INNER JOIN MetsItemIntensityValue ON MetsItemIntensityValue.MetsItemIntensityValueID=MyMetsData.MetsItemIntensityValueID ");
            sqlQuery.append("WHERE MyMetsData.MeasureEventID=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[] { measureEventId });
            if(reader.moveToFirst())
            {
                metsItemId = reader.getString(0);                
            }
            reader.close();
            // Find MetItemIntensityValueID
            String metsItemIntensityValueID = "";
            StringBuilder sqlQuery1 = new StringBuilder();
            sqlQuery1.append("SELECT ");
            sqlQuery1.append("MetsItemIntensityValueID ");
            sqlQuery1.append("FROM MetsItemIntensityValue ");
            sqlQuery1.append("WHERE MetsItemIntensityID=? AND MetsItemID=?");
            reader = db.rawQuery(sqlQuery1.toString(), new String[] { metsItemIntensityId, metsItemId });
            if(reader.moveToFirst())
            {
            	metsItemIntensityValueID = reader.getString(0);                
            }
            reader.close();
            // Valid result
            if(metsItemIntensityValueID.length() == 0 || metsItemId.length() == 0)
                throw new Exception("Failed to fetch the mets item information.");

            // Reached only when both ids were found; a missing record, or an intensity not offered
            // for that item, throws before this point and no update is made.
            ContentValues values = new ContentValues();
            values.put("MetsItemIntensityValueID", metsItemIntensityValueID);
            values.put("Value", Integer.valueOf(durationMinutes * 60));
            // Updates every MyMetsData row for that event; only Value and the intensity link
            // change.
            affectedMyMetsDataRows = db.update("MyMetsData", values, "MeasureEventID=?",
                            new String[] {
                    String.valueOf(measureEventId)
            });
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            throw new RuntimeException("Unable to update mets data.", e);
        }
        finally{
            AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
        }
        return affectedMyMetsDataRows <= 0 ? affectedMetsItemIntensityValueRows : affectedMyMetsDataRows;
    }    
    
    /**
     * Returns the intensity value id of each activity record with RowState=1 between the two
     * dates, bounds included. There is one entry per record, so repeated ids are kept.
     */
    public static List<String> selectRegisteredExerciseItems(SQLiteDatabase db, Date startDate, Date endDate)
    {
        List<String> itemList = new ArrayList<String>();
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MyMetsData.MetsItemIntensityValueID");
        sqlQuery.append(" FROM MeasureEvent");
        sqlQuery.append(" INNER JOIN MyMetsData ON MyMetsData.MeasureEventID=MeasureEvent.MeasureEventID");
        sqlQuery.append(" WHERE DtTm>=? AND DtTm<=? AND RowState=1");
        Cursor reader = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            reader = db.rawQuery(sqlQuery.toString(), new String[] {
                            dateFormat.format(startDate), dateFormat.format(endDate)
                    });
            if(reader.moveToFirst())
            {
                do
                    itemList.add(reader.getString(0));
                while(reader.moveToNext());
            }
        }
        catch(Exception e)
            {
                throw new RuntimeException("Unable to select registred exercise items.", e);
            }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return itemList;
    }

    /**
     * Same query as the Date overload, but the bounds arrive already formatted; they must follow
     * the "yyyy-MM-dd HH:mm:ss" pattern for the text comparison to match time order.
     */
    public static List<String> selectRegisteredExerciseItems(SQLiteDatabase db, String startDateString, String endDateString)
    {
        List<String> itemList = new ArrayList<String>();
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MyMetsData.MetsItemIntensityValueID");
        sqlQuery.append(" FROM MeasureEvent");
        sqlQuery.append(" INNER JOIN MyMetsData ON MyMetsData.MeasureEventID=MeasureEvent.MeasureEventID");
        sqlQuery.append(" WHERE DtTm>=? AND DtTm<=? AND RowState=1");
        Cursor reader = null;
        try
        {
            reader = db.rawQuery(sqlQuery.toString(), new String[] { startDateString, endDateString });
            if(reader.moveToFirst())
            {
                do
                    itemList.add(reader.getString(0));
                while(reader.moveToNext());
            }
        }
        catch(Exception e)
            {
                throw new RuntimeException("Unable to select registred exercise items.", e);
            }
        finally
        {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return itemList;
    }    
    
	/**
	 * Uses the current time for the weight lookup.
	 */
	public static double getStepsEnergyExpenditure(SQLiteDatabase db, int nrOfSteps)
	{
		return getStepsEnergyExpenditure(db, nrOfSteps, null);
	}
	
	/**
	 * Combines the weight at date, or at the current time when date is null, with the stored
	 * stride length. Both values are read from the database on every call.
	 */
	public static double getStepsEnergyExpenditure(SQLiteDatabase db, int nrOfSteps, Date date)
	{
        double weightKg = 
        		VarData.selectWeight(
            			db, 
            			((date == null) ? new Date() : date), 
            			Units.Kilogram);
        double strideLength = 
        		Setting.selectSetting(
            			db, 
            			SettingType.Stridelength);
		return 
        		DataUtils.calculateStepsEnergyExpenditure(
                        weightKg, 
                        nrOfSteps,
                        strideLength);
	}
}
