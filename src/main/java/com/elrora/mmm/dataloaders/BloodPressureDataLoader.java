/*
 * Loads the data for the blood pressure page on the task's background thread, covering a window of
 * days that ends on the input date. It reads the pressure and pulse units and the normal systolic
 * and diastolic limits. It then reads every diastolic, systolic and pulse value in the window and
 * groups them through BloodPressurePageDataHolder. The reads run one after another, and a
 * cancelled task returns null after any of them, so that result goes to onCancelled and not to the
 * listener's handleResult.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.business.BloodPressurePageDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BloodPressureDataLoader extends InputPageDataLoader<BloodPressureDataLoader.LoaderInputData, BloodPressureDataLoader.LoaderOutputData>
{
	/**
	 * The units list built in doInBackground uses the same order (pressure, pressure, pulse), so
	 * keep the two lists in step when changing either one.
	 */
	private final static List<MeasurementType> types = new ArrayList<MeasurementType>(3);
	
	static
	{
		types.add(MeasurementType.DiastolicBp);
		types.add(MeasurementType.SystolicBp);
		types.add(MeasurementType.Pulse);
	}
			
	public BloodPressureDataLoader(
			View addButton
			, PatientDBHelper patientDB
			, DataLoaderListener<LoaderOutputData> listener
			, View progressIndicator)
	{
		super(addButton, patientDB, listener, progressIndicator);
	}

	@Override
	protected LoaderOutputData doInBackground(LoaderInputData... params)
	{
		Date currentDate = params[0].currentDate;
		int daysToLoad = params[0].daysToLoad;
		LoaderOutputData result = null;

		Calendar endDate = Calendar.getInstance();
		endDate.setTime(currentDate);

		Calendar startDate = (Calendar) endDate.clone();
		// Both ends of the window count as days: with daysToLoad 7 and a Wednesday date, the start
		// is the Thursday before. The bounds are then widened to the start and end of day.
		startDate.add(Calendar.DATE, -daysToLoad + 1);

		// The systolic unit serves as the unit for both pressures, and the diastolic limits below
		// are read in it too.
		UnitDataHolder pressureUnit = patientDB.getMeasurementTypeUnit(MeasurementType.SystolicBp);
		if(isCancelled())
			return result;
		
		UnitDataHolder pulseUnit =  patientDB.getMeasurementTypeUnit(MeasurementType.Pulse);
		if(isCancelled())
			return result;
		
		MeasurementLimitDataHolder systolicLimits = patientDB.selectLimits(MeasurementType.SystolicBp, pressureUnit.getUnit(), LimitState.Normal);
		if(isCancelled())
			return result;
		
		MeasurementLimitDataHolder diastolicLimits = patientDB.selectLimits(MeasurementType.DiastolicBp, pressureUnit.getUnit(), LimitState.Normal);
		if(isCancelled())
			return result;
		
		// There is one unit per entry of types, in the same order.
		List<Units> units = new ArrayList<Units>(3);
		units.add(pressureUnit.getUnit());
		units.add(pressureUnit.getUnit());
		units.add(pulseUnit.getUnit());
		List<ValueDataHolder> values = patientDB.selectVarData(
				types
				, units
				, DataUtils.getStartDayTime(startDate.getTime())
				, DataUtils.getEndDayTime(endDate.getTime()));
		
		if(isCancelled())
			return result;
		
		result = new LoaderOutputData(
				BloodPressurePageDataHolder.groupMeasurements(values)
				, pressureUnit
				, pulseUnit
				, systolicLimits
				, diastolicLimits);
		
		return result;
	}

	public static class LoaderInputData extends DataLoader.LoaderInputData
	{
		public final int daysToLoad;

		public LoaderInputData(Date currentDate, int daysToLoad)
		{
			super(currentDate);
			this.daysToLoad = daysToLoad;
		}
	}

	/**
	 * An inner, non-static class, so each instance needs an enclosing loader; doInBackground
	 * provides it. It carries the grouped values plus the units and limits the page needs to
	 * display and judge them.
	 */
	public final class LoaderOutputData extends InputPageDataLoader.LoaderOutputData<List<ValueDataHolder>>
	{
		public final UnitDataHolder pressureUnit;
		public final UnitDataHolder pulseUnit;
		public final MeasurementLimitDataHolder systolicLimits;
		public final MeasurementLimitDataHolder diastolicLimits;

		public LoaderOutputData(
				List<List<ValueDataHolder>> values
				, UnitDataHolder pressureUnit
				, UnitDataHolder pulse
				, MeasurementLimitDataHolder systolicLimits
				, MeasurementLimitDataHolder diastolicLimits)
		{
			super(values);

			this.pressureUnit = pressureUnit;
			this.pulseUnit = pulse;
			this.systolicLimits = systolicLimits;
			this.diastolicLimits = diastolicLimits;
		}
	}
}
