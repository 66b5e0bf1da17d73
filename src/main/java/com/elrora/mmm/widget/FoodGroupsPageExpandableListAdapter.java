package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the food groups page expandable list.
 */
public class FoodGroupsPageExpandableListAdapter extends
		FoodExpandableListAdapter<NameDataHolder> {
	/**
	 * Group tag names double as the keys of the items map, which is how each group finds its
	 * children.
	 */
	public static final String DISHES_GROUP_TAG_NAME = "DISHES_GROUP_TAG_NAME";
	public static final String FOOD_GROUPS_GROUP_TAG_NAME = "FOOD_GROUPS_GROUP_TAG_NAME";
	public static final String NUTRIENTS_GROUP_TAG_NAME = "NUTRIENTS_GROUP_TAG_NAME";
	/**
	 * Tag of the placeholder child shown when there are no dishes; getChildView checks it to style
	 * that row differently.
	 */
	public static final String NO_DISHES_TAG_NAME = "NO_DISHES_TAG_NAME";
	private Drawable addDrawable;
	private Drawable selectDrawable;

	/**
	 * Creates a new instance of this class that has the inputted items set as
	 * children to three groups.
	 * 
	 * @param context
	 *           The context the adapter is used in.
	 * @param dishes
	 *           The list of dishes used for the first group.
	 * @param foodGroups
	 *           The list of food groups used for the second group.
	 * @param nutrients
	 *           The list of nutrients used for the third group.
	 * @return A new instance of this class.
	 */
	public static FoodGroupsPageExpandableListAdapter getInstance(
			Context context, List<FoodItemDishMealDataHolder> dishes,
			List<PrimaryKeyDataHolder> foodGroups,
			List<FoodItemDishMealDataHolder> nutrients) {
		// The order of the adds below fixes group positions: dishes 0, food groups 1, nutrients 2.
		List<NameDataHolder> groups = new ArrayList<NameDataHolder>();
		Map<String, List<FoodItemDishMealDataHolder>> items = new HashMap<String, List<FoodItemDishMealDataHolder>>();
		List<FoodItemDishMealDataHolder> foodGroupsList = new ArrayList<FoodItemDishMealDataHolder>();

		groups.add(new NameDataHolder(
				context.getString(R.string.food_groups_page_dishes_title),
				DISHES_GROUP_TAG_NAME));

		groups.add(new NameDataHolder(
				context.getString(R.string.food_groups_page_food_groups_title),
				FOOD_GROUPS_GROUP_TAG_NAME));

		groups.add(new NameDataHolder(
				context.getString(R.string.food_groups_page_nutrients_title),
				NUTRIENTS_GROUP_TAG_NAME));

		// Food groups are rewrapped as child holders keeping id, name and tag name, so all three
		// groups share one child type.
		for (PrimaryKeyDataHolder group : foodGroups) {
			foodGroupsList.add(new FoodItemDishMealDataHolder(group.id,
					group.name, group.tagName));
		}

		// An empty dish list gets one placeholder child with an empty id, so the dishes group
		// never has zero children. The placeholder goes into the passed list itself, so the
		// caller's list changes too.
		if (dishes.size() < 1) {
			dishes.add(new FoodItemDishMealDataHolder("", context
					.getString(R.string.food_groups_page_no_dishes_text),
					NO_DISHES_TAG_NAME));
		}

		items.put(DISHES_GROUP_TAG_NAME, dishes);
		items.put(FOOD_GROUPS_GROUP_TAG_NAME, foodGroupsList);
		items.put(NUTRIENTS_GROUP_TAG_NAME, nutrients);

		return new FoodGroupsPageExpandableListAdapter(context, groups, items);
	}

	/**
	 * Private class constructor; instances are created through getInstance.
	 * 
	 * @param context
	 * @param groups
	 * @param items
	 */
	private FoodGroupsPageExpandableListAdapter(Context context,
			List<NameDataHolder> groups,
			Map<String, List<FoodItemDishMealDataHolder>> items) {
		super(context, groups, items);

		// Runs after the superclass constructor has loaded the nutrient and water drawables.
		this.init(context);
	}

	/**
	 * Gets a view for the inputted child position. The view will be a list item
	 * for a food, either a dish or a food group and is only being reused if it
	 * is possible.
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
		FoodItemDishMealDataHolder child = (FoodItemDishMealDataHolder) this.getChild(groupPosition,
				childPosition);

		NameDataHolder group = (NameDataHolder) this.getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.food_list_item, null);

			TextView textView = (TextView) convertView
					.findViewById(R.id.food_list_item_text);

			ImageView macroNutritionImageView = (ImageView) convertView
					.findViewById(R.id.food_list_item_max_nutrition);

			ImageView addImageView = (ImageView) convertView
					.findViewById(R.id.food_list_item_add);

			convertView.setTag(new ViewHolder(textView, macroNutritionImageView,
					addImageView));
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		// The group tag is tested before the child tag, so every child of the food groups group
		// takes this branch. Each branch sets the visibility of both image views and the text
		// colour, because a recycled row keeps whatever the previous row set.
		if (group.tagName.equals(FOOD_GROUPS_GROUP_TAG_NAME)) {
			holder.addImageView.setVisibility(View.VISIBLE);
			holder.addImageView.setImageDrawable(this.selectDrawable);
			holder.maxNutritionImageView.setVisibility(View.GONE);

			holder.textView.setTextColor(this.getContext().getResources()
					.getColor(R.color.food_list_item_text_color));
		}
		else if (child.tagName.equals(NO_DISHES_TAG_NAME)) {
			// The placeholder row shows neither icon; its drawables are left as they were, which
			// does not show while both views are gone.
			holder.addImageView.setVisibility(View.GONE);
			holder.maxNutritionImageView.setVisibility(View.GONE);

			holder.textView.setTextColor(this.getContext().getResources()
					.getColor(R.color.no_dishes_item_text_color));
		}
		else {
			Drawable nutritionDrawable = null;
			int visibility = View.VISIBLE;

			// Water is matched by this fixed tag and gets its own icon ahead of the max nutrition
			// check.
			if (child.tagName
					.equals("WATER_NOSUBGROUP_NOGROUP_NODATABASE")) {
				nutritionDrawable = this.getWaterDrawable();
			}
			else if (child.maxNutrition != null) {
				// Types without a map entry give a null drawable, leaving the icon visible but
				// empty.
				nutritionDrawable = this
						.getMacroNutrientDrawable(child.maxNutrition.type);
			}
			else {
				// With no max nutrition the icon is removed from the layout entirely.
				visibility = View.GONE;
			}

			// Resets the add icon, since a recycled food group row would still show the select
			// icon.
			holder.addImageView.setImageDrawable(this.addDrawable);
			holder.maxNutritionImageView.setVisibility(visibility);
			holder.maxNutritionImageView.setImageDrawable(nutritionDrawable);
			holder.addImageView.setVisibility(View.VISIBLE);

			holder.textView.setTextColor(this.getContext().getResources()
					.getColor(R.color.food_list_item_text_color));
		}

		holder.textView.setText(child.name);

		return convertView;
	}

	/**
	 * Initializes the different images.
	 * 
	 * @param context
	 */
	private void init(Context context) {
		Resources res = context.getResources();

		this.addDrawable = res.getDrawable(R.drawable.general_btn_addplus);
		this.selectDrawable = res
				.getDrawable(R.drawable.ic_action_select_list_item);
	}

	/**
	 * Internal class to hold views to reduce the number of times the same view
	 * is found inside the getChildView method.
	 */
	static class ViewHolder {
		public final TextView textView;
		public final ImageView maxNutritionImageView;
		public final ImageView addImageView;

		/**
		 * Class constructor
		 * 
		 * @param textView
		 * @param maxNutritionImageView
		 * @param addImageView
		 */
		public ViewHolder(TextView textView, ImageView maxNutritionImageView,
				ImageView addImageView) {
			this.textView = textView;
			this.maxNutritionImageView = maxNutritionImageView;
			this.addImageView = addImageView;
		}
	}
}
