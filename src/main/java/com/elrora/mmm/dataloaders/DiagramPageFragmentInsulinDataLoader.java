/*
 * Builds the data for an insulin diagram over the daysToLoad days that end with the given date,
 * off the UI thread. For a restricted user it generates 30 random pairs of values. Otherwise bolus
 * values come from the database's daily sums of insulin outside the regime. Scheduled values are
 * per-day sums of the registered insulin regime items, keyed by a year-month-day string and laid
 * out one per day with 0 for missing days. Each cancellation check returns null.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DiagramPageFragmentInsulinDataLoader extends
		DiagramPageFragmentDataLoader<DiagramPageFragmentDataLoader.LoaderInputData, DiagramPageFragmentInsulinDataLoader.LoaderOutputData> {

	public static class LoaderOutputData {
		public final ArrayList<Float> scheduled;
		public final ArrayList<Float> bolus;
		public final UnitDataHolder insulinUnit;
		
		public LoaderOutputData(ArrayList<Float> aSchedules, ArrayList<Float> aBolus,
				UnitDataHolder aInsulinUnit) {
			scheduled = aSchedules;
			bolus = aBolus;
			insulinUnit = aInsulinUnit;
		}
		
	}
	
	public DiagramPageFragmentInsulinDataLoader(PatientDBHelper aPatientDB,
			DataLoaderListener<LoaderOutputData> aListener, View aProgressIndicator) {
		super(aPatientDB, aListener, aProgressIndicator);
	}

	@Override
	protected LoaderOutputData doInBackground(
			DiagramPageFragmentDataLoader.LoaderInputData... aParams) {
		// Only the first input object is read.
		final int daysToLoad = aParams[0].daysToLoad;
		final Date currentDate = aParams[0].currentDate;
		final boolean restrictedUser = aParams[0].restrictedUser;
		UnitDataHolder insulinUnit;
		ArrayList<Float> scheduled, bolus;
		
		if(isCancelled())
		return null;
		
		if (restrictedUser) {
			scheduled = new ArrayList<Float>(30);
			bolus = new ArrayList<Float>(30);
		
			Random random = new Random();

			// Always 30 entries each; scheduled values are clamped to at least 0 and bolus values
			// to at least 2.
			for (int i = 0; i < 30; i ++) {
				//Day insulin
				scheduled.add(Math.max(0, (float)(random.nextGaussian()*2)));
				//Bolus insulin
				bolus.add(Math.max(2, (float)(random.nextGaussian()*4)));
			}
			
			return new LoaderOutputData(scheduled, bolus, patientDB.getUnit(Units.Units));
		}
		else {
			//set default date and initiate values
			Calendar startDate = Calendar.getInstance();
			// startDate keeps currentDate's time of day; the queries and the day cursor use its
			// start-of-day time.
			startDate.setTime(currentDate);
			startDate.add(Calendar.DAY_OF_MONTH, (-daysToLoad)+1);

			Calendar tmpDate = Calendar.getInstance();
			tmpDate.setTime(DataUtils.getStartDayTime(startDate.getTime()));

			List<ValueDataHolder> medicineData = patientDB.selectDailySumNonRegimeMedicineData(DataUtils.getStartDayTime(startDate.getTime()), DataUtils.getEndDayTime(currentDate), MedicineItemClasses.Insulin);
			if(isCancelled())
			return null;

			// One bolus value per returned row, in query order, so this list's length follows the
			// query rather than daysToLoad.
			bolus = new ArrayList<Float>(medicineData.size());
			for(ValueDataHolder bolusDataHolder : medicineData) {
				bolus.add((float)bolusDataHolder.value);
				if(isCancelled())
				return null;
			}

			List<RegimeMedicineItemDataHolder> regimeMedicine = patientDB.selectRegimeMedicineItems(DataUtils.getStartDayTime(startDate.getTime()), DataUtils.getEndDayTime(currentDate));
			if(isCancelled())
			return null;
			
			//key: year, month and day of the measure event; value: accumulated insulin for that day
			HashMap<String, Float> regimeMedicineBarHolder = new HashMap<String, Float>();
			
			// A null list from the query leaves the map empty, so every scheduled day becomes 0.
			if(regimeMedicine != null) {
				for(int i = 0;i < regimeMedicine.size();i++) {
					// Only insulin items that were actually registered are summed; several items
					// on the same day add up under one key.
					if(regimeMedicine.get(i).getMedicineItemClass().equals(MedicineItemClasses.Insulin) && regimeMedicine.get(i).getIsMedicineRegistered()) {
						Float tmpFloat = regimeMedicineBarHolder.get(getDateStringKey(regimeMedicine.get(i).getMeasureEventTime()));
						if (tmpFloat != null) {
							tmpFloat += (float) regimeMedicine.get(i).getActualRegistrations();
						}
						else {
							tmpFloat = (float) regimeMedicine.get(i).getActualRegistrations();
						}
						regimeMedicineBarHolder.put(getDateStringKey(regimeMedicine.get(i).getMeasureEventTime()), tmpFloat);
					}
					else {
						// Other items are removed from the list in place, and i is decremented so
						// that the element shifted into slot i is examined next.
						regimeMedicine.remove(i--);
					}
					if(isCancelled())
					return null;
				}
			}

			Float tmpInsulin = null;
			scheduled = new ArrayList<Float>(daysToLoad);
			// Produces exactly daysToLoad values, oldest day first, looking up each day by the
			// same key format used when summing.
			for(int i = 0; i < daysToLoad; i++) {
				tmpInsulin = regimeMedicineBarHolder.get(getDateStringKey(tmpDate));
				if (tmpInsulin == null) {
					scheduled.add(0f);
				}
				else {
					scheduled.add(tmpInsulin);
				}
				tmpDate.add(Calendar.DAY_OF_MONTH, 1);

				if(isCancelled())
				return null;
			}

			insulinUnit = patientDB.getUnit(Units.Units);
			if(isCancelled())
			return null;
			
			return new LoaderOutputData(scheduled, bolus, insulinUnit);
		}
	}
	
	/**
	 * Builds a day key from year, zero-based month as Calendar returns it, and day of month,
	 * joined by hyphens without padding; equal keys mean the same calendar day.
	 */
	private static String getDateStringKey(Calendar aCal)
	{
		String key = "";

		key += Integer.toString(aCal.get(Calendar.YEAR));
		key += "-";
		key += Integer.toString(aCal.get(Calendar.MONTH));
		key += "-";
		key += Integer.toString(aCal.get(Calendar.DAY_OF_MONTH));

		return key;
	}

}
