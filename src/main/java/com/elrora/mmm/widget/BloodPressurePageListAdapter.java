/*
 * Builds and binds the rows of a list of blood pressure readings that has one group. getInstance
 * creates the adapter with a single empty group keyed by GROUP_TAG_NAME. update clears that group
 * and gathers units and limits per measurement tag. getItems then turns each reading triple into
 * an item whose display strings and out-of-range flags are computed up front. When a row is bound,
 * getChildRowViewHolder wraps the row's views in a ViewHolder. updateChildRow copies the
 * precomputed strings onto those views, swaps symbols and colors for out-of-range values, and
 * wires the selection check box.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.BloodPressurePageDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressurePageListAdapter extends InputPageListAdapter<BloodPressurePageListAdapter.BloodPressurePageListAdapterItem>
{
	@SuppressWarnings("UnusedDeclaration")
	private static final Logger LOG = LoggerFactory.getLogger(BloodPressurePageListAdapter.class);
	/**
	 * Key shared by the groups list and the items map; getInstance and update reach the only group
	 * through it.
	 */
	public static final String GROUP_TAG_NAME = "GROUP";

	@SuppressWarnings("SpellCheckingInspection")
	private final Map<String, Drawable> itemDrawable = new HashMap<>();

	/**
	 * Holds a row's views, found once in getChildRowViewHolder, so updateChildRow can cast it back
	 * from Object and reuse them without another findViewById.
	 */
	static class ViewHolder
	{
		final public TextView pulseText;
		final public TextView systolicText;
		final public TextView diastolicText;
		final public TextView pulseValueText;
		final public TextView pressureValuesText;
		final public CheckBox checkBox;
		final public ImageView systolicImage;
		final public ImageView diastolicImage;

		public ViewHolder(final TextView pulseText, final TextView systolicText, final TextView diastolicText, final TextView pulseValueText,
						  final TextView pressureValuesText, final CheckBox checkBox, final ImageView systolicImage, final ImageView diastolicImage)
		{
			this.pulseText = pulseText;
			this.systolicText = systolicText;
			this.diastolicText = diastolicText;
			this.pulseValueText = pulseValueText;
			this.pressureValuesText = pressureValuesText;
			this.checkBox = checkBox;
			this.systolicImage = systolicImage;
			this.diastolicImage = diastolicImage;
		}
	}

	/**
	 * Carries strings and flags computed once in getItems, so binding a row does no formatting and
	 * no limit checks; the row layout is fixed through the super call.
	 */
	public static class BloodPressurePageListAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem
	{
		public final BloodPressurePageDataHolder item;
		public final String pulseString;
		public final String pulseValueString;
		public final String pressureValuesString;
		public final boolean systolicOutOfRangeValue;
		public final boolean diastolicOutOfRangeValue;

		public BloodPressurePageListAdapterItem(final BloodPressurePageDataHolder item, final String pulseString, final String pulseValueString,
												final String pressureValuesString, final boolean systolicOutOfRangeValue, final boolean diastolicOutOfRangeValue)
		{
			super(R.layout.blood_pressure_list_item);

			this.item = item;
			this.pulseString = pulseString;
			this.pulseValueString = pulseValueString;
			this.pressureValuesString = pressureValuesString;
			this.systolicOutOfRangeValue = systolicOutOfRangeValue;
			this.diastolicOutOfRangeValue = diastolicOutOfRangeValue;
		}

	}

	private BloodPressurePageListAdapter(final Context context, final List<NameDataHolder> groups, final Map<String, List<BloodPressurePageListAdapterItem>> items)
	{
		super(context, groups, items);

		init(context);
	}

	/**
	 * Allocates a map of size 1 because there is only ever one group; the group's item list stays
	 * empty until update fills it.
	 */
	public static BloodPressurePageListAdapter getInstance(final Context context)
	{
		final List<NameDataHolder> groups = new ArrayList<>();
		final Map<String, List<BloodPressurePageListAdapterItem>> items = new HashMap<>(1);

		groups.add(new NameDataHolder(context.getString(R.string.blood_pressure_page_list_header_text), GROUP_TAG_NAME));
		items.put(GROUP_TAG_NAME, new ArrayList<BloodPressurePageListAdapterItem>());

		return new BloodPressurePageListAdapter(context, groups, items);
	}

	/**
	 * Expects each inner list to hold at least three values: index 0 is systolic, index 1
	 * diastolic and index 2 pulse. Pulse is mapped to null limits so that every tag has an entry,
	 * and both pressure tags share one unit.
	 */
	public void update(final List<List<ValueDataHolder>> values, final UnitDataHolder pressureUnit, final UnitDataHolder pulseUnit,
					   final MeasurementLimitDataHolder systolicLimits, final MeasurementLimitDataHolder diastolicLimits)
	{
		clearGroup(GROUP_TAG_NAME);

		final Map<String, MeasurementLimitDataHolder> limits = new HashMap<>();
		final Map<String, UnitDataHolder> units = new HashMap<>();

		limits.put(MeasurementType.SystolicBp.getTagName(), systolicLimits);
		limits.put(MeasurementType.DiastolicBp.getTagName(), diastolicLimits);
		limits.put(MeasurementType.Pulse.getTagName(), null);

		units.put(MeasurementType.SystolicBp.getTagName(), pressureUnit);
		units.put(MeasurementType.DiastolicBp.getTagName(), pressureUnit);
		units.put(MeasurementType.Pulse.getTagName(), pulseUnit);

		addToGroup(GROUP_TAG_NAME, getItems(getContext(), values, limits, units));

		// Called after the group is refilled so that the list redraws with the new rows.
		notifyDataSetChanged();
	}

	private void init(final Context context)
	{
		final Resources res = context.getResources();

		itemDrawable.put(MeasurementType.DiastolicBp.getTagName(), res.getDrawable(R.drawable.bp_symbol_diastolic));
		itemDrawable.put(MeasurementType.SystolicBp.getTagName(), res.getDrawable(R.drawable.bp_symbol_systolic));
		itemDrawable.put(MeasurementType.Pulse.getTagName(), res.getDrawable(R.drawable.bp_symbol_pulse));
	}

	/**
	 * Each bound is checked only if it exists, and a value equal to a bound counts as in range.
	 * For example, with lower 90 and upper 140, the value 85 gives true, 140 gives false and 141
	 * gives true. If the value or the limits are null, the method logs an error and returns false,
	 * so the row is shown as in range.
	 */
	private static boolean isOutOfRangeValue(final ValueDataHolder value, final MeasurementLimitDataHolder limits)
	{
		boolean result = false;

		if(value != null)
		{
			if(limits != null)
			{
				result = (limits.lowerLimitExists() && (value.value < limits.lowerLimit) || (limits.upperLimitExists() && (value.value > limits.upperLimit)));
			}
			else
			{
				LOG.error("Unable to determine if value is out of range. Limits are null.");
			}
		}
		else
		{
			LOG.error("Unable to determine if value is out of range. Value is null.");
		}

		return result;
	}

	private static List<BloodPressurePageListAdapterItem> getItems(final Context context, final List<List<ValueDataHolder>> values,
																   final Map<String, MeasurementLimitDataHolder> limits, final Map<String, UnitDataHolder> units)
	{
		final List<BloodPressurePageListAdapterItem> items = new ArrayList<>();

		if(values != null)
		{
			// Walks the readings from last to first, so rows appear in reverse input order; null
			// or empty values yield no rows.
			for(int i = values.size() - 1; i >= 0; i--)
			{
				// The row time comes from index 0 alone and feeds both the holder and the label,
				// which holds the localized pulse text, the short date and a 24-hour HH:mm time.
				final Calendar time = values.get(i).get(0).getCalendar();

				// Index 0 fills the systolic slots (first number in the pressure string and
				// systolicOutOfRangeValue), index 1 the diastolic slots and index 2 the pulse.
				// Units and limits are looked up by each value's tagName, so a tag missing from
				// units makes getDecimals throw a NullPointerException. The pressure string joins
				// both values, each with its own unit's decimals, by "/" and appends index 0's
				// unit name.
				items.add(new BloodPressurePageListAdapterItem(new BloodPressurePageDataHolder(time, values.get(i).get(0), values.get(i).get(1),
						values.get(i).get(2), units.get(values.get(i).get(0).tagName), units.get(values.get(i).get(2).tagName),
						limits.get(values.get(i).get(0).tagName), limits.get(values.get(i).get(1).tagName)),
						context.getString(R.string.blood_pressure_page_pulse_list_item_text) + ", " + Utils.formatShortDate(time.getTime(), context) + " " + Utils.formatDate("HH:mm", time.getTime()),
						Utils.formatValue(values.get(i).get(2).value, units.get(values.get(i).get(2).tagName).getDecimals()) + " " + units.get(values.get(i).get(2).tagName).getName(),
						Utils.formatValue(values.get(i).get(0).value, units.get(values.get(i).get(0).tagName).getDecimals()) + "/" + Utils.formatValue(values.get(i).get(1).value,
								units.get(values.get(i).get(1).tagName).getDecimals()) + " " + units.get(values.get(i).get(0).tagName).getName(),
						isOutOfRangeValue(values.get(i).get(0), limits.get(values.get(i).get(0).tagName)),
						isOutOfRangeValue(values.get(i).get(1), limits.get(values.get(i).get(1).tagName))));
			}
		}

		return items;
	}

	/**
	 * super.isEnabled is still consulted for every row, so it can also disable group rows.
	 */
	@Override
	public boolean isEnabled(final int position)
	{
		// Items of a view type other than 0 are disabled while check boxes are shown
		return ((getItemViewType(position) == ITEM_TYPE_GROUP) || !getShowCheckBoxes()) && super.isEnabled(position);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void updateChildRow(final Object view, final NameDataHolder groupItem, final BloodPressurePageListAdapterItem childItem, int position)
	{
		final ViewHolder viewHolder = (ViewHolder)view;
		final ImageView diastolicImage = viewHolder.diastolicImage;

		// An out-of-range diastolic value replaces its symbol with the base adapter's
		// warningDrawable and recolors its label.
		diastolicImage.setImageDrawable(childItem.diastolicOutOfRangeValue ? warningDrawable : itemDrawable.get(childItem.item.diastolic.tagName));

		final TextView diastolicText = viewHolder.diastolicText;

		diastolicText.setTextColor(getContext().getResources().getColor(childItem.diastolicOutOfRangeValue ?
				R.color.blood_pressure_page_list_out_of_range_item_text_color : R.color.enabled_text));

		final TextView pressureValuesText = viewHolder.pressureValuesText;

		pressureValuesText.setText(childItem.pressureValuesString);

		// The combined pressure text takes the out-of-range color if either value is out of range.
		pressureValuesText.setTextColor(getContext().getResources().getColor(!(childItem.systolicOutOfRangeValue || childItem.diastolicOutOfRangeValue) ?
				R.color.enabled_text : R.color.blood_pressure_page_list_out_of_range_item_text_color));

		final TextView pulseText = viewHolder.pulseText;

		pulseText.setText(childItem.pulseString);

		final TextView pulseValueText = viewHolder.pulseValueText;

		pulseValueText.setText(childItem.pulseValueString);

		final ImageView systolicImage = viewHolder.systolicImage;

		systolicImage.setImageDrawable((childItem.systolicOutOfRangeValue ? warningDrawable : itemDrawable.get(childItem.item.systolic.tagName)));

		final TextView systolicText = viewHolder.systolicText;

		systolicText.setTextColor(getContext().getResources().getColor(childItem.systolicOutOfRangeValue ?
				R.color.blood_pressure_page_list_out_of_range_item_text_color : R.color.enabled_text));

		final CheckBox checkBox = viewHolder.checkBox;

		// The check box shows only while the adapter is in check-box mode.
		checkBox.setVisibility(getShowCheckBoxes() ? View.VISIBLE : View.GONE);

		// Copies the position into a final local so the anonymous listener can capture it.
		final int clickPosition = position;

		// The listener is replaced on every bind because rows are reused, so a click always acts
		// on the position currently bound.
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// A CheckBox toggles itself before its click listener runs, so isChecked is
				// already the new state reported to listeners.
				final boolean isChecked = ((CheckBox)v).isChecked();

				LOG.debug("Item @ position {} clicked. Current state is {}.", clickPosition, isChecked);

				toggleSelection(clickPosition);
				triggerItemCheckListener(clickPosition, isChecked);
			}
		});

		// Set after the listener because OnClickListener does not fire on a programmatic
		// setChecked, so restoring the state does not toggle the selection again.
		checkBox.setChecked(getSelected(position));
	}

	/**
	 * Each ID must exist in blood_pressure_list_item with the cast view type, or the cast or a
	 * later use fails.
	 */
	@Override
	protected Object getChildRowViewHolder(final View childRow, final NameDataHolder groupItem, final BloodPressurePageListAdapterItem childItem)
	{
		return new ViewHolder(
			(TextView)childRow.findViewById(R.id.blood_pressure_list_item_pulse_text),
			(TextView)childRow.findViewById(R.id.blood_pressure_list_item_systolic_text),
			(TextView)childRow.findViewById(R.id.blood_pressure_list_item_diastolic_text),
			(TextView)childRow.findViewById(R.id.blood_pressure_list_item_pulse_value),
			(TextView)childRow.findViewById(R.id.blood_pressure_list_item_pressure_value),
			(CheckBox)childRow.findViewById(R.id.blood_pressure_list_item_check_box),
			(ImageView)childRow.findViewById(R.id.blood_pressure_list_item_systolic_image),
			(ImageView)childRow.findViewById(R.id.blood_pressure_list_item_diastolic_image));
	}
}
