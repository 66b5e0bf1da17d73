/*
 * Builds each row of a logbook list from a LogbookPageDataHolder whose type picks which fields are
 * read: blood glucose, medicine, insulin, blood pressure, exercise, food or weight. The
 * constructor calls init once to load one icon per type plus a warning icon, and getView reuses
 * them for every row. Blood glucose and blood pressure values are checked against their limits,
 * and an out-of-range value swaps in the warning icon and a warning text colour. Rows show either
 * the type icon or a selection check box, depending on getShowCheckBoxes, and the box state comes
 * from getSelected.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;
import com.elrora.mmm.business.LogbookPageDataHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbookPageListArrayAdapter extends EditableListAdapter<LogbookPageDataHolder> {

	// ------------------------------------------------------------------

	private static final Logger LOG = LoggerFactory.getLogger(LogbookPageListArrayAdapter.class);

	// ------------------------------------------------------------------

	private Drawable warningDrawable;
	/**
	 * One Drawable per item type, filled in init; every row of that type gets the same instance.
	 */
	private final Map<LogbookPageDataHolder.Type, Drawable> icons = new HashMap<LogbookPageDataHolder.Type, Drawable>();

	// ------------------------------------------------------------------

	public LogbookPageListArrayAdapter(Context context, List<LogbookPageDataHolder> objects) {
		super(context, R.layout.logbook_list_item, objects);
		// Must run in the constructor so that icons and warningDrawable are set before getView
		// first runs.
		init(context);
	}

	// ------------------------------------------------------------------

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	// ------------------------------------------------------------------

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Fetched before the row is built because every branch below reads the item's type and
		// fields.
		final LogbookPageDataHolder item = this.getItem(position);


		// A recycled convertView already carries its ViewHolder tag, so inflation and findViewById
		// run only for new rows.
		if (row == null) {
			final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.logbook_list_item, null);

			final ViewHolder viewHolder = new ViewHolder(
					(CheckBox) row.findViewById(R.id.logbook_page_list_item_check_box),
					(ImageView) row.findViewById(R.id.logbook_page_list_item_icon),
					(TextView) row.findViewById(R.id.logbook_page_list_item_text),
					(TextView) row.findViewById(R.id.logbook_page_list_item_value_top),
					(TextView) row.findViewById(R.id.logbook_page_list_item_value_bottom));

			row.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) row.getTag();

		// Toggle the row's selection when its check box is clicked.
		holder.selectedCheckBox.setOnClickListener(new View.OnClickListener() {
			// The listener is set again on each bind, because a recycled row would otherwise
			// report the position it was first bound to.
			@Override
			public void onClick(View v) {
				// A CheckBox flips its own state before onClick runs, so this is the state after
				// the click.
				final boolean isChecked = ((CheckBox) v).isChecked();
				toggleSelection(position);
				triggerItemCheckListener(position, isChecked);
			}
		});

		// The texts start empty, so a type with no case, or a meal whose type has no label, shows
		// blank text rather than a recycled row's old text.
		String text = "";
		String topValueText = "";
		String bottomValueText = "";
		Drawable drawable = icons.get(item.type);
		// Default colour; only the out-of-range checks below replace it.
		int textColor = getContext().getResources().getColor(R.color.enabled_text);

		switch (item.type) {
			case BloodGlucose:
				// Each case sets the bottom line's visibility, because a recycled row may still
				// show it from a blood pressure item.
				holder.bottomValue.setVisibility(View.GONE);

				// Only the glucose reading is checked; the insulin part of the same holder is not.
				if (isOutOfRangeValue(item.bloodGlucoseInsulin)) {
					drawable = warningDrawable;
					textColor = getContext().getResources().getColor(R.color.blood_glucose_page_list_out_of_range_bg_item_text_color);
				}

				// Gives the measurement type's label, a comma and the time as HH:mm, e.g.
				// "<label>, 14:05".
				text = new StringBuilder()
						.append(getContext().getString(MeasurementType.getTypeByTagName(item.bloodGlucoseInsulin.bgDataHolder.tagName).getResourceId()))
						.append(", ")
						.append(Utils.formatDate("HH:mm", item.bloodGlucoseInsulin.bgDataHolder.getDate()))
						.toString();

				// The value is formatted with the unit's own number of decimals, then a space and
				// the unit name.
				topValueText = new StringBuilder()
						.append(Utils.formatValue(item.bloodGlucoseInsulin.bgDataHolder.value, item.bloodGlucoseInsulin.unitData.getDecimals()))
						.append(" ")
						.append(item.bloodGlucoseInsulin.unitData.getName())
						.toString();

				break;
			case Medicine:
				holder.bottomValue.setVisibility(View.GONE);

				text = new StringBuilder()
						.append(item.medicine.name)
						.append(", ")
						.append(Utils.formatDate("HH:mm", item.medicine.getMeasureEventTime().getTime()))
						.toString();

				// The count is formatted with zero decimals, and the plural form is chosen by the
				// count truncated to int, so 2.0 picks the plural for 2.
				topValueText = new StringBuilder()
						.append(Utils.formatValue(item.medicine.getActualRegistrations(), 0))
						.append(" ")
						.append(getContext().getResources().getQuantityString(R.plurals.medicine_page_pills, (int) item.medicine.getActualRegistrations()))
						.toString();

				break;
			case Insulin:
				holder.bottomValue.setVisibility(View.GONE);

				text = new StringBuilder()
						.append(item.bloodGlucoseInsulin.nonScheduledInsulinDataHolder.name)
						.append(", ")
						.append(Utils.formatDate("HH:mm", item.bloodGlucoseInsulin.nonScheduledInsulinDataHolder.getMeasureEventTime().getTime()))
						.toString();

				// Insulin takes its decimals and unit name from the same unitData that the blood
				// glucose branch uses.
				topValueText = new StringBuilder()
						.append(Utils.formatValue(item.bloodGlucoseInsulin.nonScheduledInsulinDataHolder.getActualRegistrations(),
								item.bloodGlucoseInsulin.unitData.getDecimals()))
						.append(" ")
						.append(item.bloodGlucoseInsulin.unitData.getName())
						.toString();

				break;
			case BloodPressure:
				// Only blood pressure uses the second value line.
				holder.bottomValue.setVisibility(View.VISIBLE);

				// Either pressure outside its limits flags the row; the pulse is not checked.
				if (isOutOfRangeValue(item.bloodPressure.diastolic, item.bloodPressure.diastolicLimits)
						|| isOutOfRangeValue(item.bloodPressure.systolic, item.bloodPressure.systolicLimits)) {
					drawable = warningDrawable;
					textColor = getContext().getResources().getColor(R.color.blood_pressure_page_list_out_of_range_item_text_color);
				}

				text = new StringBuilder()
						.append(getContext().getString(R.string.logbook_page_blood_pressure_list_item_text))
						.append(", ")
						.append(Utils.formatDate("HH:mm", item.bloodPressure.time.getTime()))
						.toString();

				// The top line holds the pulse and the bottom line holds the pressures, e.g. a
				// pulse of 72 and pressures 120 and 80 show as 72 and 120/80 with their units.
				topValueText = new StringBuilder()
						.append(Utils.formatValue(item.bloodPressure.pulse.value, item.bloodPressure.pulseUnit.getDecimals()))
						.append(" ")
						.append(item.bloodPressure.pulseUnit.getName())
						.toString();

				bottomValueText = new StringBuilder()
						.append(Utils.formatValue(item.bloodPressure.systolic.value, item.bloodPressure.pressureUnit.getDecimals()))
						.append("/")
						.append(Utils.formatValue(item.bloodPressure.diastolic.value, item.bloodPressure.pressureUnit.getDecimals()))
						.append(" ")
						.append(item.bloodPressure.pressureUnit.getName())
						.toString();

				break;
			case Exercise:
				holder.bottomValue.setVisibility(View.GONE);

				text = new StringBuilder()
						.append(item.exercise.name)
						.append(", ")
						.append(Utils.formatDate("HH:mm", item.exercise.getDate()))
						.toString();

				topValueText = new StringBuilder()
						.append(Utils.formatValue(item.exercise.energyExpenditure, item.exerciseEnergyUnit.getDecimals()))
						.append(" ")
						.append(item.exerciseEnergyUnit.getName())
						.toString();

				break;
			case Food:
				holder.bottomValue.setVisibility(View.GONE);

				// A result of -1 means the meal type has no label, and the name text then stays
				// empty.
				int dayDefinitionText = getFoodTextResourceId(item.meal.tagName);
				if (dayDefinitionText != -1) {
					text = new StringBuilder()
						.append(getContext().getString(dayDefinitionText))
						.append(", ")
						.append(Utils.formatDate("HH:mm", item.meal.getDtTm()))
						.toString();
				}

				topValueText = new StringBuilder()
						.append(Utils.formatValue(item.foodTotalEnergy, item.foodEnergyUnit.getDecimals()))
						.append(" ")
						.append(item.foodEnergyUnit.getName())
						.toString();

				break;
			case Weight:
				holder.bottomValue.setVisibility(View.GONE);

				text = new StringBuilder()
						.append(getContext().getString(MeasurementType.Weight.getResourceId()))
						.append(", ")
						.append(Utils.formatDate("HH:mm", item.weightDataHolder.getDate()))
						.toString();

				topValueText = new StringBuilder()
						.append(Utils.formatValue(item.weightDataHolder.value, item.weightUnitDataHolder.getDecimals()))
						.append(" ")
						.append(item.weightUnitDataHolder.getName())
						.toString();

				break;
		}

		// The name and the bottom value get the warning colour; the top value keeps its own.
		holder.name.setText(text);
		holder.name.setTextColor(textColor);

		holder.topValue.setText(topValueText);

		holder.bottomValue.setText(bottomValueText);
		holder.bottomValue.setTextColor(textColor);

		holder.icon.setImageDrawable(drawable);
		// Icon and check box are never both visible: edit mode shows only boxes, normal mode only
		// icons.
		holder.icon.setVisibility(this.getShowCheckBoxes() ? View.GONE : View.VISIBLE);

		holder.selectedCheckBox.setVisibility(this.getShowCheckBoxes() ? View.VISIBLE : View.GONE);
		// Restored from the adapter's selection state on every bind so a recycled row never keeps
		// a stale tick.
		holder.selectedCheckBox.setChecked(this.getSelected(position));

		return row;
	}

	// ------------------------------------------------------------------

	private void init(Context context) {
		Resources r = context.getResources();

		icons.put(LogbookPageDataHolder.Type.BloodGlucose, r.getDrawable(R.drawable.general_symbol_list_bg));
		icons.put(LogbookPageDataHolder.Type.BloodPressure, r.getDrawable(R.drawable.general_symbol_list_bp));
		icons.put(LogbookPageDataHolder.Type.Exercise, r.getDrawable(R.drawable.general_symbol_list_exercise));
		icons.put(LogbookPageDataHolder.Type.Food, r.getDrawable(R.drawable.general_symbol_list_food));
		icons.put(LogbookPageDataHolder.Type.Insulin, r.getDrawable(R.drawable.general_symbol_list_insulin));
		icons.put(LogbookPageDataHolder.Type.Medicine, r.getDrawable(R.drawable.general_symbol_list_medicine));
		icons.put(LogbookPageDataHolder.Type.Weight, r.getDrawable(R.drawable.general_symbol_list_weight));

		warningDrawable = context.getResources().getDrawable(R.drawable.bg_exclamationmark);
	}

	// ------------------------------------------------------------------

	private static boolean isOutOfRangeValue(BloodGlucosePageDataHolder value) {
		// Limits are exclusive: with a lower limit of 4.0 and an upper of 10.0, 3.9 is out of
		// range but 4.0 and 10.0 are not. A null value, null limits or a non-glucose holder is
		// logged and treated as in range.
		boolean result = false;

		if (value != null) {
			if (value.limits != null) {
				if ((value.type == BloodGlucosePageDataHolder.Type.BloodGlucose)
						&& (value.bgDataHolder != null)) {
					// Each bound is tested only when it exists, so a holder with neither limit is
					// never out of range.
					if ((value.limits.lowerLimitExists() && (value.bgDataHolder.value < value.limits.lowerLimit))
							|| (value.limits.upperLimitExists() && (value.bgDataHolder.value > value.limits.upperLimit))) {
						result = true;
					}
				} else {
					LOG.error("Unable to determine if value is out of range. Not a blood glucose item.");
				}
			} else {
				LOG.error("Unable to determine if value is out of range. Limits are null.");
			}
		} else {
			LOG.error("Unable to determine if value is out of range. Value is null.");
		}

		return result;
	}

	// ------------------------------------------------------------------

	private static boolean isOutOfRangeValue(ValueDataHolder value, MeasurementLimitDataHolder limits) {
		// Same rule as the glucose check, but for any value with limits passed separately; a null
		// value or null limits is logged and treated as in range.
		boolean result = false;

		if (value != null) {
			if (limits != null) {
				if ((limits.lowerLimitExists() && (value.value < limits.lowerLimit))
						|| (limits.upperLimitExists() && (value.value > limits.upperLimit))) {
					result = true;
				}
			} else {
				LOG.error("Unable to determine if value is out of range. Limits are null.");
			}
		} else {
			LOG.error("Unable to determine if value is out of range. Value is null.");
		}

		return result;
	}

	// ------------------------------------------------------------------

	private static int getFoodTextResourceId(String mealTypeTagName) {
		// Only Breakfast, Lunch, Dinner and Snack have a label string; any other meal type falls
		// through to -1.
		DayDefinitions mealType = DayDefinitions.getTypeByTagName(mealTypeTagName);

		switch (mealType) {
			case Breakfast:
				return R.string.breakfast;
			case Lunch:
				return R.string.lunch;
			case Dinner:
				return R.string.dinner;
			case Snack:
				return R.string.snack;
		}

		return -1;
	}

	// ------------------------------------------------------------------

	static class ViewHolder {
		/**
		 * Views cached once per inflated row so that binding does no findViewById lookups.
		 */
		public final CheckBox selectedCheckBox;
		public final ImageView icon;
		public final TextView name;
		public final TextView topValue;
		public final TextView bottomValue;

		// --------------------------------------------------------------

		public ViewHolder(CheckBox selectedCheckBox, ImageView icon, TextView name, TextView topValue, TextView bottomValue) {
			this.selectedCheckBox = selectedCheckBox;
			this.icon = icon;
			this.name = name;
			this.topValue = topValue;
			this.bottomValue = bottomValue;
		}
	}
}
