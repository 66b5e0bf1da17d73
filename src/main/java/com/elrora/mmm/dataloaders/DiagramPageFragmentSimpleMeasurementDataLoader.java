/*
 * Builds the data for a single measurement type's diagram over the daysToLoad days ending with the
 * given date, off the UI thread. For normal users it reads the raw values, keeps one value per day
 * in day slots, and smooths all raw values with a filter. It then computes a display range that
 * covers the filtered values, the daily values and the normal limits. For a restricted user it
 * generates random samples inside the normal limits, or inside the valid range where a limit is
 * missing. It also uses those bounds as the display range. Each cancellation check returns null.
 */
package com.elrora.mmm.dataloaders;

import android.util.Pair;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DiagramPageFragmentSimpleMeasurementDataLoader extends
		DiagramPageFragmentDataLoader<DiagramPageFragmentSimpleMeasurementDataLoader.LoaderInputData, DiagramPageFragmentSimpleMeasurementDataLoader.LoaderOutputData> {

	/**
	 * Input that adds the measurement type whose values, unit and limits are read.
	 */
	public static class LoaderInputData extends DiagramPageFragmentDataLoader.LoaderInputData {
		public final MeasurementType measurementType;
		
		public LoaderInputData(Date aCurrentDate, int aDaysToLoad,
				MeasurementType aMeasurementType, boolean aRestrictedUser) {
			super(aCurrentDate, aDaysToLoad, aRestrictedUser);
			measurementType = aMeasurementType;
		}
	}
	
	/**
	 * Result: data has one slot per day, which may be null; filteredData is the smoothed series;
	 * minAndMaxValues is the display range; startDate is the first day of the range.
	 */
	public static class LoaderOutputData {
		public final ArrayList<ValueDataHolder> data;
		public final ArrayList<Double> filteredData;
		public final MeasurementLimitDataHolder goalsBounds;
		public final Pair<Double, Double> minAndMaxValues;
		public final UnitDataHolder unit;
		public final Calendar startDate;
		
		public LoaderOutputData(ArrayList<ValueDataHolder> aData, ArrayList<Double> aFilteredData,
				MeasurementLimitDataHolder aGoalsBounds, Pair<Double, Double> aMinAndMaxValues,
				UnitDataHolder aUnit, Calendar aStartDate) {
			data = aData;
			filteredData = aFilteredData;
			goalsBounds = aGoalsBounds;
			minAndMaxValues = aMinAndMaxValues;
			unit = aUnit;
			startDate = aStartDate;
		}
		
	}
	
	public DiagramPageFragmentSimpleMeasurementDataLoader(
			PatientDBHelper aPatientDB,
			DataLoaderListener<LoaderOutputData> aListener, View aProgressIndicator) {
		super(aPatientDB, aListener, aProgressIndicator);
	}

	@Override
	protected LoaderOutputData doInBackground(
			DiagramPageFragmentSimpleMeasurementDataLoader.LoaderInputData... aParams) {
		final int daysToLoad = aParams[0].daysToLoad;
		final Date currentDate = aParams[0].currentDate;
		final boolean restrictedUser = aParams[0].restrictedUser;
		final Calendar startDate = Calendar.getInstance();
		ArrayList<ValueDataHolder> data;
		ArrayList<Double> filteredData;
		MeasurementLimitDataHolder goalsBounds;
		Pair<Double, Double> minAndMaxValues;
		UnitDataHolder unit;
		final MeasurementType measurementType = aParams[0].measurementType;
		
		// The unit is read before branching because both the value query and the limit query need
		// it.
		unit = patientDB.getMeasurementTypeUnit(measurementType);
		
		if (isCancelled())
		return null;
		
		// startDate keeps currentDate's time of day; the query bounds are widened to whole days
		// through the start-of-day and end-of-day helpers.
		startDate.setTime(currentDate);
		startDate.add(Calendar.DAY_OF_MONTH, (-daysToLoad)+1);
		Calendar tmpDate = (Calendar) startDate.clone();
		
		if (!restrictedUser) {
		
			List<ValueDataHolder> dbData = patientDB.selectVarData(measurementType, unit.getUnit(), DataUtils.getStartDayTime(startDate.getTime()), DataUtils.getEndDayTime(currentDate));
		
			HashMap<String, ValueDataHolder> dataOnlyForDailyFirst = new HashMap<String, ValueDataHolder>();
		
			// Later values overwrite earlier ones for the same day key, so each day keeps the last
			// value in the query's order.
			for(ValueDataHolder valueHolder : dbData) {
				if(isCancelled())
				return null;
				dataOnlyForDailyFirst.put(getDateStringKey(valueHolder.getCalendar()), valueHolder);
			}
		
			data = new ArrayList<ValueDataHolder>(daysToLoad);
			ValueDataHolder vdh;
			// Exactly daysToLoad slots, oldest first; a day with no value adds null.
			for(int i = 0; i < daysToLoad; i ++) {
				vdh = dataOnlyForDailyFirst.get(getDateStringKey(tmpDate));
				data.add(vdh);
				tmpDate.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			if(isCancelled())
			return null;
		
			// All raw values, not only one per day, go through the filter.
			List<ValueDataHolder> tmpFiltrdData = Utils.butterFiltFilt(dbData, true, true);
			
			// -1 marks a minimum not yet set; the maximum starts at 0, so it is never below 0.
			Double tmpMin = -1d, tmpMax = 0d;
			
			goalsBounds = patientDB.selectLimits(measurementType, unit.getUnit(), LimitState.Normal);

			filteredData = new ArrayList<Double>(tmpFiltrdData.size());
			for(ValueDataHolder value : tmpFiltrdData) {
				if(isCancelled())
					return null;
				filteredData.add(value.value);
				// e.g. filtered values 5.2 and 7.8 give min 5.2 and max 7.8.
				if(DataUtils.doubleEquals(tmpMin, -1d) || value.value < tmpMin)
					tmpMin = value.value;
				if(value.value > tmpMax)
					tmpMax = value.value;
			}
		
			// A lower limit only widens the range downward, e.g. limit 4 with min 5.2 gives 4; it
			// also becomes the minimum when no value set one.
			if(goalsBounds.lowerLimitExists() && (DataUtils.doubleEquals(tmpMin, -1d) || goalsBounds.lowerLimit < tmpMin)) {
				tmpMin = goalsBounds.lowerLimit;
			}
		
			// An upper limit of 10 above a max of 7.8 raises the max to 10.
			if(goalsBounds.upperLimitExists() && goalsBounds.upperLimit > tmpMax) {
				tmpMax = goalsBounds.upperLimit;
			}
		
			// Daily values are included too, skipping the null slots for empty days.
			for(ValueDataHolder value : data) {
				if(isCancelled())
					return null;
				if(value != null) {
					if(DataUtils.doubleEquals(tmpMin, -1d) || value.value < tmpMin) {
						tmpMin = value.value;
					}

					if(value.value > tmpMax) {
						tmpMax = value.value;
					}
				}
			}
		
			minAndMaxValues = new Pair<Double, Double>(tmpMin, tmpMax);
			
			return new LoaderOutputData(data, filteredData, goalsBounds, minAndMaxValues, unit, startDate);
		}
		else {
			// Restricted branch: 30 daily slots, drawn from a larger pool of random samples that
			// also feeds the filter.
			data = new ArrayList<ValueDataHolder>(30);
			ArrayList<ValueDataHolder> scrapDataForMinMax = new ArrayList<ValueDataHolder>(60);
			Random random = new Random();
		
			unit = patientDB.getMeasurementTypeUnit(measurementType);
			goalsBounds = patientDB.selectLimits(measurementType, unit.getUnit(), LimitState.Normal);
		
			double lowerLimit = 0;
			double upperLimit = 0;
		
			// A missing limit falls back to the valid range bound for this measurement type and
			// unit.
			if(goalsBounds.lowerLimitExists()) {
				lowerLimit = goalsBounds.lowerLimit;
			}
			else {
				lowerLimit = DataUtils.getValidMeasurementTypeRange(measurementType, unit.getUnit()).getMin();
			}
		
			if(goalsBounds.upperLimitExists()) {
				upperLimit = goalsBounds.upperLimit;
			}
			else {
				upperLimit = DataUtils.getValidMeasurementTypeRange(measurementType, unit.getUnit()).getMax();
			}
		
			Calendar calendar = (Calendar)startDate.clone();
			// Each day's samples start at hour 1 of the day.
			calendar.set(Calendar.HOUR, 1);
			int howMany = 0;
			for (int i = 0; i <30; i ++) {
		
				// One to three samples per day, each 0 to 3 hours after the previous one.
				howMany = random.nextInt(3)+1;
				for(int j = 0; j < howMany; j++) {
					// Values are normally distributed around the middle of the bounds with a
					// standard deviation of half their width, e.g. bounds 4 and 10 give mean 7 and
					// deviation 3.
					scrapDataForMinMax.add(new ValueDataHolder("","",(Calendar)calendar.clone(),(upperLimit - lowerLimit)/2+lowerLimit+random.nextGaussian()*(upperLimit - lowerLimit)/2,unit.getUnit()));
					calendar.add(Calendar.HOUR, random.nextInt(4));
					if(isCancelled())
					return null;
				}
				// The day's last sample fills the day slot, so no slot is null here.
				data.add(scrapDataForMinMax.get(scrapDataForMinMax.size()-1));
				tmpDate.add(Calendar.DAY_OF_MONTH, 1);
				calendar.setTimeInMillis(tmpDate.getTimeInMillis());
				calendar.set(Calendar.HOUR, 1);
			}
		
			List<ValueDataHolder> tmpFiltrdData = Utils.butterFiltFilt(scrapDataForMinMax, true, true);
		
			filteredData = new ArrayList<Double>(tmpFiltrdData.size());
			for(ValueDataHolder value : tmpFiltrdData) {
				filteredData.add(value.value);
				if(isCancelled())
					return null;
			}
			
			// The display range here is just the bounds, not the generated values.
			minAndMaxValues = new Pair<Double, Double>(lowerLimit, upperLimit);
			
			return new LoaderOutputData(data, filteredData, goalsBounds, minAndMaxValues, unit, startDate);
		}
	}
	
	/**
	 * Same key format as the day slots use: year, zero-based month and day of month joined by
	 * hyphens.
	 */
	private static String getDateStringKey(Calendar aCal) {
		String key = "";

		key += Integer.toString(aCal.get(Calendar.YEAR));
		key += "-";
		key += Integer.toString(aCal.get(Calendar.MONTH));
		key += "-";
		key += Integer.toString(aCal.get(Calendar.DAY_OF_MONTH));

		return key;
	}

}
