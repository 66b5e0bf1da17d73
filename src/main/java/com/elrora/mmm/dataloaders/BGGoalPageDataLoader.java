/*
 * Loads the data for a blood-glucose goal page. It reads the goal limits for all blood-glucose
 * types in mmol/L, the percent unit, and goal chart data for a given number of months.
 * doInBackground returns the three values in one LoaderOutputData, or null once it sees that the
 * task was cancelled between queries. Callers supply the month count through LoaderInputData.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;

public class BGGoalPageDataLoader extends DataLoader<BGGoalPageDataLoader.LoaderInputData, BGGoalPageDataLoader.LoaderOutputData> {
	
	public BGGoalPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDB, View ...progressIndicators) {
		super(patientDB, resultListener, progressIndicators);
	}
	
	public final class LoaderOutputData {
		public final OutputVarGoalDataHolder goal;
		public final UnitDataHolder percentUnit;
		public final ArrayList<ValueDataHolder> chartData;

		public LoaderOutputData(OutputVarGoalDataHolder goal, UnitDataHolder percentUnit, ArrayList<ValueDataHolder> chartData) {
			this.goal = goal;
			this.percentUnit = percentUnit;
			this.chartData = chartData;
		}
	}
	
	public static class LoaderInputData {
		/**
		 * Number of months of chart data to request; it is passed to the chart query without any
		 * check.
		 */
		private final int numMonths;

		public LoaderInputData(int numMonths) {
			this.numMonths = numMonths;
		}
	}
	
	@Override
	protected LoaderOutputData doInBackground(LoaderInputData ...params) {
		// Only the first parameter is read; calling with no parameters throws
		// ArrayIndexOutOfBoundsException.
		final int numMonths = params[0].numMonths;
		
		final OutputVarGoalDataHolder goal = patientDB.selectOutputGoalLimits(MeasurementType.AllBloodGlucose, Units.MillimolPerLiter);
		
		// Cancellation is checked after each query, so a cancelled load returns null instead of a
		// partial result.
		if (isCancelled()) return null;
		final UnitDataHolder percentUnit = patientDB.getUnit(Units.Percent);
		
		if (isCancelled()) return null;
		final ArrayList<ValueDataHolder> chartData = patientDB.selectBloodGlucoseGoalChartData(numMonths);
		
		if (isCancelled()) return null;

		return new LoaderOutputData(goal, percentUnit, chartData);
	}
	
}
