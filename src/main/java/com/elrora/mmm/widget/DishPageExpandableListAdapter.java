/*
 * Backs a dish editing page with an expandable list of two groups: the dish's food items followed
 * by a trailing add-item row, and a name group that starts with no children. The static factory
 * builds the group and child collections and hands them to the parent adapter. This class keeps a
 * reference to the dish, so adding or removing a food item updates the list, the dish's item list
 * and its gram total together. Selection mode, read through getShowCheckBoxes, hides the add row
 * from the child count, swaps icons for checkboxes and makes children non-selectable.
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

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DishPageExpandableListAdapter extends FoodEditableExpandableListAdapter<NameDataHolder> {
    public static final String DISH_CONTENT_GROUP_TAG_NAME = "DISH_CONTENT_GROUP_TAG_NAME";
    public static final String DISH_NAME_GROUP_TAG_NAME = "DISH_NAME_GROUP_TAG_NAME";
    public static final String ADD_ITEM_TAG_NAME = "com.elrora.mmm.widget.DishPageExpandableListAdapter.ADD_ITEM_TAG_NAME";

    /**
     * Dish being edited, either the caller's dish or a fresh one made by the factory; addItem and
     * removeItem mutate it in place.
     */
    private final FoodItemDishMealDataHolder dish;
    private Drawable addDrawable;

    /**
     * Children are keyed by group tag name, so each group's tag must match a key in the map given
     * to the parent constructor. A null dish yields a new empty dish flagged as the user's own,
     * and its content group then holds only the add row.
     */
    public static DishPageExpandableListAdapter getInstance(Context context, FoodItemDishMealDataHolder dish) {
        List<NameDataHolder> groups = new ArrayList<NameDataHolder>();
        Map<String, List<FoodItemDishMealDataHolder>> items = new HashMap<String, List<FoodItemDishMealDataHolder>>();

        // Add first group - content
        groups.add(new NameDataHolder(context.getString(R.string.dish_page_list_content_group_text),
                DISH_CONTENT_GROUP_TAG_NAME));
        // Add second group - name
        groups.add(new NameDataHolder(context.getString(R.string.dish_page_list_name_group_text),
                DISH_NAME_GROUP_TAG_NAME));

        // Add data to groups
        items.put(DISH_CONTENT_GROUP_TAG_NAME, new ArrayList<FoodItemDishMealDataHolder>());
        items.put(DISH_NAME_GROUP_TAG_NAME, new ArrayList<FoodItemDishMealDataHolder>());

        // Fill the content group from the dish, or create a new dish
        if (dish != null) {
            // The list holds the same item objects as the dish, so a change to an item shows in
            // both.
            for (FoodItemDishMealDataHolder item : dish.foodItems) {
                items.get(DISH_CONTENT_GROUP_TAG_NAME).add(item);
            }
        } else {
            dish = new FoodItemDishMealDataHolder("", "", "");
            dish.isMyDish = true;
        }

        // Add 'add item' button
        items.get(DISH_CONTENT_GROUP_TAG_NAME).add(new FoodItemDishMealDataHolder("",
                context.getString(R.string.dish_page_list_add_item_text), ADD_ITEM_TAG_NAME));

        // The add row is appended after the dish's items, so it is the last child of the content
        // group; addItem and getChildrenCount rely on that position.
        return new DishPageExpandableListAdapter(context, dish, groups, items);
    }

    private DishPageExpandableListAdapter(Context context, FoodItemDishMealDataHolder dish, List<NameDataHolder> groups,
                                          Map<String, List<FoodItemDishMealDataHolder>> items) {
        super(context, groups, items);
        this.dish = dish;
        init(context);
    }

    /**
     * Outside selection mode, the insertion index of count minus one is the add row's index, so
     * the new item goes just before it. With three food items plus the add row, the count is 4 and
     * the item lands at index 3. The dish's gram total and item list change only when the parent
     * reports success, and only then is the list redrawn.
     */
    public boolean addItem(FoodItemDishMealDataHolder item) {
        boolean result = addItem(DISH_CONTENT_GROUP_TAG_NAME, item,
                getChildrenCount(getGroupPosition(DISH_CONTENT_GROUP_TAG_NAME)) - 1);
        if (result) {
            // Update the gram amount
            dish.gramAmount += item.gramAmount;
            // Keep internal list in sync
            dish.foodItems.add(item);
            // Reload the list
            notifyDataSetChanged();
        }
        return result;
    }

    /**
     * The gram total is reduced and the item removed from the dish without checking the parent's
     * removal, so the item passed must be one the dish holds.
     */
    public void removeItem(FoodItemDishMealDataHolder item) {
        removeItem(DISH_CONTENT_GROUP_TAG_NAME, item);
        // Update the gram amount
        dish.gramAmount -= item.gramAmount;
        // Keep internal list in sync
        dish.foodItems.remove(item);
        // Reload the list
        notifyDataSetChanged();
    }

    /**
     * In selection mode getChildrenCount already leaves out the add row, so any child is a food
     * item. Otherwise the add row is counted, so more than one child is needed: one food item plus
     * the add row gives 2, which is more than 1. A content group reported at a negative position
     * gives false.
     */
    public boolean hasFoodItems() {
        boolean result = true;
        if (getGroupPosition(DISH_CONTENT_GROUP_TAG_NAME) > -1) {
            // Don't count the add item button
            result = getChildrenCount(getGroupPosition(DISH_CONTENT_GROUP_TAG_NAME)) > (getShowCheckBoxes() ? 0 : 1);
        } else {
            result = false;
        }
        return result;
    }

    public FoodItemDishMealDataHolder getDish() {
        return dish;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NameDataHolder group = (NameDataHolder) getGroup(groupPosition);

        View groupRow = convertView;

        // Rows are inflated once and then recycled through convertView; the tag caches the label
        // TextView so rebinding skips the view lookup.
        if (groupRow == null) {
            LayoutInflater groupInflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupRow = groupInflater.inflate(R.layout.dish_list_group_item, null);

            // Save view holder
            groupRow.setTag((TextView) groupRow.findViewById(R.id.non_expandable_list_group_item_text));
        }

        TextView holder = (TextView) groupRow.getTag();
        holder.setText(group.name);

        return groupRow;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder) getChild(groupPosition, childPosition);

        View childRow = convertView;

        if (childRow == null) {
            LayoutInflater childInflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childRow = childInflater.inflate(R.layout.dish_list_item, null);

            // Save the view holder
            childRow.setTag(new ViewHolder((TextView) childRow.findViewById(R.id.food_list_item_text),
                    (ImageView) childRow.findViewById(R.id.food_list_item_max_nutrition),
                    (TextView) childRow.findViewById(R.id.meal_list_item_amount_text),
                    (CheckBox) childRow.findViewById(R.id.meal_list_item_check_box),
                    childRow.findViewById(R.id.meal_list_item_base_item)));
        }

        // Update frame
        ViewHolder holder = (ViewHolder) childRow.getTag();

        // Set/modify information specific to the information type
        if (item.tagName.equals(ADD_ITEM_TAG_NAME)) {
            // The add row shows the plus icon in place of a nutrient icon and never shows an
            // amount or checkbox; in selection mode its icon and label are hidden as well.
            holder.maxNutritionImageView.setImageDrawable(addDrawable);
            holder.amountTextView.setVisibility(View.GONE);
            holder.selectedCheckBox.setVisibility(View.GONE);
            holder.maxNutritionImageView.setVisibility(getShowCheckBoxes() ? View.GONE : View.VISIBLE);
            holder.nameTextView.setVisibility(getShowCheckBoxes() ? View.GONE : View.VISIBLE);
            holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.add_item_text_color));
            holder.baseView.setVisibility(View.VISIBLE);
        } else {
            // Water rows get their own icon; every other item uses the icon for its dominant
            // macronutrient type.
            if (item.tagName.equals("WATER_NOSUBGROUP_NOGROUP_NODATABASE")) {
                holder.maxNutritionImageView.setImageDrawable(getWaterDrawable());
            } else {
                holder.maxNutritionImageView.setImageDrawable(getMacroNutrientDrawable(item.maxNutrition.type));
            }
            holder.nameTextView.setVisibility(View.VISIBLE);
            holder.maxNutritionImageView.setVisibility(getShowCheckBoxes() ? View.GONE : View.VISIBLE);
            holder.selectedCheckBox.setVisibility(getShowCheckBoxes() ? View.VISIBLE : View.GONE);
            holder.amountTextView.setVisibility(View.VISIBLE);
            holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.food_list_item_text_color));

            // Set the amount in the correct unit
            NameDataHolder foodUnit = item.getSelectedFoodUnit();
            double amount = item.getAmountInSelectedFoodUnit();
            // Without a selected unit, the row shows the gram amount labelled with the first of
            // the item's available units, so that list must not be empty.
            if (foodUnit == null) {
                foodUnit = item.getAvailableFoodUnits().get(0);
                amount = item.gramAmount;
            }
            holder.amountTextView.setText(Utils.formatValue(amount, 0) + " " + foodUnit.name);

            // The listener is replaced on every bind so a recycled row reports the positions it
            // currently shows; group and child are packed into one long key for the selection set.
            holder.selectedCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    toggleSelection(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    triggerItemCheckListener(groupPosition, childPosition, checked);
                }
            });

            holder.baseView.setVisibility(View.VISIBLE);
        }

        // Checked state is set again on every bind because a recycled row still carries the
        // previous row's checkbox state.
        holder.selectedCheckBox.setChecked(getSelected(groupPosition, childPosition));

        holder.nameTextView.setText(item.name);

        return childRow;
    }

    /**
     * Runs from the constructor, so the add icon is loaded before any row can be bound.
     */
    private void init(Context context) {
        Resources resources = context.getResources();
        addDrawable = resources.getDrawable(R.drawable.general_btn_addplus);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int result;
        // In selection mode, hide the add button of the content group
        if (getGroupPosition(DISH_CONTENT_GROUP_TAG_NAME) == groupPosition && getShowCheckBoxes()) {
            result = super.getChildrenCount(groupPosition) - 1;
        } else {
            result = super.getChildrenCount(groupPosition);
        }
        return result;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // In selection mode no child is selectable, so the list does not treat row taps as child
        // clicks.
        return !getShowCheckBoxes();
    }

    /**
     * Caches a child row's views; baseView is the row's container and is made visible on each
     * bind.
     */
    static class ViewHolder {
        public final TextView nameTextView;
        public final ImageView maxNutritionImageView;
        public final TextView amountTextView;
        public final CheckBox selectedCheckBox;
        public final View baseView;

        public ViewHolder(TextView foodTextView, ImageView maxNutritionImageView, TextView amountTextView,
                          CheckBox selectedCheckBox, View baseView) {
            this.nameTextView = foodTextView;
            this.maxNutritionImageView = maxNutritionImageView;
            this.amountTextView = amountTextView;
            this.selectedCheckBox = selectedCheckBox;
            this.baseView = baseView;
        }
    }
}
