/*
 * Builds an expandable list with three header groups (time, duration, effort), each holding a
 * single child row that wraps the same MetsRegimeItemDataHolder. getInstance creates the groups
 * and their child lists, keyed by tag name; it is the only way to build the adapter because the
 * constructor is private. For each child row, getChildRowViewHolder caches the row's value and
 * unit TextViews. updateChildRow then picks the text, the unit visibility and the text size by the
 * group's tag name. The minute label is read once at construction and reused on every duration
 * update.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetsRegimeItemDataHolderAdapter
   extends HeaderListAdapter<NameDataHolder, MetsRegimeItemDataHolderAdapter.MetsRegimeItemDataHolderAdapterItem>
{
	/**
	 * Each tag both identifies a group's NameDataHolder and keys its child list in idItems, so
	 * both uses must share the same constant.
	 */
	public static final String TIME_GROUP_TAG_NAME = "TIME_GROUP_TAG_NAME";
	public static final String DURATION_GROUP_TAG_NAME = "DURATION_GROUP_TAG_NAME";
	public static final String EFFORT_GROUP_TAG_NAME = "EFFORT_GROUP_TAG_NAME";

	private static final Logger LOG = LoggerFactory
		.getLogger(MetsRegimeItemDataHolderAdapter.class);

	/**
	 * Localized unit label shown beside the duration value, resolved once from resources.
	 */
	private final String minute;

	private MetsRegimeItemDataHolderAdapter(Context context,
											List<NameDataHolder> groupIds,
											Map<String, List<MetsRegimeItemDataHolderAdapterItem>> idItems)
	{
		super(context, groupIds, idItems);
		this.minute = context.getString(R.string.minute);
	}

	public static MetsRegimeItemDataHolderAdapter getInstance(
		Context context,
		MetsRegimeItemDataHolder metsRegimeItemDataHolder)
	{
		// Groups are added in time, duration, effort order, which is the order they appear in the
		// list.
		List<NameDataHolder> groupIds = new ArrayList<>(3);
		List<MetsRegimeItemDataHolderAdapterItem> metsItemTime =
			new ArrayList<>(1);
		List<MetsRegimeItemDataHolderAdapterItem> metsItemDuration =
			new ArrayList<>(1);
		List<MetsRegimeItemDataHolderAdapterItem> metsItemEffort =
			new ArrayList<>(1);
		Map<String, List<MetsRegimeItemDataHolderAdapterItem>> idItems =
			new HashMap<>();

		groupIds.add(new NameDataHolder(context.getString(
			R.string.set_time_title), TIME_GROUP_TAG_NAME));
		groupIds.add(new NameDataHolder(context.getString(
			R.string.set_duration_title), DURATION_GROUP_TAG_NAME));
		groupIds.add(new NameDataHolder(context.getString(
			R.string.set_effort_title), EFFORT_GROUP_TAG_NAME));

		// All three children point at the same data holder and use the same row layout; only the
		// group decides which field the row shows.
		metsItemTime.add(new MetsRegimeItemDataHolderAdapterItem(
			metsRegimeItemDataHolder, R.layout.list_input_control_base));

		metsItemDuration.add(new MetsRegimeItemDataHolderAdapterItem(
			metsRegimeItemDataHolder, R.layout.list_input_control_base));

		metsItemEffort.add(new MetsRegimeItemDataHolderAdapterItem(
			metsRegimeItemDataHolder, R.layout.list_input_control_base));

		idItems.put(TIME_GROUP_TAG_NAME, metsItemTime);
		idItems.put(DURATION_GROUP_TAG_NAME, metsItemDuration);
		idItems.put(EFFORT_GROUP_TAG_NAME, metsItemEffort);

		return new MetsRegimeItemDataHolderAdapter(
			context, groupIds, idItems);
	}

	@Override
	protected Object getChildRowViewHolder(
		View childRow,
		NameDataHolder groupID,
		MetsRegimeItemDataHolderAdapterItem childItem)
	{
		// The view holder keeps the two TextViews of list_input_control_base so that updates skip
		// repeated findViewById lookups.
		return new ViewHolder(
			(TextView)childRow.findViewById(
				R.id.list_input_control_base_text),
			(TextView)childRow.findViewById(
				R.id.list_input_control_base_unit_text)
		);
	}

	@Override
	protected void updateChildRow(
		Object oldViewHolder,
		NameDataHolder groupID,
		MetsRegimeItemDataHolderAdapterItem childItem,
		int childPos)
	{
		// Branches by tag name; a group whose tag matches none of the three constants is only
		// logged, and the recycled row keeps whatever it showed before.
		ViewHolder viewHolder = (ViewHolder)oldViewHolder;

		if (groupID.tagName.equals(TIME_GROUP_TAG_NAME))
		{
			viewHolder.value.setText(
				Utils.formatDate("HH:mm", childItem.item.getDate()));

			// INVISIBLE rather than GONE keeps the unit's space in the layout, so the value text
			// does not shift between groups.
			viewHolder.unit.setVisibility(View.INVISIBLE);

			viewHolder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getContext().getResources()
					.getDimension(R.dimen.list_input_control_base_max_text_size));
		}
		else if (groupID.tagName.equals(DURATION_GROUP_TAG_NAME))
		{
			viewHolder.value.setText(
				Utils.formatInteger(childItem.item.duration));

			// Rows are recycled across groups, so the unit has to be made visible again here after
			// the time or effort branch hid it.
			viewHolder.unit.setVisibility(View.VISIBLE);
			viewHolder.unit.setText(this.minute);

			viewHolder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getContext().getResources()
					.getDimension(R.dimen.list_input_control_base_max_text_size));
		}
		else if (groupID.tagName.equals(EFFORT_GROUP_TAG_NAME))
		{
			viewHolder.value.setText(childItem.item.getEnergyIntensityName());

			viewHolder.unit.setVisibility(View.INVISIBLE);

			// The effort row uses the medium text size, which is smaller than the max size of the
			// other two groups, because it shows a name instead of a number.
			viewHolder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getContext().getResources()
					.getDimension(R.dimen.list_input_control_base_medium_text_size));
		}
		else
		{
			LOG.error("Unable to update view. Unknown group tag name: '{}'.",
				groupID.tagName);
		}
	}

	public static class MetsRegimeItemDataHolderAdapterItem
		extends HeaderListAdapter.InputControlsExpandableListAdapterItem
	{
		/**
		 * Shared data holder this row displays; the same instance is referenced by every group's
		 * child.
		 */
		public final MetsRegimeItemDataHolder item;

		public MetsRegimeItemDataHolderAdapterItem(
			MetsRegimeItemDataHolder item,
			int layoutResourceId)
		{
			super(layoutResourceId);
			this.item = item;
		}
	}

	static class ViewHolder
	{
		public final TextView value;
		public final TextView unit;

		public ViewHolder(TextView value, TextView unit)
		{
			this.value = value;
			this.unit = unit;
		}
	}
}
