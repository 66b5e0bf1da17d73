/*
 * Adds a meal type string to an energy entry built from a measure event id, time and energy.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class MealEnergyDataHolder extends EnergyDataHolder
{
	public final String mealType;

	public MealEnergyDataHolder(String measureEventID, Date dtTm, double energy, String mealType)
	{
		super(measureEventID, dtTm, energy);
		
		this.mealType = mealType;
	}
}
