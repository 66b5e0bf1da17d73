/*
 * Static helpers for date parsing and day boundaries, day counting, unit conversion through the
 * UNITCONVERSIONS factor table, and per-measurement input limits expressed in a requested unit.
 * They also build daily totals of time-stamped values and estimate energy from steps, body data
 * and food nutrients. getValidMeasurementTypeRange depends on convertValue, and getDailySums
 * depends on daysBetween. A change to the factor table or to the noon day normalisation therefore
 * affects both callers. The shown code only reads the two static tables after the static blocks
 * fill them.
 */
package com.elrora.data;

import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataUtils {
	
	public final static double WeeklyWeightLossEnergyFactor = 7777.777777777777;
	/*
	 * Factor to convert weight loss in kg/week into kcal/day
	 */
	
	/*
	 * { E[kcal/day], EDB[dimensionless], PAL[dimensionless], PAR[kcal/h/kg], t[h/day], BMR[kcal/day] } , PAL = [E = EDB x PAL x BMR]</br>
	 * (On avarage a person sleeps 8h/day and lies still 1h/day => PAR sleep = 2 kcal/h/kg and PAR recumbent = 4 kcal/h/kg)</br>
	 * </br>
	 * Type of life : E : EDB : PAL : PAR : t : BMR</br>
	 * Bedridden person : 2006 : 1.0 : 1.2 : 1.0 : 8h : 1709</br>
	 * Seated person (lectures, study, etc.) : 2398 : 1.2 : 1.4 : 1.5 : 7h : 1709</br>
	 * Office worker (little physical activity) : 2611 : 1.3 : 1.6 : 1.5 : 7h : 1709</br>
	 * Student with exercises two times a week : 2997 : 1.5 : 1.75 : 1.5 : 6h : 1709</br>
	 * Typesetter or tailor, very active movement profession : 2997 : 1.5 : 1.75 : 2.5 : 9h : 1709</br>
	 * Tennis professional (15h training a week) : 3352 : 1.5 : 1.75 : 2.5 : 9h : 1918</br>
	 * Construction worker (very heavy physical work) : 3580 : 1.5 : 1.75 : 4.0 : 9h : 1918</br>
	 * Forester (very heavy physical work) : 5234 : 1.5 : 1.75 : 3.5 : 9h : 2736</br>
	 */
	public final static double DailyEnergyExpenditureActivityFactor = 1.2;
	/*
	 * Energy expenditure represends physical activity
	 * The physical activity level (PAL) is the ratio between energy intake and BMR (i.e. daily energy expenditure).
	 * 
	 * Daily Average of PAL:
	 * 40-59 yr Men	Women
	Sedentary or light activity 1.55	1.56
	Moderate activity	1.78	1.64
	Heavy activity	2.1	1.82
	 */
	
	public static final float EPSILON = 0.00000001f;
	
	private static final double PEDOMETER_MET_VALUE = 3.5;
	/*
	 * The MET value described activity and weight relate to energy consumption. 1MET is 1kcal/kg/h wich is consumed by a person while resting.
	 * Other activity uses an multiple of MET (eg 3.5).
	 */
		
	public static final EnumMap<Units, EnumMap<Units, Double>> UNITCONVERSIONS = new EnumMap<Units, EnumMap<Units, Double>>(Units.class);
	
	static {
		//Convertion factors to convert unit 1 in key = unit 2 in value.
		EnumMap<Units, Double> unitConv = new EnumMap<Units, Double>(Units.class);	
		// Each inner entry means that one unit of the inner key equals the factor in units of the
		// outer key. Converting from the outer unit divides by the factor, and converting to it
		// multiplies: 180 MilligramsPerDeciliter to MillimolPerLiter gives 180 / 18 = 10.
		unitConv.put(Units.MillimolPerLiter, 18.0);
		UNITCONVERSIONS.put(Units.MilligramsPerDeciliter, unitConv);
		EnumMap<Units, Double> poundConv= new EnumMap<Units, Double>(Units.class);
		poundConv.put(Units.Kilogram, 2.20462262185);
		UNITCONVERSIONS.put(Units.Pound, poundConv);
		EnumMap<Units, Double> gramConv= new EnumMap<Units, Double>(Units.class);
		gramConv.put(Units.Kilogram, 1000.0d);
		UNITCONVERSIONS.put(Units.Gram, gramConv);
		EnumMap<Units, Double> mmHgConv= new EnumMap<Units, Double>(Units.class);
		mmHgConv.put(Units.Pascal, 0.007500616827039033d);
		UNITCONVERSIONS.put(Units.MillimeterHg, mmHgConv);
		EnumMap<Units, Double> cmConv= new EnumMap<Units, Double>(Units.class);
		cmConv.put(Units.Meter, 100.0);
		UNITCONVERSIONS.put(Units.Centimeter, cmConv);
		EnumMap<Units, Double> kmConv= new EnumMap<Units, Double>(Units.class);
		// The factor is stored as 1/1000, so Kilometer to Meter divides by 0.001: 2 km becomes
		// 2000 m.
		kmConv.put(Units.Meter, 1 / 1000.0);
		UNITCONVERSIONS.put(Units.Kilometer, kmConv);
	}

	/**
	 * Each limit is stored in one unit per type and converted on request. A unit a caller may ask
	 * for must therefore be reachable from that unit through UNITCONVERSIONS.
	 */
	private static final EnumMap<MeasurementType, MinMaxValuesHolder> VARINPUTLIMITS = new EnumMap<MeasurementType, MinMaxValuesHolder>(MeasurementType.class);
	
	static {
		//Variable input values aimed for app settings.
		VARINPUTLIMITS.put(MeasurementType.FastingBG, new MinMaxValuesHolder(18.0,1440.0,Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.PreprandialBG, new MinMaxValuesHolder(18.0,1440.0,Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.PostprandialBG, new MinMaxValuesHolder(18.0,1440.0,Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.NonspecifiedBG, new MinMaxValuesHolder(18.0,1440.0,Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.SystolicBp, new MinMaxValuesHolder(30.0,290.0,Units.MillimeterHg));
		VARINPUTLIMITS.put(MeasurementType.DiastolicBp, new MinMaxValuesHolder(30.0,290.0,Units.MillimeterHg));
		VARINPUTLIMITS.put(MeasurementType.Pulse, new MinMaxValuesHolder(20.0,300.0,Units.BeatsPerMinute));
		VARINPUTLIMITS.put(MeasurementType.PedometerSteps, new MinMaxValuesHolder(0.0,50000.0,Units.Amount));
		VARINPUTLIMITS.put(MeasurementType.Weight, new MinMaxValuesHolder(46.0,600.0,Units.Kilogram));
	}

    /**
     * A min/max pair with its unit. Both bounds set to NaN marks the empty holder returned for
     * measurement types that have no limits.
     */
    public static class MinMaxValuesHolder {
    	
    	private double min = Double.NaN;
    	private double max = Double.NaN;
    	private final Units unit;
    	
    	/**
    	 * Used only by getEmpty: it leaves both bounds NaN and sets the unit to Units.Empty.
    	 */
    	private MinMaxValuesHolder() {
    		unit = Units.Empty;
    	}
    	
    	public MinMaxValuesHolder(double min, double max, Units unit) {
    		this.min = min;
    		this.max = max;
    		this.unit = unit;
    	}

    	public MinMaxValuesHolder(MinMaxValuesHolder source) {
    		this.min = source.min;
    		this.max = source.max;
    		this.unit = source.unit;
    	}
    	
    	public double getMin() {
    		return min;
    	}
    	
    	public double getMax() {
    		return max;
    	}
    	
    	/**
    	 * Reads holder's fields, so a null holder is not accepted. A holder with only one NaN
    	 * bound does not count as empty.
    	 */
    	public static boolean isEmpty(MinMaxValuesHolder holder) {
    		return (Double.isNaN(holder.min) && Double.isNaN(holder.max));
    	}
    	
    	public static MinMaxValuesHolder getEmpty() {
    		return new MinMaxValuesHolder();
    	}
    	
    }
	
	/**
	 * Parses with the given format and puts the result in a Calendar in the default time zone. A
	 * ParseException becomes an unchecked RuntimeException.
	 */
	public static Calendar stringToCalendar(String date, DateFormat dateFormat) {
		
		try {
			Date d = dateFormat.parse(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			return cal;
		} 
		catch (ParseException e) {
			throw new RuntimeException("Unable to parse date.");
		}
		
	}
	
	public static Date stringToDate(String date, DateFormat dateFormat) {
		
		try {
			return dateFormat.parse(date);
		} 
		catch (ParseException e) {
			throw new RuntimeException("Unable to parse date.");
		}
		
	}
	
	/**
	 * Moves the time to 23:59:59.999 of the same day in the default time zone, the last
	 * millisecond before the next day. getStartDayTime is the 00:00:00.000 counterpart.
	 */
	public static Date getEndDayTime(Date date) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();	    
	}
	
	public static Date getStartDayTime(Date date) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();	    
	}
	
	public static WeekDay getWeekDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return getWeekDay(cal);
	}
	
	/**
	 * Maps the Calendar.DAY_OF_WEEK constants onto WeekDay. A value with no matching case leaves
	 * weekDay null and raises a RuntimeException naming the date.
	 */
	public static WeekDay getWeekDay(Calendar date) {
		WeekDay weekDay = null;
		switch(date.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY : 
				weekDay = WeekDay.Monday;
				break;
			case Calendar.TUESDAY : 
				weekDay = WeekDay.Tuesday;
				break;
			case Calendar.WEDNESDAY : 
				weekDay = WeekDay.Wednesday;
				break;
			case Calendar.THURSDAY : 
				weekDay = WeekDay.Thursday;
				break;
			case Calendar.FRIDAY : 
				weekDay = WeekDay.Friday;
				break;
			case Calendar.SATURDAY : 
				weekDay = WeekDay.Saturday;
				break;
			case Calendar.SUNDAY : 
				weekDay = WeekDay.Sunday;
				break;
		}
		if (weekDay == null)
			throw new RuntimeException("Could not find a corresponding week day for the given date '" + date.toString() + "'.");
		else
			return weekDay;
	}
	
	/**
	 * Works on copies, so the arguments keep their time. Both copies are set to noon and the
	 * millisecond gap is rounded to whole days, which absorbs a one-hour daylight-saving shift: a
	 * 23-hour gap gives about 0.96, which rounds to 1. The result is negative when endCal is
	 * before startCal.
	 */
	public static int daysBetween(Calendar startCal, Calendar endCal) 
	{
		Calendar startCalCopy = Calendar.getInstance();
		Calendar endCalCopy = Calendar.getInstance();
		
		startCalCopy.setTime(startCal.getTime());
		endCalCopy.setTime(endCal.getTime());
		
		startCalCopy.set(Calendar.HOUR_OF_DAY, 12);
		startCalCopy.set(Calendar.MINUTE, 0);
		startCalCopy.set(Calendar.SECOND, 0);
		startCalCopy.set(Calendar.MILLISECOND, 0);

		endCalCopy.set(Calendar.HOUR_OF_DAY, 12);
		endCalCopy.set(Calendar.MINUTE, 0);
		endCalCopy.set(Calendar.SECOND, 0);
		endCalCopy.set(Calendar.MILLISECOND, 0);
		
		long daysInMilliseconds = 60L * 60L * 1000L * 24L;
		
		long end = endCalCopy.getTimeInMillis();
	    long start = startCalCopy.getTimeInMillis();
	    
	    return (int) Math.round((end - start) / (double) daysInMilliseconds);

	}
	
	/**
	 * Returns the value unchanged when the units match. Otherwise a from→to entry divides, and a
	 * to→from entry multiplies: 100 Kilogram to Pound gives 100 * 2.20462262185 ≈ 220.46. The
	 * multiplying branch is tried only when from has no outer entry at all. So a unit that is a
	 * key but lacks the target throws IllegalArgumentException, as does any pair missing from the
	 * table.
	 */
	public static double convertValue(double value, Units from, Units to) {
		double convertedValue = value;
		if (from != to) {
			double factor = 0;
			if (UNITCONVERSIONS.containsKey(from) && UNITCONVERSIONS.get(from).containsKey(to)) {
				factor = UNITCONVERSIONS.get(from).get(to);
				convertedValue = value * 1.0 / factor;	
			}
			else if (!UNITCONVERSIONS.containsKey(from) && UNITCONVERSIONS.containsKey(to) && UNITCONVERSIONS.get(to).containsKey(from)) {
				factor = UNITCONVERSIONS.get(to).get(from);
				convertedValue = value * factor;	
			}
			else {
				throw new IllegalArgumentException("Failed to convert the value from unit " + from.getTagName() + " to unit " + to.getTagName());
			}
		}
		return convertedValue;
	}
	
	/*
	 * Returns the conversion factor to convert from targetUnit to a default source unit
	 */
	public static double getDefaultUnit2UnitConversionFactor(Units targetUnit) {
		// Returns the first inner factor in enum order; each inner map built above holds exactly
		// one entry, so Pound gives 2.20462262185. A unit with no outer entry gives 1.
		if (UNITCONVERSIONS.containsKey(targetUnit)) {
			EnumMap<Units, Double> unitConv = UNITCONVERSIONS.get(targetUnit);
			Iterator<Map.Entry<Units, Double>> iterator = unitConv.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Units, Double> entry = iterator.next();
				return entry.getValue();
			}
		}
		return 1d;
	}
	
	/**
	 * Uses an absolute tolerance of about 1e-8 (the float EPSILON widened to double), whatever the
	 * size of the arguments.
	 */
	public static boolean doubleEquals(double arg1, double arg2) {
		return Math.abs(arg1 - arg2) < DataUtils.EPSILON;
	}
	
	/**
	 * Expects valueList to be ordered by time. Consecutive entries on the same day (daysBetween ==
	 * 0) are added up. A day change, or reaching the end of the list, stores the running sum under
	 * that day's noon timestamp. The loop runs to k == size so that the last group is also stored.
	 * Example: 2 and 3 on Monday and 4 on Tuesday store Monday = 5 and Tuesday = 4.
	 */
	public static List<ValueDataHolder> getDailySums(List<ValueDataHolder> valueList, Date startDate, Date endDate, Units units) {
		
		HashMap<String, ValueDataHolder> sumHash = new HashMap<String, ValueDataHolder>(); 
		double refValue = 0;
		
		if (valueList.size() > 0) {
			for (int k = 0; k <= valueList.size(); k++) {
				if (k == 0 || k < valueList.size() && daysBetween(valueList.get(k - 1).getCalendar(), valueList.get(k).getCalendar()) == 0) {
					refValue += valueList.get(k).value;
				}
				else {
					// Sets the previous entry's Calendar to noon, so its Date.toString() key
					// matches the noon keys built in the second loop.
					Calendar cal = valueList.get(k - 1).getCalendar();
					cal.set(Calendar.HOUR_OF_DAY, 12);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					sumHash.put(cal.getTime().toString(), new ValueDataHolder("", "DAILYSUM", cal, refValue, units));
					if (k < valueList.size()) {
						refValue = valueList.get(k).value;	
					}
				}
			}
		}
		// The second loop emits one holder per day starting at startDate, for daysBetween + 2
		// days. Each holder takes the stored sum, or 0 when the day has no values. A Monday start
		// and a Wednesday end give 2 + 2 = 4 entries, Monday to Thursday.
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(endDate);
 		List<ValueDataHolder> sumList = new ArrayList<ValueDataHolder>();
 		int nrOdDays = daysBetween(startCal, endCal);
 		
 		for (int k = 0; k <= nrOdDays + 1; k++) {
					Calendar refCal = Calendar.getInstance();
					refCal.setTime(startDate);
					refCal.add(Calendar.DATE, k);
					refCal.set(Calendar.HOUR_OF_DAY, 12);
					refCal.set(Calendar.MINUTE, 0);
					refCal.set(Calendar.SECOND, 0);
					refCal.set(Calendar.MILLISECOND, 0);
					if (sumHash.containsKey(refCal.getTime().toString())) {
						sumList.add(sumHash.get(refCal.getTime().toString()));
					}
					else {
						sumList.add(new ValueDataHolder("", "DAILYSUM", refCal, 0, units));
					}
 		}
		
		return sumList;
	}
	
	/**
	 * Converts steps into kilometres (steps * stride / 1000), then into hours at 5 km/h, and
	 * multiplies by the MET value and body weight. For example, 10000 steps of 0.75 m is 7.5 km,
	 * or 1.5 h, so 70 kg gives 3.5 * 70 * 1.5 = 367.5.
	 */
	public static double calculateStepsEnergyExpenditure(double weightKg, int nrOfSteps, double strideLengthMeter) {
		
		 double stepsDurationHours = nrOfSteps * strideLengthMeter / 1000d / 5d;
		 return PEDOMETER_MET_VALUE * weightKg * stepsDurationHours;
	
	}
	
	/**
	 * Scales the resting rate from CalculateRMR by the fixed 1.2 activity factor: a 70 kg, 175 cm,
	 * 30-year-old male gives 1648.75 * 1.2 = 1978.5.
	 */
	public static double CalculateDailyEnergyExpenditure(double kgWeight, double cmHeight, double age, boolean isFemale) {
		return (CalculateRMR(kgWeight, cmHeight, age, isFemale) * DailyEnergyExpenditureActivityFactor);
	}
	
	/**
	 * The Mifflin-St Jeor form: 10·kg + 6.25·cm − 5·age, plus 5 for men or minus 161 for women.
	 */
	private static double CalculateRMR(double kgweight, double cmheight, double age, boolean isfemale) {
		return (isfemale ? (10.0 * kgweight + 6.25 * cmheight - 5.0 * age -161.0) : (10.0 * kgweight + 6.25 * cmheight - 5.0 * age + 5.0) );
	}
	
	/**
	 * Adds each item's grams once. It then scales each nutrient's energy by the item's portion and
	 * adds it both to that nutrient's bucket and to the total. Only CHOCDF, PROCNT and FAT
	 * contribute and other types are skipped, so the total is the sum of those three.
	 */
	public static void updateFoodComposition(FoodCompositionDataHolder composition, Collection<FoodItemDishMealDataHolder> items) {
		for(FoodItemDishMealDataHolder fi : items) {
			List<NutritionDataHolder> nutrients = fi.getNutrients();
			composition.addGramAmount(fi.gramAmount);
			for(NutritionDataHolder n : nutrients) {
				double portion;
				// An isMyDish item multiplies energy by gramAmount directly. Other items treat
				// energy as per 100 g, so a 250 g item with energy 40 adds 2.5 * 40 = 100.
				if (fi.isMyDish) {
					portion = fi.gramAmount;
				}
				else {
					portion = fi.gramAmount / 100.0;
				}
				switch (n.type) {
					case CHOCDF : 
						composition.addCarbEnergy(n.getEnergy() * portion);
						composition.addTotalEnergy(n.getEnergy() * portion);
						break;
					case PROCNT :
						composition.addProtEnergy(n.getEnergy() * portion);
						composition.addTotalEnergy(n.getEnergy() * portion);
						break;
					case FAT : 
						composition.addFatEnergy(n.getEnergy() * portion);
						composition.addTotalEnergy(n.getEnergy() * portion);
						break;		
				}
			}
		}
		
	}
	
	/**
	 * Returns a new holder with both stored limits converted into unit, leaving VARINPUTLIMITS
	 * unchanged. For example, FastingBG in MillimolPerLiter gives 18/18 = 1 to 1440/18 = 80. An
	 * unconvertible unit throws from convertValue, and a type without limits gets the empty NaN
	 * holder.
	 */
	public static MinMaxValuesHolder getValidMeasurementTypeRange(MeasurementType measurementType, Units unit) {
		if (VARINPUTLIMITS.containsKey(measurementType)) {
			MinMaxValuesHolder holder = VARINPUTLIMITS.get(measurementType);
			return new MinMaxValuesHolder(convertValue(holder.min, holder.unit, unit), convertValue(holder.max, holder.unit, unit), unit);
		}
		else {
			return MinMaxValuesHolder.getEmpty();
		}
	}
}
