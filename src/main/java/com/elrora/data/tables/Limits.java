/*
 * Turns one new measurement into an optional title and message pair for the user, and reads stored
 * lower and upper limit values for a given limit state. Blood glucose feedback comes from
 * LowerLimit and UpperLimit rows, which are joined to LimitState and Var by tag name. Each
 * matching state is passed to generateFeedbackMessage until one yields text. Weight feedback
 * instead compares the reading with the enabled weight goal from OutputVarGoal. Limits are stored
 * in a default unit: the feedback queries divide the measurement by the unit's conversion factor,
 * while selectLimits multiplies stored values by it. The mild hypoglycemia path can also insert a
 * reminder row as a side effect.
 */
package com.elrora.data.tables;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.R;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class retrieves, computes and returns upper and lower limits.
 * 
 */
public class Limits {

	/**
	 * Record selected by an SQL query that would return NULL aggregated values
	 * would otherwise be null. Therefore in such a case a given value is
	 * assumed to be -1.
	 */
	public static final double NoLimitValue = -1;
	
	/**
	 * Width in minutes around a reading: the look-back window for an earlier reading ends this
	 * many minutes before the new one, and the follow-up reminder is set this many minutes after
	 * it.
	 */
	private static final int SECOND_BG_READING_MINUTE_RANGE = 15;
	
	/**
	 * Allowed fraction of deviation from a fixed weight goal; with a goal of 80, a reading of 82
	 * gives 2/80 = 0.025, which is not greater than this, so no message, while 82.1 produces one.
	 */
	public static final double MaximumWeightGoalDeviation = 0.025;
	
	/**
	 * Supplies Resources for message strings and is passed on to Reminder.insertReminder.
	 */
	private final Context context;
	
	public Limits(Context context) {
		super();
		
		this.context = context;
	}
	
	/**
	 * @param db
	 * @param measurementType
	 * @param measurement
	 * @param unit
	 * @param date
	 * @return Returns title and feedback message. 
	 * 			Null if no feedback about limit can be given.
	 */
	public Pair<String, String> getMeasurementTypeActiveFeedback(
			SQLiteDatabase db, MeasurementType measurementType, double measurement,
			Units unit, Date date) {
		
		// Any failure, including RuntimeExceptions from the limit queries below, is rewrapped so
		// that callers see a single unchecked exception type with this message.
		try {

			Pair<String, String> completeMessage = null;
			
			// Only the four blood glucose types, AllBloodGlucose and Weight can yield feedback;
			// every other type returns null.
			switch (measurementType) {
			case FastingBG:
			case NonspecifiedBG:
			case PreprandialBG:
			case PostprandialBG:
			case AllBloodGlucose:
				completeMessage = 
						getBloodGlucoseActiveFeedback(
								db, measurementType, measurement, unit, date,
								context.getResources(), context);
				break;
			case Weight:
				completeMessage = 
						getWeightActiveFeedback(
								db, measurementType, measurement, unit, date, context.getResources());
				break;
			default:
				break;
			}
			
			return completeMessage;
			
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select active feedback.", ex);
		}
	}
	
	private static Pair<String, String> getBloodGlucoseActiveFeedback(
			SQLiteDatabase db, MeasurementType measurementType, double measurement, 
			Units unit, Date date, Resources resources, Context context) {
		
		// Order matters: the general AllBloodGlucose lower and upper limits are checked before the
		// type-specific ones, and the first non-null result wins. A hypoglycemia or hyperglycemia
		// message therefore overrides any type-specific text, and this first call may already
		// insert a reminder.
		Pair<String, String> completeMessage = getLowerLimitFeedbackMesssgae(
				db, MeasurementType.AllBloodGlucose, measurement, unit, date, resources, context);
		
		if (completeMessage == null) {
			completeMessage = getUpperLimitFeedbackMesssgae(
					db, MeasurementType.AllBloodGlucose, measurement, unit, date, resources, context);
			
			if (completeMessage == null) {
				completeMessage = getLowerLimitFeedbackMesssgae(
						db, measurementType, measurement, unit, date, resources, context);
				
				if (completeMessage == null) {
					completeMessage = getUpperLimitFeedbackMesssgae(
							db, measurementType, measurement, unit, date, resources, context);
					
					if (completeMessage == null) {
						// Reached only when no limit row produced text; preprandial and
						// postprandial readings then get a default message, while FastingBG and
						// NonspecifiedBG return null.
						if (measurementType.getTagName().equals(
								MeasurementType.PreprandialBG.getTagName())) {
							completeMessage = 
									new Pair<String, String>(
											resources.getString(R.string.bg_feedback_title), 
											resources.getString(R.string.prebg_patient_feedback_1));
						} else if (measurementType.getTagName().equals(
								MeasurementType.PostprandialBG.getTagName())) {
							completeMessage = 
									new Pair<String, String>(
											resources.getString(R.string.bg_feedback_title), 
											resources.getString(R.string.postbg_patient_feedback_1));
						}
					}
				}
			}
		}
		
		return completeMessage;
	}
	
	private static Pair<String, String> getWeightActiveFeedback(
			SQLiteDatabase db, MeasurementType measurementType, double measurement, 
			Units unit, Date date, Resources resources) {
		
		Pair<String, String> completeMessage = null;
		
		/* This feedback should be given only if the output goals are enabled
		 * and the measurement date is not before the goal start date.
		 */
		OutputVarGoalDataHolder goal = OutputVarGoal.selectOutputGoalLimits(db, MeasurementType.Weight, unit);
		
		// Feedback is given only for an enabled goal whose start date is on or before the
		// measurement date.
		if (goal.isEnabled()) {
			Date goalDate = goal.getStartDate();
			
			if (goalDate.compareTo(date) <= 0){
				
				// A zero weekly rate means a fixed target, so a message is produced only when the
				// reading strays too far from upperLimit, which holds the goal weight here.
				if (DataUtils.doubleEquals(goal.getWeekRate(), 0)){
					
					double deviationRatio = Math.abs(measurement - goal.upperLimit) / goal.upperLimit;
					
					if (deviationRatio > MaximumWeightGoalDeviation) {
						completeMessage = 
								new Pair<String, String>(
										resources.getString(R.string.weight_feedback_title), 
										resources.getString(R.string.weight_too_far_from_goal));
					}
				}
				else {
					// With a non-zero rate, progress is judged against the previous reading taken
					// since the goal started.
					List<MeasurementType> tmpVars = new ArrayList<MeasurementType>(1);
			        List<Units> tmpUnits = new ArrayList<Units>(1);
			        Calendar minDate = Calendar.getInstance();
			        Calendar maxDate = Calendar.getInstance();
			        double prevValue;
			        
			        tmpVars.add(measurementType);
			        tmpUnits.add(unit);

			        minDate.setTime(goalDate);
			        maxDate.setTime(date);
			        // Ends the search window one minute before the new measurement, so the new
			        // measurement's own timestamp falls outside it.
			        maxDate.add(Calendar.MINUTE, -1);
			        
			        List<ValueDataHolder> selectedMeasurements = VarData.selectVarData(
			        		db, tmpVars, tmpUnits, minDate.getTime(), maxDate.getTime(), false);
			        
			        if (selectedMeasurements != null && selectedMeasurements.size() > 0) {
			        	// Takes the last element of the returned list as the previous value.
			        	prevValue = selectedMeasurements.get(selectedMeasurements.size()-1).value;
			        }
			        else {
						// With no readings since the goal start, the goal's initial value serves
						// as the previous value.
						prevValue = goal.getInitialValue();
			        }
			        
			        double difference 	= Math.abs(prevValue - goal.upperLimit);
			        double difference2 	= Math.abs(measurement - goal.upperLimit);
			        
			        /* If the user is getting closer to the goal
			         */
			        if (difference > difference2) {
			        	completeMessage = 
								new Pair<String, String>(
										resources.getString(R.string.weight_feedback_title), 
										resources.getString(R.string.weight_approaching_goal));
			        }
				}
			}
		}
		
		return completeMessage;
	}
	
	/**
	 * @param db
	 * @param measurementType
	 * @param measurement
	 * @param unit
	 * @param date
	 * @param resources
	 * @return Returns feedback message. 
	 * 			Null if no feedback about lower limit can be given.
	 */
	private static Pair<String, String> getLowerLimitFeedbackMesssgae(
			SQLiteDatabase db, MeasurementType measurementType, double measurement, 
			Units unit, Date date, Resources resources, Context context) {

		// Selects every limit state whose lower threshold for this variable lies above the
		// measurement. Rows come in query order with no ORDER BY, and the first state that
		// generateFeedbackMessage accepts ends the loop.
		Pair<String, String> msg = null;		
		StringBuilder sqlQuery = new StringBuilder();
		Cursor reader = null;

		sqlQuery.append("SELECT LimitState.TagName FROM LowerLimit ");
		sqlQuery.append("INNER JOIN LimitState ON LimitState.LimitStateID=LowerLimit.LimitStateID ");
		sqlQuery.append("INNER JOIN Var ON Var.VarID=LowerLimit.VarID ");
		// Strict comparison: a measurement exactly equal to a threshold does not match that state.
		sqlQuery.append("WHERE Var.TagName=? AND LowerLimit.Val>?");

		try {

			reader = db.rawQuery(
					sqlQuery.toString(), 
					new String[] {
							measurementType.getTagName(),
							Double.toString(
									measurement / DataUtils.getDefaultUnit2UnitConversionFactor(unit))
					});

			if (reader.moveToFirst()) {
				do {
					Pair<String, String> tmp = generateFeedbackMessage(
							db, measurementType, reader.getString(0), true, date, resources, context);

					if (tmp != null) {
						// A returned null means no text exists for this state, so the loop moves
						// on to the next row.
						msg = new Pair<String, String>(tmp.first, tmp.second);
						break;
					}

				} while (reader.moveToNext());
			}

		} catch (Exception ex) {
			throw new RuntimeException("Unable to get lower limit feedback.", ex);
		} finally {
			// Runs on both success and failure, after any rethrow has been prepared.
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return msg;
	}

	/**
	 * @param db
	 * @param measurementType
	 * @param measurement
	 * @param unit
	 * @param date
	 * @param resources
	 * @return Returns feedback message. 
	 * 			Null if no feedback about upper limit can be given.
	 */
	private static Pair<String, String> getUpperLimitFeedbackMesssgae(
			SQLiteDatabase db, MeasurementType measurementType, double measurement, 
			Units unit, Date date, Resources resources, Context context) {

		// Mirror of the lower-limit lookup: it matches states whose upper threshold lies below the
		// measurement and passes false as isLowerLimit.
		Pair<String, String> msg = null;		
		StringBuilder sqlQuery = new StringBuilder();
		Cursor reader = null;

		sqlQuery.append("SELECT LimitState.TagName FROM UpperLimit ");
		sqlQuery.append("INNER JOIN LimitState ON LimitState.LimitStateID=UpperLimit.LimitStateID ");
		sqlQuery.append("INNER JOIN Var ON Var.VarID=UpperLimit.VarID ");
		// Strict comparison, so a reading equal to the upper threshold is not flagged.
		sqlQuery.append("WHERE Var.TagName=? AND UpperLimit.Val<?");

		try {

			reader = db.rawQuery(
					sqlQuery.toString(), 
					new String[] {
							measurementType.getTagName(),
							Double.toString(
									measurement / DataUtils.getDefaultUnit2UnitConversionFactor(unit))
					});

			if (reader.moveToFirst()) {

				do {
					Pair<String, String> tmp = generateFeedbackMessage(
							db, measurementType, reader.getString(0), false, date, resources, context);

					if (tmp != null) {
						msg = new Pair<String, String>(tmp.first, tmp.second);
						break;
					}

				} while (reader.moveToNext());
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unable to get upper limit feedback.", ex);
		}finally{
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return msg;
	}

	/**
	 * @param db
	 * @param measurementType
	 * @param limitState
	 * @param date
	 * @param resources
	 * @return Returns title and message. 
	 * 			Null if no feedback about the limit can be given.
	 * @throws Exception 
	 */
	private static Pair<String, String> generateFeedbackMessage(
			SQLiteDatabase db, MeasurementType measurementType, String limitState, 
			boolean isLowerLimit, Date date, Resources resources, Context context) 
					throws Exception {
		
		// Maps the measurement type, limit state tag and limit side to a message. Only five
		// combinations produce text: preprandial Normal on either side, postprandial Normal upper,
		// AllBloodGlucose Mild lower and AllBloodGlucose Critical upper. Any other combination
		// returns null, so the caller tries the next state row.
		Pair<String, String> completeMessage = null;
		
		switch (measurementType) {
		case FastingBG:
			break;
		case NonspecifiedBG:
			break;
		case PreprandialBG:
			if (isLowerLimit && limitState.equals(
					LimitState.Normal.getTagName())) {
				
				completeMessage = 
						new Pair<String, String>(
								resources.getString(R.string.bg_feedback_title), 
								resources.getString(R.string.prebg_patient_feedback_2));
			} else if (!isLowerLimit && limitState.equals(
					LimitState.Normal.getTagName())) {
				
				completeMessage = 
						new Pair<String, String>(
								resources.getString(R.string.bg_feedback_title), 
								resources.getString(R.string.prebg_patient_feedback_3));
			}			
			break;
		case PostprandialBG:
			if (!isLowerLimit && limitState.equals(
					LimitState.Normal.getTagName())) {
				
				completeMessage = 
						new Pair<String, String>(
								resources.getString(R.string.bg_feedback_title), 
								resources.getString(R.string.postbg_patient_feedback_2));
			}
			break;
		// The only branch with a side effect: the message text depends on earlier readings and may
		// schedule a reminder.
		case AllBloodGlucose: {
			if (isLowerLimit && limitState.equals(
					LimitState.Mild.getTagName())) {
				
				completeMessage = 
						new Pair<String, String>(
								allBloodGlucoseHypoGlycemiaLimitTitle(resources), 
								allBloodGlucoseHypoGlycemiaMildLimit(
										db, measurementType, date, resources, context));
				
			} else if (!isLowerLimit && limitState.equals(
					LimitState.Critical.getTagName())) {
				completeMessage = 
						new Pair<String, String>(
								allBloodGlucoseHyperGlycemiaLimitTitle(resources), 
								allBloodGlucoseHyperGlycemiaLimitMessage(resources));
			}
			
			break;
		}
		case Weight:
			break;
		default:
			break;
		
		}
		
		return completeMessage;
	}
	
	/**
	 * Tells a first low reading from a repeated one. It looks for an earlier reading of the same
	 * type between three hours and fifteen minutes before date. If that reading was itself below a
	 * Mild lower limit, the second-reading text is returned; otherwise a reminder is inserted
	 * fifteen minutes after date and the first-reading text is returned.
	 */
	private static String allBloodGlucoseHypoGlycemiaMildLimit(
			SQLiteDatabase db, MeasurementType measurementType, 
			Date date, Resources resources, Context context)
					throws Exception {
		
		final int deltaHoursFirstReading = 3;
		boolean isFirstReading = true;
		
		Calendar startDate 	= Calendar.getInstance();
		startDate.setTime(date);
		// For a reading at 12:00, the window runs from 09:00 to 11:45.
		startDate.add(Calendar.HOUR_OF_DAY, -deltaHoursFirstReading);
		
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(date);
		endDate.add(Calendar.MINUTE, -SECOND_BG_READING_MINUTE_RANGE);
		
		List<MeasurementType> measurementTypeList = new ArrayList<MeasurementType>();
		measurementTypeList.add(measurementType);
		
		List<Units> unitList = new ArrayList<Units>();
		// Values are read in the variable's stored unit and compared with LowerLimit.Val below
		// without further conversion.
		unitList.add(Unit.selectVarDBUnitID(db, measurementType));
		
		List<ValueDataHolder> valueList = VarData.selectVarData(
				db, 
				measurementTypeList, 
				unitList, 
				startDate.getTime(), 
				endDate.getTime(), 
				false, 
				1);
		
		// If no earlier reading is found, isFirstReading stays true, so a reminder is scheduled.
		if (valueList.size() > 0) {
			
			StringBuilder sqlQuery = new StringBuilder();
			sqlQuery.append("SELECT LimitState.TagName FROM LowerLimit ");
			sqlQuery.append("INNER JOIN LimitState ON LimitState.LimitStateID=LowerLimit.LimitStateID ");
			sqlQuery.append("INNER JOIN Var ON Var.VarID=LowerLimit.VarID ");
			sqlQuery.append("WHERE Var.TagName=? AND LowerLimit.Val>?");
			Cursor reader = null;
	
			try {
				reader = db.rawQuery(
						sqlQuery.toString(), 
						new String[] {
								measurementType.getTagName(),
								Double.toString(valueList.get(valueList.size()-1).value) 
						});
	
				if (reader.moveToFirst()) {
					do {
						 if (reader.getString(0).equals(
								 LimitState.Mild.getTagName())) {
							 isFirstReading = false;
							 break;
						 }
					} while (reader.moveToNext());
				}
	
			} catch (Exception ex) {
				throw new RuntimeException("Unable to select hypoglycemia mild limit.", ex);
			}finally{
				AbstractDbHelper.closeQuietly(db, reader);
			}
		}
		
		String message;
		
		if (isFirstReading) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.MINUTE, SECOND_BG_READING_MINUTE_RANGE);
			
			// Inserted every time this branch runs, so repeated first low readings each add a
			// reminder.
			Reminder.insertReminder(db, measurementType, cal.getTime(), context);
			
			message = resources.getString(R.string.allbg_hypoglycemiamild_feedback_firstreading);
		} else {
			message = resources.getString(R.string.allbg_hypoglycemiamild_feedback_secondreading);
		}

		return message;
	}
	
	private static String allBloodGlucoseHyperGlycemiaLimitMessage(Resources resources) {
		return resources.getString(R.string.allbg_hyperglycemia_feedback);
	}
	
	private static String allBloodGlucoseHyperGlycemiaLimitTitle(Resources resources) {
		return resources.getString(R.string.allbg_hyperglycemiamild_feedback_title);
	}
	
	private static String allBloodGlucoseHypoGlycemiaLimitTitle(Resources resources) {
		return resources.getString(R.string.allbg_hypoglycemiamild_feedback_title);
	}

	/**
	 * Lower and upper limits of a certain state
	 * @param db
	 * @param measurementType
	 * @param unit
	 * @param limitState
	 * @return Returns a MeasurementLimitDataHolder. 
	 * 			Lower or/and upper limits will be equal to -1 if they don't exist.
	 */
	public static MeasurementLimitDataHolder selectLimits(
			SQLiteDatabase db, MeasurementType measurementType, 
			Units unit, LimitState limitState) {
		
		// Resolves the variable ID and the limit state ID first, then queries each side
		// separately. A side with no row keeps NoLimitValue, so a holder is returned even when
		// neither limit exists.
		MeasurementLimitDataHolder limits = new MeasurementLimitDataHolder(limitState, measurementType, unit);
		
		try {	
			String varId = VarData.selectVarID(db, measurementType);
			// An unknown state yields an empty ID, which matches no limit rows, so both limits
			// stay at NoLimitValue.
			String limitStateId = selectLimitStateId(db, limitState);

			limits.lowerLimit = selectLowerLimitValue(
					db, varId, unit, limitStateId);
			limits.upperLimit = selectUpperLimitValue(
					db, varId, unit, limitStateId);
			
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select limits.", ex);
		}
		
		return limits;
	}
	
	private static double selectLowerLimitValue(
			SQLiteDatabase db, String varId, Units unit, String limitStateId) {
		
		double value = NoLimitValue;		
		StringBuilder sqlQuery = new StringBuilder();
		
		sqlQuery.append("SELECT ");
		sqlQuery.append("LowerLimit.Val ");
		sqlQuery.append("FROM LowerLimit ");
		sqlQuery.append("WHERE LowerLimit.VarID=? AND LowerLimit.LimitStateID=?");
		
		Cursor reader = null;

		try {
			reader = db.rawQuery(sqlQuery.toString(), new String[] {varId, limitStateId});
			
			if (reader.moveToFirst()) {
				// Only the first row is read, and the stored value is multiplied into the
				// requested unit, the inverse of the division used in the feedback queries.
				value = reader.getDouble(0) * 
						DataUtils.getDefaultUnit2UnitConversionFactor(unit);
			}

		} catch (Exception ex) {
			throw new RuntimeException("Unable to select lower limit value.", ex);
		} finally {
			// Unlike the feedback queries, only the cursor is closed here, and the database is
			// left open for the next query made by selectLimits.
			if (reader != null){
				reader.close();
			}
		}
		
		return value;
	}
	
	private static double selectUpperLimitValue(
			SQLiteDatabase db, String varId, Units unit, String limitStateId) {
		
		double value = NoLimitValue;
		StringBuilder sqlQuery = new StringBuilder();
		
		sqlQuery.append("SELECT ");
		sqlQuery.append("UpperLimit.Val ");
		sqlQuery.append("FROM UpperLimit ");
		sqlQuery.append("WHERE UpperLimit.VarID=? AND UpperLimit.LimitStateID=?");
		
		Cursor reader = null;
		
		try {
			reader = db.rawQuery(sqlQuery.toString(), new String[] {varId, limitStateId});
			
			if (reader.moveToFirst()) {
				value = reader.getDouble(0) * 
						DataUtils.getDefaultUnit2UnitConversionFactor(unit);
			}
			
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select upper limit value.", ex);
		} finally {
			if (reader != null){
				reader.close();
			}
		}
		
		return value;
	}
	
	private static String selectLimitStateId(
			SQLiteDatabase db, LimitState limitState) {		
		
		// Returned unchanged when no LimitState row has the given tag name.
		String id = "";
		StringBuilder sqlQuery = new StringBuilder();
		Cursor reader = null;
		
		sqlQuery.append("SELECT ");
		sqlQuery.append("LimitStateID ");
		// SQLite matches table names regardless of case, so this refers to the same LimitState
		// table joined above.
		sqlQuery.append("FROM Limitstate ");
		sqlQuery.append("WHERE TagName=?");
		
		try {
			reader = db.rawQuery(
					sqlQuery.toString(), new String[] {limitState.getTagName()});
			
			if (reader.moveToFirst()) {
				id = reader.getString(0);
			}
			
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select limit state.", ex);
		} finally {
			if (reader != null){
				reader.close();
			}
		}
		
		return id;
	}
}
