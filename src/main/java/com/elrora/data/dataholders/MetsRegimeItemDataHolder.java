/*
 * Extends an activity row with a MET value and a regime id, and derives energy expenditure from
 * the MET value, body weight and duration. Copying goes through copy, which fills the base fields
 * first and then the two added ones.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class MetsRegimeItemDataHolder extends MetsItemDataDataHolder
{
	private static final long serialVersionUID = 2417178381800062389L;

	private double metsValue;
	public String metsRegimeId;
	
	public MetsRegimeItemDataHolder(String itemIdArg, String itemNameArg, Date dateArg, int durationArg,
			double energyExpenditure, double metsValue, String energyIntensityNameArg, String energyIntensityIdArg, String metsRegimeIdArg)
	{
		// The third argument is the measure event id, which is set to empty here.
		super(itemIdArg, itemNameArg, "", dateArg, durationArg, energyExpenditure, energyIntensityNameArg, energyIntensityIdArg);
		this.metsValue = metsValue;
		metsRegimeId = metsRegimeIdArg;
	}
	
	
	public MetsRegimeItemDataHolder(MetsItemDataDataHolder metItem)
	{
		super(metItem.id, metItem.name, metItem.measureEventId, metItem.date, metItem.duration, metItem.energyExpenditure, metItem.energyIntensityName, metItem.energyIntensityId);
		this.metsRegimeId = "";
		// With metsValue 0, getEnergyExpenditure returns 0 for rows built from a plain item.
		this.metsValue = 0;
	}
	
	// Calculate energy expenditure from MET value and weight.
	public double getEnergyExpenditure(double kgWeight) {
		// Example: MET 8, 70 kg and duration 30 give 8 × 70 × 30 / 60 = 280.
		return ((this.metsValue * kgWeight) * duration) / 60;
	}

	public MetsRegimeItemDataHolder(MetsRegimeItemDataHolder sourceDataHolder)
	{
		super(sourceDataHolder);
		copy(sourceDataHolder);

	}

	public Object clone() {
		return new MetsRegimeItemDataHolder(this);
	}

	public void copy(MetsRegimeItemDataHolder sourceMetsItem)
	{
		super.copy(sourceMetsItem);
		this.metsValue = sourceMetsItem.metsValue;
		this.metsRegimeId = sourceMetsItem.metsRegimeId;
	}
}
