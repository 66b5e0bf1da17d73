/*
 * Builds and draws an expandable list of meals of one meal type, where each meal is a group of
 * food rows followed by a synthetic "add item" row. getInstance prepares the data first and
 * changes the caller's list and map in place. If there are no meals, it makes one placeholder meal
 * for currentDate; otherwise it gives each meal a name with its date and time. In both cases it
 * appends the add-item row last in every meal's item list. getChildrenCount and getChildView
 * recognise that row by ADD_ITEM_TAG_NAME and hide or restyle it while check boxes are shown.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MealPageExpandableListAdapter extends FoodEditableExpandableListAdapter<MeasureEventDataHolder> {

	// PUBLIC
	public static final String ADD_ITEM_TAG_NAME = "com.elrora.mmm.widget.MealPageExpandableListAdapter.ADD_ITEM_TAG_NAME";

	// PRIVATE
	private Drawable addDrawable;

	/**
	 * Caches the four child views of a row and is stored as the row's tag, so a recycled row is
	 * bound without new findViewById lookups.
	 */
	static class ViewHolder {
		public final TextView nameTextView;
		public final ImageView maxNutritionImageView;
		public final TextView amountTextView;
		public final CheckBox selectedCheckBox;

		public ViewHolder(TextView nameTextView, ImageView maxNutritionImageView,
			TextView amountTextView, CheckBox selectedCheckBox) {
			this.nameTextView = nameTextView;
			this.maxNutritionImageView = maxNutritionImageView;
			this.amountTextView = amountTextView;
			this.selectedCheckBox = selectedCheckBox;
		}
	}

	public static MealPageExpandableListAdapter getInstance(Context context,
															DayDefinitions mealType, Calendar currentDate, List<MeasureEventDataHolder> meals,
															Map<String, List<FoodItemDishMealDataHolder>> mealItems) {

		// No meals yet: a placeholder group is built whose name has only the "dd MMM" date,
		// without the "(HH:mm)" part that createNameString adds.
		if (meals.size() < 1) {
			int mealStringResourceId = FoodExpandableListAdapter.getMealNameResourceId(mealType);

			MeasureEventDataHolder meal = new MeasureEventDataHolder("", "", mealType.getTagName());

			meal.setDtTm(currentDate.getTime());

			// A resource id of -1 means the meal type has no name string, so the name given to the
			// constructor is kept.
			if (mealStringResourceId != -1) {
				meal.name = context.getString(mealStringResourceId)
					+ " " + Utils.formatDate("dd MMM", meal.getDtTm());
			}

			meals.add(meal);

			// The placeholder gets a fresh list holding only the add-item row, so the group shows
			// a single "add" row.
			mealItems.put(meal.tagName, new ArrayList<FoodItemDishMealDataHolder>());

			mealItems.get(meal.tagName).add(new FoodItemDishMealDataHolder("",
				context.getString(R.string.meal_page_add_item_text), ADD_ITEM_TAG_NAME));
		}
		else {
			// Every meal's tagName must already map to a list in mealItems, because the add-item
			// row is appended to that list directly.
			for (MeasureEventDataHolder meal : meals) {
				meal.name = createNameString(context, mealType, meal);

				mealItems.get(meal.tagName).add(new FoodItemDishMealDataHolder("",
					context.getString(R.string.meal_page_add_item_text),
					ADD_ITEM_TAG_NAME));
			}
		}

		return new MealPageExpandableListAdapter(context, meals, mealItems);
	}

	/**
	 * Returns "" when the meal type has no name resource; otherwise returns the name, then the
	 * date as "dd MMM", then the time as "(HH:mm)", e.g. a meal at 08:30 ends in "(08:30)".
	 */
	public static String createNameString(Context context, DayDefinitions mealType,
	                                      MeasureEventDataHolder meal) {
		int mealStringResourceId = FoodExpandableListAdapter.getMealNameResourceId(mealType);
		String name = "";
		if (mealStringResourceId != -1) {
			name = context.getString(mealStringResourceId)
				+ " " + Utils.formatDate("dd MMM", meal.getDtTm()) +
				" (" + Utils.formatDate("HH:mm", meal.getDtTm()) + ")";
		}
		return name;
	}

	private MealPageExpandableListAdapter(Context context, List<MeasureEventDataHolder> groups,
										  Map<String, List<FoodItemDishMealDataHolder>> items) {
		super(context, groups, items);
		init(context);
	}

	/**
	 * Rows react to clicks only when check boxes are hidden, so a tap in selection mode is handled
	 * by the check box alone.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return !getShowCheckBoxes();
	}

	// The trailing "add item" row is hidden while check boxes are shown.
	@Override
	public int getChildrenCount(int groupPosition) {
		// Subtracting one drops exactly the add-item row because getInstance appends it last; e.g.
		// 3 foods plus the add row give 4, and 3 are shown while check boxes are visible.
		return getShowCheckBoxes() ? super.getChildrenCount(groupPosition) - 1 :
			super.getChildrenCount(groupPosition);
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder) getChild(groupPosition, childPosition);
		View childRow = convertView;

		// Inflate only when no recycled row is given; the new holder is attached as the tag that
		// the following line reads back.
		if (childRow == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			childRow = inflater.inflate(R.layout.meal_list_item, null);
			ViewHolder viewHolder = new ViewHolder((TextView) childRow.findViewById(R.id.food_list_item_text),
					(ImageView) childRow.findViewById(R.id.food_list_item_max_nutrition),
				(TextView) childRow.findViewById(R.id.meal_list_item_amount_text),
				(CheckBox) childRow.findViewById(R.id.meal_list_item_check_box));
			childRow.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) childRow.getTag();

		// The listener is replaced on every bind because a recycled row would otherwise report the
		// positions of the item it showed before. isChecked is read after the click has already
		// toggled the box.
		holder.selectedCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();

				toggleSelection(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));

				triggerItemCheckListener(groupPosition, childPosition, isChecked);
			}
		});

		// The add-item row never shows an amount or a check box; its icon and text are also hidden
		// in selection mode.
		if (item.tagName.equals(ADD_ITEM_TAG_NAME)) {
			holder.maxNutritionImageView.setImageDrawable(addDrawable);
			holder.amountTextView.setVisibility(View.GONE);
			holder.selectedCheckBox.setVisibility(View.GONE);
			holder.maxNutritionImageView.setVisibility(getShowCheckBoxes() ? View.GONE : View.VISIBLE);
			holder.nameTextView.setVisibility(getShowCheckBoxes() ? View.GONE : View.VISIBLE);

			holder.nameTextView.setTextColor(
				getContext().getResources().getColor(R.color.add_item_text_color));
		} else {
			// Water items are found by this literal tagName and get the water icon; every other
			// item gets the icon for the type of its maxNutrition.
			if (item.tagName.equals("WATER_NOSUBGROUP_NOGROUP_NODATABASE")) {
				holder.maxNutritionImageView.setImageDrawable(getWaterDrawable());
			} else {
				holder.maxNutritionImageView.setImageDrawable(getMacroNutrientDrawable(item.maxNutrition.type));
			}

			holder.nameTextView.setVisibility(View.VISIBLE);

			holder.maxNutritionImageView.setVisibility(getShowCheckBoxes() ? View.GONE : View.VISIBLE);

			holder.selectedCheckBox.setVisibility(getShowCheckBoxes() ? View.VISIBLE : View.GONE);
			holder.amountTextView.setVisibility(View.VISIBLE);

			holder.nameTextView.setTextColor(
				getContext().getResources().getColor(R.color.food_list_item_text_color));

			NameDataHolder foodUnit = item.getSelectedFoodUnit();
			double amount = item.getAmountInSelectedFoodUnit();

			// When no unit is selected, the first available unit and the gram amount are used
			// instead, so getAvailableFoodUnits must not be empty here.
			if (foodUnit == null) {
				foodUnit = item.getAvailableFoodUnits().get(0);

				amount = item.gramAmount;
			}

			holder.amountTextView.setText(Utils.formatValue(amount, 0) + " " + foodUnit.name);
		}
		// The checked state and name are set for both kinds of row, after the visibility changes
		// above.
		holder.selectedCheckBox.setChecked(getSelected(groupPosition, childPosition));
		holder.nameTextView.setText(item.name);

		return childRow;
	}

	/**
	 * Loads the add icon once per adapter, so getChildView can reuse it for every add-item row.
	 */
	private void init(Context context) {
		Resources resources = context.getResources();

		addDrawable = resources.getDrawable(R.drawable.general_btn_addplus);
	}
}
