package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder.NUTRITION_TYPE;
import com.elrora.mmm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Array adapter used for the food items list.
 */
public class FoodItemsPageListArrayAdapter extends
		ArrayAdapter<FoodItemDishMealDataHolder> {
	/**
	 * Holds only CHOCDF, PROCNT and FAT, with no water entry, so any other type takes the
	 * hidden-icon branch below.
	 */
	private final Map<NUTRITION_TYPE, Drawable> macroNutrientDrawables = new HashMap<NUTRITION_TYPE, Drawable>();

	/**
	 * Class constructor
	 * 
	 * @param context
	 * @param layoutId
	 * @param foodItems
	 */
	protected FoodItemsPageListArrayAdapter(Context context, int layoutId,
			List<FoodItemDishMealDataHolder> foodItems) {
		super(context, layoutId, foodItems);

		this.init(context);
	}

	/**
	 * Class constructor that calls the superclass constructor with the default
	 * food list item layout.
	 * 
	 * @param context
	 * @param foodItems
	 */
	public FoodItemsPageListArrayAdapter(Context context,
			List<FoodItemDishMealDataHolder> foodItems) {
		this(context, R.layout.food_list_item_base, foodItems);
	}

	/**
	 * Retrieves a view for the inputted position.
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		FoodItemDishMealDataHolder item = this.getItem(position);

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.food_list_item_base, null);

			TextView textView = (TextView) row
					.findViewById(R.id.food_list_item_text);

			ImageView imageView = (ImageView) row
					.findViewById(R.id.food_list_item_max_nutrition);

			ViewHolder viewHolder = new ViewHolder(textView, imageView);

			row.setTag(viewHolder);

		}

		ViewHolder holder = (ViewHolder) row.getTag();

		// Every item must carry a max nutrition value, since its type is read here without a
		// check.
		Drawable maxNutritionDrawable = this.getMacroNutrientDrawable(item.maxNutrition.type);

		holder.textView.setText(item.name);

		if (maxNutritionDrawable == null) {
			// INVISIBLE rather than GONE keeps the icon's space in the row.
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		else {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageDrawable(maxNutritionDrawable);
		}

		return row;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Reports every row as enabled, so every row can be selected.
		return true;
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
	}

	/**
	 * Internal class to hold views to reduce the number of times the same view
	 * is found inside the getView method.
	 */
	static class ViewHolder {
		public TextView textView;
		public ImageView imageView;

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
