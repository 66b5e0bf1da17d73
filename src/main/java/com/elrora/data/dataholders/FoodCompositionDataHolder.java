/*
 * Running sums of food amount in grams, total energy, and fat, protein and carbohydrate energy,
 * built up by the add methods. The getters turn these sums into grams, shares of total energy, or
 * energy per gram. A getter returns the raw sum instead of dividing when its divisor is zero by
 * DataUtils.doubleEquals. toNutritions packs the per-gram and per-100-gram values into
 * NutritionDataHolder entries.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to sum up and calculate the nutritions.
 */
public class FoodCompositionDataHolder implements Serializable {
	private static final long serialVersionUID = 3827903183448745327L;

	/**
	 * Every field starts at zero, only grows through the add methods, and is never reset.
	 */
	private double gramAmount = 0;
	private double totalEnergy = 0;
	
	private double fatEnergy = 0;
	private double protEnergy = 0;
	private double carbEnergy = 0;

	public double getTotalEnergy() {
		return totalEnergy;
	}

	public void addTotalEnergy(double totalEnergy) {
		this.totalEnergy += totalEnergy;
		
	}
	
	public double getGramAmount() {
		return gramAmount;
	}

	public void addGramAmount(double gramAmount) {
		this.gramAmount += gramAmount;
	}
	
	/**
	 * Turns accumulated fat energy back into grams by dividing by the FAT multiplier from
	 * NutritionDataHolder.
	 */
	public double getFatGram() {
		return fatEnergy  / NutritionDataHolder.NUTRITION_TYPE.FAT.getEnergyMultiplicator();
	}
	
	public double getCarbGram() {
		return carbEnergy  /  NutritionDataHolder.NUTRITION_TYPE.CHOCDF.getEnergyMultiplicator();
	}
	
	public double getProtGram() {
		return protEnergy  /  NutritionDataHolder.NUTRITION_TYPE.PROCNT.getEnergyMultiplicator();
	}
	
	
	/**
	 * Fat's share of total energy: 90 fat of 300 total gives 0.3. With zero total, the raw fat
	 * energy is returned.
	 */
	public double getFatEnergyDistr() {
		return DataUtils.doubleEquals(totalEnergy, 0)?fatEnergy :fatEnergy / totalEnergy;
	}
	
	public void addFatEnergy(double fat) {
		fatEnergy += fat;
	}
	
	public double getProtEnergyDistr() {
		return DataUtils.doubleEquals(totalEnergy, 0)? protEnergy: protEnergy / totalEnergy;
	}
	
	public void addProtEnergy(double prot) {
		protEnergy  += prot;
	}
	
	public double getCarbEnergyDistr() {
		return DataUtils.doubleEquals(totalEnergy, 0)?carbEnergy :carbEnergy / totalEnergy;
	}

	public void addCarbEnergy(double carb) {
		carbEnergy  += carb;
	}
	
	
	/**
	 * Fat energy per gram of food: 90 over 200 g gives 0.45. With a zero amount, the raw sum is
	 * returned.
	 */
	public double getFatEnergy() {
		return DataUtils.doubleEquals(gramAmount, 0)?fatEnergy:fatEnergy / gramAmount;
	}
	
	
	public double getProtEnergy() {
		return DataUtils.doubleEquals(gramAmount, 0)?protEnergy:protEnergy / gramAmount;
	}

	
	public double getCarbEnergy() {
		return DataUtils.doubleEquals(gramAmount, 0)?carbEnergy:carbEnergy / gramAmount;
	}

	
	
	/**
	 * Builds four entries in order: carbohydrate, protein, fat, energy. The first three hold
	 * energy per gram.
	 */
	public List<NutritionDataHolder> toNutritions(){
		List<NutritionDataHolder> nutritionList = new ArrayList<NutritionDataHolder>();
		NutritionDataHolder nutrition = new NutritionDataHolder();
		nutrition.type = NutritionDataHolder.NUTRITION_TYPE.CHOCDF;
		nutrition.value = getCarbEnergy();
		nutritionList.add(nutrition);
		
		nutrition = new NutritionDataHolder();
		nutrition.type = NutritionDataHolder.NUTRITION_TYPE.PROCNT;
		nutrition.value = getProtEnergy();
		nutritionList.add(nutrition);
		
		nutrition = new NutritionDataHolder();
		nutrition.type = NutritionDataHolder.NUTRITION_TYPE.FAT;
		nutrition.value = getFatEnergy();
		nutritionList.add(nutrition);
		
		nutrition = new NutritionDataHolder();
		nutrition.type = NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL;
		// Total energy is scaled to per 100 g: 300 over 200 g gives 300 / 2 = 150. With a zero
		// amount, the raw total is used.
		if(DataUtils.doubleEquals(gramAmount, 0)){
			nutrition.value = (totalEnergy);
		}else{
			nutrition.value = (totalEnergy / (gramAmount / 100));
		}
		nutritionList.add(nutrition);
		
		return nutritionList;
	}
	
}
