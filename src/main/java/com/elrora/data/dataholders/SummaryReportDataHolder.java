/*
 * Groups the expected and registered summary data with a walked distance for one report. Neither
 * constructor sets the two goal flags, so they start false.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

public class SummaryReportDataHolder {

	public SummaryDataHolder expectedSummaryData;
	public SummaryDataHolder registredSummaryData;
	public ValueUnitDataHolder distanceWalked;
	public boolean weightGoalEnabled;
	public boolean bloodGlucoseGoalEnabled;
	
	public SummaryReportDataHolder(Units distanceWalkedUnit, Units weightUnit, Units exerciseEnergyUnit,
			Units foodEnergyUnit) {
		// Both summaries get the same three units, and the walked distance starts at zero in its
		// own unit.
		this(
			new SummaryDataHolder(weightUnit, exerciseEnergyUnit, foodEnergyUnit),
			new SummaryDataHolder(weightUnit, exerciseEnergyUnit, foodEnergyUnit),
			new ValueUnitDataHolder(distanceWalkedUnit));
	}

	/**
	 * Registered data comes before expected here, the reverse of the field order, so arguments
	 * must follow this order.
	 */
	public SummaryReportDataHolder(SummaryDataHolder registredSummaryData,
			SummaryDataHolder expectedSummaryData, ValueUnitDataHolder distanceWalked) {
		this.registredSummaryData = registredSummaryData;
		this.expectedSummaryData = expectedSummaryData;
		this.distanceWalked = distanceWalked;
	}
	
}
