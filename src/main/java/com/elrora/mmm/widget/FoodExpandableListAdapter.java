package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.elrora.data.DayDefinitions;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder.NUTRITION_TYPE;
import com.elrora.mmm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class used by the expandable list adapters used to display food in
 * various expandable lists.
 */
public abstract class FoodExpandableListAdapter<S extends NameDataHolder> extends
		ExpandableListAdapter<S, FoodItemDishMealDataHolder> {
	/**
	 * Only CHOCDF, PROCNT and FAT get an entry; any other type looks up null.
	 */
	private final Map<NUTRITION_TYPE, Drawable> macroNutrientDrawables = new HashMap<NUTRITION_TYPE, Drawable>();
	private Drawable waterDrawable;

	/**
	 * Class constructor that calls the super-class constructor and
	 * initializes the drawables.
	 * 
	 * @param context
	 * @param groups
	 * @param items
	 */
	public FoodExpandableListAdapter(Context context, List<S> groups,
			Map<String, List<FoodItemDishMealDataHolder>> items) {
		super(context, groups, items);

		// Runs after the superclass constructor, so the drawables are loaded before subclasses
		// build any view.
		this.init(context);
	}

	/**
	 * Gets a drawable for the inputted nutrient.
	 * 
	 * @param nutrient
	 *           The nutrient to get the drawable for.
	 * @return The drawable.
	 */
	protected final Drawable getMacroNutrientDrawable(NUTRITION_TYPE nutrient) {
		return this.macroNutrientDrawables.get(nutrient);
	}

	/**
	 * Return the water drawable.
	 * 
	 * @return The water nutrient drawable.
	 */
	protected final Drawable getWaterDrawable() {
		return this.waterDrawable;
	}

	/**
	 * Gets a resource id for the inputted DayDefinitions instance.
	 * 
	 * @param meal
	 *           The meal instance that we want the resource id for.
	 * @return A resource id to a string representing the meal, or -1 if there
	 *         is none.
	 */
	protected static int getMealNameResourceId(DayDefinitions meal) {
		// This 0 never reaches the caller: every case and the default overwrite it.
		int result = 0;

		// A null meal throws NullPointerException here, as switching on a null enum does.
		switch (meal) {
			case Breakfast:
				result = R.string.breakfast;
				break;
			case Lunch:
				result = R.string.lunch;
				break;
			case Dinner:
				result = R.string.dinner;
				break;
			case Snack:
				result = R.string.snack;
				break;
			default:
				// Callers must test for -1 before using the result as a string resource id.
				result = -1;
				break;
		}

		return result;
	}

	/**
	 * Initializes the adapter.
	 * 
	 * @param context
	 *           The context the adapter is used in.
	 */
	private void init(Context context) {
		Resources res = context.getResources();

		this.macroNutrientDrawables.put(NUTRITION_TYPE.CHOCDF,
				res.getDrawable(R.drawable.ic_max_nutrition_carb));

		this.macroNutrientDrawables.put(NUTRITION_TYPE.PROCNT,
				res.getDrawable(R.drawable.ic_max_nutrition_prot));

		this.macroNutrientDrawables.put(NUTRITION_TYPE.FAT,
				res.getDrawable(R.drawable.ic_max_nutrition_fat));

		this.waterDrawable = res.getDrawable(R.drawable.ic_max_nutrition_water);
	}
}
