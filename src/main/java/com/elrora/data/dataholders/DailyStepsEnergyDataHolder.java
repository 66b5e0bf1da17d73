/*
 * Energy entry that also carries a day's step count.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class DailyStepsEnergyDataHolder extends EnergyDataHolder {
	public int numberOfSteps;
	
	public DailyStepsEnergyDataHolder(int numberOfStepsArg, double energyValueArg, String measureEventIdArg, Date dtTm) {
		// The constructor takes steps and energy first, then reorders them for the parent: id,
		// time, energy.
		super(measureEventIdArg, dtTm, energyValueArg);
		numberOfSteps = numberOfStepsArg;
	}
}
