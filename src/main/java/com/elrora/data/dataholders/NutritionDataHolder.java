/*
 * Holds a single nutrient amount, tagged by type, and turns it into energy by multiplying the
 * amount by that type's fixed factor.
 */
package com.elrora.data.dataholders;

import java.io.Serializable;

public class NutritionDataHolder implements Serializable {
	public enum NUTRITION_TYPE {
		/**
		 * ENERC_KCAL has factor 1, so its value passes through getEnergy unchanged.
		 */
		CHOCDF(4.063d), PROCNT(4.063d), FAT(8.843d), ENERC_KCAL(1d);

		private double energyMultiplicator;

		private NUTRITION_TYPE(double energyMultiplicator) {
			this.energyMultiplicator = energyMultiplicator;
		}

		public double getEnergyMultiplicator() {
			return energyMultiplicator;
		}
	};

	private static final long serialVersionUID = 2391527885637198644L;

	public String tagName;

	public NUTRITION_TYPE type;

	public double value;

	public NutritionDataHolder() {

	}

	public NutritionDataHolder(NUTRITION_TYPE type, double value) {
		super();
		this.type = type;
		this.value = value;
	}

	public double getEnergyMultiplicator() {
		return this.type.getEnergyMultiplicator();
	}

	/**
	 * Example: FAT with value 10 gives 10 × 8.843 = 88.43. A null type throws a
	 * NullPointerException, which the no-argument constructor leaves possible.
	 */
	public double getEnergy() {
		return this.value * this.type.getEnergyMultiplicator();
	}
}
