/*
 * Turns a list of weight measurements into the rows of a one-group editable list, giving each row
 * a trend arrow and an optional selection check box. getInstance builds the adapter with one
 * header group keyed by GROUP_TAG_NAME and no rows. update then fills that group from measurement
 * items, using PatientDBHelper for the initial weight, the goal start date and the unit's
 * decimals. The base adapter calls getChildRowViewHolder to cache a row's views and updateChildRow
 * to bind a WeightPageListAdapterItem into them, using the arrow drawables Init loads per
 * WeightIndication. update reverses the rows it builds, so they appear in the opposite order to
 * the input items.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The adapter used for showing 'Weight Page' elements in UI.
 *
 */
public class WeightPageListAdapter extends
		EditableHeaderListAdapter<NameDataHolder, WeightPageListAdapter.WeightPageListAdapterItem> {
	
	private static final Logger LOG = LoggerFactory
			.getLogger(WeightPageListAdapter.class);
    
	/**
	 * Trend shown beside a row; NONE draws no arrow.
	 */
	private enum WeightIndication {
		UP, DOWN, MIDDLE, NONE
	};

	/**
	 * Tag given to every row built by update; updateChildRow only checks that a row's tag is
	 * non-empty.
	 */
	public static final String WEIGHT_TAG_NAME = "WEIGHT_TAG_NAME";
	/**
	 * Key of the single group, used as the header's tag in getInstance and as the key under which
	 * update clears and adds rows.
	 */
	private static final String GROUP_TAG_NAME = "GROUP_TAG_NAME";

	/**
	 * Filled by Init; the NONE entry maps to null, which updateChildRow reads as "hide the arrow".
	 */
	private Map<WeightIndication, Drawable> weightIndicationDrawables = new HashMap<WeightIndication, Drawable>(
			4);
	
	/**
	 * Kept for update, which needs it for database access and date formatting after construction.
	 */
	Context context;
	
	public boolean remove = false;
	
	/**
	 * Public constructor used when instantiate WeightPageListAdapter.
	 * 
	 * @param context
	 *            Context to use.
	 * @param groups
	 *            Groups to show.
	 * @param items
	 *            Items to show.
	 * 
	 */
	public WeightPageListAdapter(Context context,
			List<NameDataHolder> groups,
			Map<String, List<WeightPageListAdapterItem>> items) {
		super(context, groups, items);
		
		this.context = context;
		
		// Init
		Init(context);
		
	}	
	
	/**
	 * Loads the arrow drawables from resources; the constructor runs it before any row can be
	 * bound.
	 */
	private void Init(Context context) {
		
		Resources res = context.getResources();
		weightIndicationDrawables.put(WeightIndication.UP,
				res.getDrawable(R.drawable.weight_arrow_up));
		weightIndicationDrawables.put(WeightIndication.DOWN,
				res.getDrawable(R.drawable.weight_arrow_down));
		weightIndicationDrawables.put(WeightIndication.MIDDLE,
				res.getDrawable(R.drawable.weight_arrow_middle));
		weightIndicationDrawables.put(WeightIndication.NONE, null);		
	}
	
	
	/**
	 * Update current items with new items.
	 * 
	 * @param items
	 *            Items to set.
	 * @param latestWeight
	 *            Latest weight.
	 * @param weightUnit
	 *            Unit the weights are shown in.
	 * 
	 */
	public void update(List<MeasurementItem> items, Pair<Date, Double> latestWeight, UnitDataHolder weightUnit) {
		// Prepare the list that will contain new list of items
		List<WeightPageListAdapterItem> itemList = new ArrayList<WeightPageListAdapterItem>(
			items.size());
		// Ensure that we clear current list before we add items to avoid
		// duplicates being displayed
		clearGroup(GROUP_TAG_NAME);
	
		PatientDBHelper db = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration());
		// The initial weight, in the requested unit, is the baseline for the first item only;
		// later items compare with the item before them.
		double initialWeight = db.selectInitialWeight(weightUnit.getUnit());
		
		// get the goal 
		OutputVarGoalDataHolder outputVarGoal = db.selectOutputGoalLimits(MeasurementType.Weight, weightUnit.getUnit());
		Calendar initialWeightCal = Calendar.getInstance();
		initialWeightCal.setTime(outputVarGoal.getStartDate());		
		
		// With no items the group has already been cleared above, but no change notification is
		// sent from here.
		if (items.size() > 0) {
			
			MeasurementItem mi = items.get(0);
			
			Calendar weightCal = Calendar.getInstance();
			weightCal.setTime(mi.date);
			
			Double val = mi.getValue();
	    	
	    	// timeResult >= 0 means the measurement is on or after the goal start date.
	    	int timeResult = weightCal.compareTo(initialWeightCal);
	    	int valResult = 0;
			WeightIndication indication = WeightIndication.NONE;
			
			// The first item is compared with the initial weight
			if (timeResult >= 0) {
				 valResult = val.compareTo(initialWeight);
			}
			
			// Before the start date valResult stays 0 and timeResult is negative, so no branch
			// matches and the indication stays NONE. Example: initial 82.0 and a first item of
			// 80.0 after the start give compareTo -1 and DOWN; 82.0 gives MIDDLE.
			if (valResult > 0) {
				indication = WeightIndication.UP;
			}
			else if (valResult < 0) {
				indication = WeightIndication.DOWN;
			}    	    	
			else if (timeResult >= 0){
				indication = WeightIndication.MIDDLE;
			}
			
			String strDate = Utils.formatShortDate(mi.date, context);
	
			// The value text uses the decimal count configured for the Weight measurement type,
			// then a space and the display unit's name.
			WeightPageListAdapterItem wi = new WeightPageListAdapterItem(
					R.layout.weight_page_list_item, WEIGHT_TAG_NAME, strDate, 
					Utils.formatValue(mi.getValue(), PatientDBHelper.getInstance(context, MMMApplication.getConfiguration()).getMeasurementTypeUnit(MeasurementType.Weight).getDecimals()) +
					" " + weightUnit.getName(), indication, mi);		
	
			itemList.add(wi);
	
			// For rest of them we'll must compare with the previous one
			for (int k = 1; k < items.size(); k++) {
		    	MeasurementItem currentItem = items.get(k);
				Calendar currentCal = Calendar.getInstance();
				currentCal.setTime(currentItem.date);
				Double currentVal = currentItem.getValue();
		    	
		    	timeResult = currentCal.compareTo(initialWeightCal);
				indication = WeightIndication.NONE;
				
				// Within the goal period each item is compared with the item just before it in the
				// input list, even if that earlier item predates the start. Values equal by
				// DataUtils.doubleEquals give MIDDLE before compareTo is tried. Example after the
				// start with baseline 82: items 80, 81, 81 give DOWN, UP, MIDDLE.
				if (timeResult >= 0) {
					MeasurementItem miEarlier = items.get(k-1);
					if (DataUtils.doubleEquals(miEarlier.getValue(), currentItem.getValue())) {
						indication = WeightIndication.MIDDLE;
					}
					else {
						valResult = currentVal.compareTo(Double.valueOf(miEarlier.getValue()));
						
						if (valResult > 0) {
							indication = WeightIndication.UP;
						}
						else if (valResult < 0) {
							indication = WeightIndication.DOWN;
						}
	
						else {
							indication = WeightIndication.MIDDLE;
						}
					}
				}
				else {
					// Measurements before the goal start get no arrow.
					indication = WeightIndication.NONE;
				}
				
				String dateString = Utils.formatShortDate(currentItem.date, context);
	
				WeightPageListAdapterItem rowItem = new WeightPageListAdapterItem(
								R.layout.weight_page_list_item, WEIGHT_TAG_NAME, dateString,
								Utils.formatValue(currentItem.getValue(), PatientDBHelper.getInstance(context, MMMApplication.getConfiguration()).getMeasurementTypeUnit(MeasurementType.Weight).getDecimals()) +
								" " + weightUnit.getName(), indication, currentItem);		
		    			    	
				itemList.add(rowItem);			
			}
			
			// The last input item becomes the first row; in the 80, 81, 81 example the list reads
			// 81 MIDDLE, 81 UP, 80 DOWN.
			Collections.reverse(itemList);
			
			// Add new items
			clearGroup(GROUP_TAG_NAME);
			// The group was cleared again just before this, so only this call's rows remain under
			// the key.
			addToGroup(GROUP_TAG_NAME, itemList);
			
			// Reverses the caller's items list in place, so after update returns it is in the same
			// order as the displayed rows.
			Collections.reverse(items);

			// Notify changes
			notifyDataSetChanged();
		}
	}

	/**
	 * Get an instance of a {@link WeightPageListAdapter}.
	 * 
	 * @param context
	 *            - The {@link Context} to use.
	 * @return The {@link WeightPageListAdapter} instance to use.
	 * 
	 */
	public static WeightPageListAdapter getInstance(Context context) {

		// One header group whose title comes from resources, plus an empty row list under the same
		// key that update later fills.
		List<NameDataHolder> groups = new ArrayList<NameDataHolder>(1);
		Map<String, List<WeightPageListAdapterItem>> items = new HashMap<String, List<WeightPageListAdapterItem>>();
		List<WeightPageListAdapterItem> rows = new ArrayList<WeightPageListAdapterItem>(3);

		groups.add(new NameDataHolder(context
				.getString(R.string.weight_page_list_header_text),
				GROUP_TAG_NAME));
		items.put(GROUP_TAG_NAME, rows);

		return new WeightPageListAdapter(context, groups, items);
	}

	/**
	 * Looks up the five row views once so updateChildRow can bind without repeated findViewById
	 * calls; the row layout must contain all five ids.
	 */
	@Override
	protected Object getChildRowViewHolder(View childRow,
			NameDataHolder groupItem, WeightPageListAdapterItem childItem) {
		return new ViewHolder(
				(ImageView) childRow
						.findViewById(R.id.weight_page_list_item_icon_bullet),
				(CheckBox) childRow
						.findViewById(R.id.weight_page_list_item_check_box),
				(TextView) childRow
						.findViewById(R.id.weight_page_list_item_date_text),
				(ImageView) childRow
						.findViewById(R.id.weight_page_list_item_icon_arrow),
				(TextView) childRow
						.findViewById(R.id.weight_page_list_item_value_text));
	}

	@Override
	protected void updateChildRow(Object viewHolder,
			NameDataHolder groupItem, WeightPageListAdapterItem childItem,
			final int position) {
		ViewHolder holder = (ViewHolder) viewHolder;

		// A row with an empty tag is logged and left unbound.
		if (childItem.tagName.length() > 0) {
			Drawable drawable = weightIndicationDrawables
					.get(childItem.weightIndication);
			// INVISIBLE rather than GONE keeps the arrow's space, so dates and values line up
			// whether or not a row has a trend.
			holder.iconTrend.setVisibility(drawable != null ? View.VISIBLE
					: View.INVISIBLE);
			if (drawable != null) {
				holder.iconTrend.setImageDrawable(drawable);
			}
			holder.dateText.setText(childItem.dateString);
			holder.txtWeighValue.setText(childItem.valString);

			// In normal mode a bullet is shown; in selection mode the check box takes its place.
			if (!getShowCheckBoxes()) {
				holder.iconBullet.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(View.GONE);
			} else {
				holder.iconBullet.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				// A new listener is set on every bind because a row view can be reused for another
				// position; each listener captures the position it was bound with.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox) v;
						// The click has already toggled the box, so this reads the new state.
						boolean isChecked = checkBox.isChecked();
						LOG.debug(
								"Item @ position {} clicked. Current state is {}.",
								position, isChecked);
						toggleSelection(position);
						triggerItemCheckListener(position, isChecked);
					}
				});
				// Restores the stored selection for this position; setChecked does not fire the
				// click listener, so rebinding does not toggle the selection.
				holder.checkbox.setChecked(getSelected(position));
			}
		} else {
			LOG.error("Unable to update child row. Unknown tag name: '{}'.",
					childItem.tagName);
		}
	}

	/**
	 * While check boxes are shown, only group header rows defer to the base class and every child
	 * row reports disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Rows of view type 0 stay enabled; others are disabled while check boxes are shown
		if (getItemViewType(position) == ITEM_TYPE_GROUP || !getShowCheckBoxes())
			return super.isEnabled(position);
		else
			return false;
	}

	/**
	 * Used to encapsulate data for a row.
	 * 
	 */
	public static class WeightPageListAdapterItem extends
			HeaderListAdapter.InputControlsExpandableListAdapterItem {

		public CharSequence tagName;
		public CharSequence dateString;
		public CharSequence valString;
		/**
		 * Fixed at construction; the other fields are public and can be changed later.
		 */
		public final WeightIndication weightIndication;
		public MeasurementItem item;

		/**
		 * Default constructor used.
		 * 
		 * @param layoutResourceId
		 *            Layout to use.
		 * @param tagName
		 *            Tag name to set.
		 * @param dateString
		 *            Date string to set.
		 * @param valueString
		 *            Value string to set.
		 * @param weightIndication
		 *            Weight indication to set.
		 * @param item
		 *            Measurement item to set.
		 */
		public WeightPageListAdapterItem(int layoutResourceId, String tagName,
				CharSequence dateString, CharSequence valueString,
				WeightIndication weightIndication, MeasurementItem item) {
			super(layoutResourceId);
			this.tagName = tagName;
			this.dateString = dateString;
			this.valString = valueString;
			this.weightIndication = weightIndication;
			this.item = item;
		}
	}

	/**
	 * Holds the views of one row; the fields are final because a holder is made once per row view.
	 */
	static class ViewHolder {

		public final ImageView iconBullet;
		public final CheckBox checkbox;
		public final TextView dateText;
		public final ImageView iconTrend;
		public final TextView txtWeighValue;

		public ViewHolder(ImageView iconBullet, CheckBox checkbox,
				TextView dateText, ImageView iconTrend, TextView txtWeighValue) {
			this.iconBullet = iconBullet;
			this.checkbox = checkbox;
			this.dateText = dateText;
			this.iconTrend = iconTrend;
			this.txtWeighValue = txtWeighValue;
		}
	}

}
