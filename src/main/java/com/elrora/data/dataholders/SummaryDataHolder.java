/*
 * Holds summary figures: registration and exercise counts, pedometer steps, weight loss, energy
 * totals and averages with their units, food energy distribution, a blood glucose goal and average
 * weight. One constructor builds an empty summary from three units; the other takes every value
 * except the blood glucose goal and average weight.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

public class SummaryDataHolder {
	public int totalRegistrations;
	public ValueUnitDataHolder weightLoss;
	public int numExercises;
	public int numPedometerSteps;
	public ValueUnitDataHolder totalExerciseEnergy;
	public ValueUnitDataHolder totalFoodEnergy;
	public ValueUnitDataHolder averageFoodEnergy;
	public FoodCompositionDataHolder foodEnergyDistribution;
	public double bloodGlucoseGoalValue;
	/**
	 * Neither constructor sets this or bloodGlucoseGoalValue, so they start as null and 0.0.
	 */
	public ValueUnitDataHolder averageWeight;

	public SummaryDataHolder(Units weightUnit, Units exerciseEnergyUnit, Units foodEnergyUnit) {
		// All counts start at 0. The total and average food energy get separate holder objects
		// even though both use foodEnergyUnit, so changing one does not change the other.
		this(0, new ValueUnitDataHolder(weightUnit), 0, 0, 
				new ValueUnitDataHolder(exerciseEnergyUnit), 
				new ValueUnitDataHolder(foodEnergyUnit), 
				new ValueUnitDataHolder(foodEnergyUnit),
				new FoodCompositionDataHolder()
				);
	}
	
	public SummaryDataHolder(int totalRegistrations, ValueUnitDataHolder weightLoss, int numExercises,
			int numPedometerSteps, ValueUnitDataHolder totalExerciseEnergy, ValueUnitDataHolder totalFoodEnergy,
			ValueUnitDataHolder averageFoodEnergy, FoodCompositionDataHolder foodEnergyDistribution) {
		super();
		this.totalRegistrations = totalRegistrations;
		this.weightLoss = weightLoss;
		this.numExercises = numExercises;
		this.numPedometerSteps = numPedometerSteps;
		this.totalExerciseEnergy = totalExerciseEnergy;
		this.totalFoodEnergy = totalFoodEnergy;
		this.averageFoodEnergy = averageFoodEnergy;
		this.foodEnergyDistribution = foodEnergyDistribution;
	}
}
