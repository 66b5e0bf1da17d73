/*
 * Holds one food, dish or meal entry: its gram amount, a set of food units with gram conversion
 * factors, and its nutrients. foodUnits and foodUnitConversions are parallel lists that are
 * extended together here. Unit lookups go through indexOfFoodUnit by tagName, and conversions
 * multiply or divide by the factor at the matched index. Nutrients pass through addNutrition,
 * which keeps energy in its own field and tracks the entry with the highest energy. getTotalEnergy
 * sums child items recursively when isMyDish is set, and otherwise scales per-100 g energy by
 * gramAmount.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.tables.FoodItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Food item object with information about which food and nutrition
 * units it has as well as any added nutrition.
 */
public class FoodItemDishMealDataHolder extends PrimaryKeyDataHolder implements Cloneable
{
	private static final long serialVersionUID = 1717209391819159253L;

	public double serveSize;
	public double gramAmount;
	public boolean isMyDish;
	public ArrayList<FoodItemDishMealDataHolder> foodItems;
	public NutritionDataHolder maxNutrition;
	public String mealDefinitionId;
	
	/**
	 * Index into both parallel unit lists; it starts at 0, the gram unit.
	 */
	private int selectedFoodUnitIndex;
	public final ArrayList<NameDataHolder> foodUnits;
	public final ArrayList<Double> foodUnitConversions;
	private ArrayList<NutritionDataHolder> nutrients;
	/**
	 * Energy per 100 g, set from an ENERC_KCAL nutrient or from setEnergy, and kept out of the
	 * nutrients list.
	 */
	private double energy;

	public FoodItemDishMealDataHolder(String id, String name, String tagName)
	{
		super(id, name, tagName);
		foodUnits = new ArrayList<NameDataHolder>();
		foodUnitConversions = new ArrayList<Double>();
		foodItems = new ArrayList<FoodItemDishMealDataHolder>();
		nutrients = new ArrayList<NutritionDataHolder>();

		// Add gram as a unit as it will always have the conversion factor 1
		foodUnits.add(new NameDataHolder(FoodItem.gramFoodUnit));
		foodUnitConversions.add(1.0);
		selectedFoodUnitIndex = 0;
	}

	public List<NutritionDataHolder> getNutrients()
	{
		return nutrients;
	}

	public void setNutrients(List<NutritionDataHolder> nutrients)
	{
		// The old list is replaced, not appended to. Each entry goes through addNutrition, so an
		// ENERC_KCAL entry sets energy instead of being listed. maxNutrition is reset here.
		this.nutrients = new ArrayList<NutritionDataHolder>();
		this.maxNutrition = null;

		for (NutritionDataHolder nutrition : nutrients) {
			addNutrition(nutrition);
		}
	}

	/**
	 * Converts an amount in the given unit to grams, e.g. 2 of a unit with factor 30 gives 60;
	 * throws if the unit's tagName is not in the list.
	 */
	public double getGramAmount(double amount, NameDataHolder foodUnit)
	{
		int index = indexOfFoodUnit(foodUnit);
		
		if (index == -1) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		
		return foodUnitConversions.get(index) * amount;
	}

	public double getAmountInFoodUnit(double gramAmount, NameDataHolder foodUnit)
	{
		int index = indexOfFoodUnit(foodUnit);
		
		if (index == -1) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		
		// Inverse of getGramAmount: 60 g in a unit with factor 30 gives 2.
		return gramAmount / foodUnitConversions.get(index);
	}

	public double getAmountInSelectedFoodUnit()
	{
		double amount = gramAmount;
		// An out-of-range index leaves the value in grams rather than throwing.
		if (selectedFoodUnitIndex > -1 && selectedFoodUnitIndex < foodUnits.size()) {
			amount /= foodUnitConversions.get(selectedFoodUnitIndex);
		}
		return amount;
	}

	/**
	 * Add new nutrition.
	 * If it is ENERC_KCAL it will set the energy value, else it will be added to the nutrients array.
	 * @param nutrition
	 */
	public void addNutrition(NutritionDataHolder nutrition)
	{
		if (nutrition.type == NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL) {
			// Keep energy
			energy = nutrition.value;
		}
		else {
			// Only non-energy entries compete for maxNutrition; on a tie the earlier entry is
			// kept.
			if (maxNutrition == null || nutrition.getEnergy() > maxNutrition.getEnergy()) {
				maxNutrition = nutrition;
			}
			nutrients.add(nutrition);
		}
	}

	public void addFoodUnit(NameDataHolder unit, double conversionFactor)
	{
		// Skip grams as it is always the first entry
		if (!unit.tagName.equals(Units.Gram.getTagName())) {
			foodUnits.add(unit);
			foodUnitConversions.add(conversionFactor);
		}
	}

	public void setSelectedFoodUnitIndex(int index)
	{
		if (index < 0 || index >= foodUnits.size()) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		
		selectedFoodUnitIndex = index;
	}
	
	public void setSelectedFoodUnit(NameDataHolder foodUnit)
	{
		int index = indexOfFoodUnit(foodUnit);
		
		if (index == -1) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		
		selectedFoodUnitIndex = index;
	}
	
	public List<NameDataHolder> getAvailableFoodUnits()
	{
		return foodUnits;
	}

	public NameDataHolder getSelectedFoodUnit()
	{
		// Null only if the unit list was emptied, since the constructor adds gram.
		return (foodUnits.size() < 1 ? null : foodUnits.get(selectedFoodUnitIndex));
	}
	
	private int indexOfFoodUnit(NameDataHolder foodUnit)
	{
		int index = -1;
		
		for (int i = 0; i < foodUnits.size(); i++)
		{
			// Returns the first match by tagName, or -1 if there is none; a null foodUnit throws
			// NullPointerException.
			if (foodUnits.get(i).tagName.equals(foodUnit.tagName))
			{
				index = i;
				break;
			}
		}
		
		return index;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean retVal = false;

		if(o instanceof FoodItemDishMealDataHolder)
		{
			FoodItemDishMealDataHolder compareTo = (FoodItemDishMealDataHolder)o;

			// Matches on tagName, name and gram amount; id and nutrients are not compared.
			if ((tagName == null || tagName.equals(compareTo.tagName))
				&& (name == null || name.equals(compareTo.name))
				&& DataUtils.doubleEquals(gramAmount, compareTo.gramAmount))
			{
				retVal = true;
			}
		}

		return retVal;
	}

	public double getTotalEnergy()
	{
		// Dishes add up their items' totals recursively, so a nested dish contributes its own
		// children's energy.
		if (isMyDish) {
			double totalEnergy = 0;
			for (FoodItemDishMealDataHolder item : foodItems) {
				totalEnergy += item.getTotalEnergy();
			}
			return totalEnergy;
		}
		else {
			// value is per 100g!
			return (energy * gramAmount) / 100.0;
		}
	}

	/***
	 * Set the energy
	 * 
	 * @param energy
	 */
	public void setEnergy(double energy)
	{
		this.energy = energy;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	public Object clone() {
		FoodItemDishMealDataHolder object = new FoodItemDishMealDataHolder(this.id, this.name, this.tagName);
		// Clears the gram entry the constructor added so the copied lists line up index for index;
		// the lists are new, but their elements are shared with the source.
		object.foodUnits.clear();
		object.foodUnits.addAll(this.foodUnits);
		object.foodUnitConversions.clear();
		object.foodUnitConversions.addAll(this.foodUnitConversions);
		object.selectedFoodUnitIndex = this.selectedFoodUnitIndex;
		object.serveSize = this.serveSize;
		object.gramAmount = this.gramAmount;
		object.isMyDish = this.isMyDish;
		object.foodItems.addAll(this.foodItems);
		object.nutrients.addAll(this.nutrients);
		object.maxNutrition = this.maxNutrition;
		object.mealDefinitionId = this.mealDefinitionId;
		object.energy = this.energy;

		return object;
	}
}
