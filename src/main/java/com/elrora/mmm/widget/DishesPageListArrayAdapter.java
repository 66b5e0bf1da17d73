/*
 * Shows the user's dishes in a flat list that ends with an add-dish row, with a multi-select mode
 * driven by checkboxes. Selected positions live in a sparse boolean array. Checking the first row
 * turns checkbox mode on, and unchecking the last one or calling clearSelection turns it off. In
 * checkbox mode the add row is cut from the count and icons give way to checkboxes. Each checkbox
 * click toggles its position and reports it to an optional listener.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.listener.IEditableSimpleListAdapter;
import com.elrora.mmm.listener.OnItemCheckedListener;

import java.util.List;

public class DishesPageListArrayAdapter extends FoodItemsPageListArrayAdapter implements IEditableSimpleListAdapter {
    public static final String ADD_ITEM_TAG_NAME = "com.elrora.mmm.widget.DishesPageListArrayAdapter.ADD_ITEM_TAG_NAME";

    private boolean showCheckBoxes = false;
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private Drawable addDrawable;
    private OnItemCheckedListener itemCheckListener = null;

    /**
     * The add row is appended to the list the caller passed in, so that list is changed, and the
     * add row must stay its last element for getCount to hide it.
     */
    public static DishesPageListArrayAdapter getInstance(Context context, List<FoodItemDishMealDataHolder> dishes) {
        // Add row for last add button
        dishes.add(new FoodItemDishMealDataHolder("", context.getString(R.string.dishes_page_list_add_item_text),
                ADD_ITEM_TAG_NAME));

        return new DishesPageListArrayAdapter(context, dishes);
    }

    private DishesPageListArrayAdapter(Context context, List<FoodItemDishMealDataHolder> dishes) {
        super(context, R.layout.dishes_list_item, dishes);
        init(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final FoodItemDishMealDataHolder meal = getItem(position);

        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.dishes_list_item, null);
            row.setTag(new ViewHolder((TextView) row.findViewById(R.id.food_list_item_text),
                    (ImageView) row.findViewById(R.id.food_list_item_max_nutrition),
                    (CheckBox) row.findViewById(R.id.dishes_list_item_check_box)));
        }

        ViewHolder holder = (ViewHolder) row.getTag();

        // Set on every bind so a click toggles the position this row currently shows, not the one
        // it was inflated for.
        holder.selectedCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox)v).isChecked();
                toggleSelection(position);
                triggerItemCheckListener(position, checked);
            }
        });

        // Set/modify information specific to the information type
        if (meal.tagName.equals(ADD_ITEM_TAG_NAME)) {
            // The add row keeps its plus icon and never shows a checkbox.
            holder.imageView.setImageDrawable(addDrawable);
            holder.selectedCheckBox.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.textView.setTextColor(getContext().getResources().getColor(R.color.add_item_text_color));
        } else {
            Drawable drawable = getMacroNutrientDrawable(meal.maxNutrition.type);
            if (drawable != null) {
                holder.imageView.setImageDrawable(drawable);
            }
            // A missing nutrient drawable makes the icon invisible rather than gone, so the text
            // stays aligned with rows that have icons; in selection mode the icon is removed to
            // make room for the checkbox.
            holder.imageView.setVisibility(getShowCheckBoxes() ? View.GONE : drawable == null ? View.INVISIBLE : View.VISIBLE);
            holder.selectedCheckBox.setVisibility(getShowCheckBoxes() ? View.VISIBLE : View.GONE);
            holder.textView.setTextColor(getContext().getResources().getColor(R.color.food_list_item_text_color));
        }

        holder.textView.setText(meal.name);

        // Set again on each bind because recycled rows carry the old checkbox state.
        holder.selectedCheckBox.setChecked(getSelected(position));

        return row;
    }

    public final void toggleSelection(int position) {
        selectView(position, !selectedPositions.get(position));
    }

    /**
     * Subtracting one hides the add row only because getInstance placed it last.
     */
    @Override
    public int getCount() {
        // In selection mode, hide the last (add) row
        return getShowCheckBoxes() ? super.getCount() - 1 : super.getCount();
    }

    @Override
    public void setItemCheckListener(OnItemCheckedListener itemCheckListener) {
        this.itemCheckListener = itemCheckListener;
    }

    @Override
    public void clearSelection() {
        selectedPositions.clear();
        showCheckBoxes = false;
        notifyDataSetChanged();
    }

    protected final boolean getShowCheckBoxes() { return showCheckBoxes; }

    protected final void triggerItemCheckListener(int position, boolean checked) {
        if (itemCheckListener != null) {
            itemCheckListener.onItemCheckedChanged(this, position, checked);
        }
    }

    protected boolean getSelected(int position) {
        return selectedPositions.get(position);
    }

    /**
     * Only checked positions are stored, so the array size equals the number of selected rows, and
     * checkbox mode stays on while any remain. For example, checking rows 2 and 5 and then
     * unchecking 2 leaves size 1 with checkboxes still shown. Every change redraws the list.
     */
    private void selectView(int position, boolean value) {
        if(value) {
            selectedPositions.put(position, value);
        } else {
            selectedPositions.delete(position);
        }
        showCheckBoxes = selectedPositions.size() > 0;
        notifyDataSetChanged();
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        addDrawable = resources.getDrawable(R.drawable.general_btn_addplus);
    }

    /**
     * Adds the row checkbox to the parent holder's text and icon views.
     */
    static class ViewHolder extends FoodItemsPageListArrayAdapter.ViewHolder {
        public final CheckBox selectedCheckBox;

        public ViewHolder(TextView foodTextView, ImageView maxNutritionImageView, CheckBox selectedCheckBox) {
            super(foodTextView, maxNutritionImageView);
            this.selectedCheckBox = selectedCheckBox;
        }
    }
}
