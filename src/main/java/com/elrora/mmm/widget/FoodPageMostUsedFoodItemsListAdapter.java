package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the most used food items list located on the food-page.
 */
public class FoodPageMostUsedFoodItemsListAdapter extends
		FoodExpandableListAdapter<DayDefinitionDataHolder> {
	/**
	 * One icon per meal; any other DayDefinitions value looks up null and hides the group icon.
	 */
	private final Map<DayDefinitions, Drawable> mealDrawables = new HashMap<DayDefinitions, Drawable>();

	/**
	 * Class constructor that calls the super-class constructor and
	 * initializes the meal drawables.
	 * 
	 * @param context
	 * @param meals
	 * @param foodItems
	 */
	public FoodPageMostUsedFoodItemsListAdapter(Context context,
			List<DayDefinitionDataHolder> meals,
			Map<String, List<FoodItemDishMealDataHolder>> foodItems) {
		super(context, meals, foodItems);

		// Runs after the superclass constructor has loaded the nutrient and water drawables.
		this.init(context);
	}

	/**
	 * Gets a view for the inputted child position.
	 * 
	 * @param groupPosition
	 *           The group that is the parent of the child view.
	 * @param childPosition
	 *           The position of the child to get the view for.
	 * @param isLastChild
	 *           A boolean that is true if the child view is the last one in the
	 *           list.
	 * @param convertView
	 *           The view to be reused if possible.
	 * @param parent
	 *           The parent that the view will belong to.
	 * @return A view for the inputted child position, either a view to be reused
	 *         or a new view.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder) this.getChild(groupPosition,
				childPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.food_list_item, null);

			TextView textView = (TextView) convertView
					.findViewById(R.id.food_list_item_text);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.food_list_item_max_nutrition);

			// The same holder class serves child and group rows, each filled from its own layout's
			// views.
			convertView.setTag(new ViewHolder(textView, imageView));
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		Drawable nutrientDrawable = null;

		// Water is matched by this fixed tag ahead of the max nutrition check.
		if (item.tagName
				.equals("WATER_NOSUBGROUP_NOGROUP_NODATABASE")) {
			nutrientDrawable = this.getWaterDrawable();
		}
		else if (item.maxNutrition != null) {
			nutrientDrawable = this
					.getMacroNutrientDrawable(item.maxNutrition.type);
		}

		// A null drawable clears the icon, so a recycled row does not keep the previous item's
		// icon. Visibility is never changed for child rows.
		holder.imageView.setImageDrawable(nutrientDrawable);
		holder.textView.setText(item.name);

		return convertView;
	}

	/**
	 * Gets a view for the inputted group position. The view shows the meal name
	 * as title, or a blank title if the meal has no name, and the meal icon if
	 * there is one.
	 * 
	 * @param groupPosition
	 *           The position of the group to get the view for.
	 * @param isExpanded
	 *           Boolean that is true if the group is currently expanded.
	 * @param convertView
	 *           View that can be reused if possible.
	 * @param parent
	 *           The parent that the view will belong to.
	 * @return A view for the inputted group that was either reused or created now.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		DayDefinitionDataHolder group = (DayDefinitionDataHolder) this.getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.list_group_item_ex, null);

			TextView textView = (TextView) convertView
					.findViewById(R.id.list_group_item_ex_text);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.list_group_item_ex_icon);

			convertView.setTag(new ViewHolder(textView, imageView));
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		// The meal comes from the group's tag name, not from its position.
		DayDefinitions meal = DayDefinitions.getTypeByTagName(group.tagName);
		Drawable drawable = this.mealDrawables.get(meal);
		int textResourceId = getGroupTextResourceId(meal);

		// A meal with no matching string gets an empty title instead of a failed resource lookup.
		if (textResourceId == -1) {
			holder.textView.setText(null);
		}
		else {
			holder.textView.setText(textResourceId);
		}

		if (drawable == null) {
			// INVISIBLE keeps the icon's space, so the row layout is the same with or without a
			// meal icon.
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		else {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageDrawable(drawable);
		}

		return convertView;
	}

	/**
	 * Initializes the meal drawables.
	 * 
	 * @param context
	 */
	private void init(Context context) {
		Resources res = context.getResources();

		this.mealDrawables.put(DayDefinitions.Breakfast,
				res.getDrawable(R.drawable.general_symbol_list_breakfast));

		this.mealDrawables.put(DayDefinitions.Lunch,
				res.getDrawable(R.drawable.general_symbol_list_lunch));

		this.mealDrawables.put(DayDefinitions.Snack,
				res.getDrawable(R.drawable.general_symbol_list_snack));

		this.mealDrawables.put(DayDefinitions.Dinner,
				res.getDrawable(R.drawable.general_symbol_list_dinner));
	}

	/**
	 * Gets the string resource id relative to the text on groups for the
	 * inputted meal type.
	 * 
	 * @param mealType
	 *           The meal type who's group text is to be retrieved.
	 * @return The resource id for the string, or -1 if there is none.
	 */
	private static int getGroupTextResourceId(DayDefinitions mealType) {
		// Starting at -1 means any meal not listed, including the default case, yields -1, which
		// getGroupView checks for.
		int result = -1;

		// A null meal throws NullPointerException here.
		switch (mealType) {
			case Breakfast:
				result = R.string.food_page_most_used_food_item_group_breakfast;
				break;
			case Lunch:
				result = R.string.food_page_most_used_food_item_group_lunch;
				break;
			case Dinner:
				result = R.string.food_page_most_used_food_item_group_dinner;
				break;
			case Snack:
				result = R.string.food_page_most_used_food_item_group_snack;
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * Internal class to hold views to reduce the number of times the same view
	 * is found inside the getChildView and getGroupView methods.
	 */
	static class ViewHolder {
		public final TextView textView;
		public final ImageView imageView;

		/**
		 * Class constructor
		 * 
		 * @param textView
		 * @param imageView
		 */
		public ViewHolder(TextView textView, ImageView imageView) {
			this.textView = textView;
			this.imageView = imageView;
		}
	}
}
