/*
 * An abstract base for editable header lists whose groups are NameDataHolder items. It loads the
 * warning drawable for subclasses and builds the goal text from a measurement's limits and unit.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.List;
import java.util.Map;

public abstract class InputPageListAdapter<S extends HeaderListAdapter.InputControlsExpandableListAdapterItem> extends EditableHeaderListAdapter<NameDataHolder, S> {

	/**
	 * Loaded once per adapter by the constructor from bg_exclamationmark.
	 */
	protected Drawable warningDrawable;

	protected InputPageListAdapter(Context context, List<NameDataHolder> groups, Map<String, List<S>> itemMap) {
		super(context, groups, itemMap);
		init(context);
	}

	private void init(Context context) {

		Resources r = context.getResources();
		warningDrawable = r.getDrawable(R.drawable.bg_exclamationmark);
	}

	/**
	 * Builds the goal label followed by the limits, formatted with the unit's decimals. Both
	 * limits give "lower-upper", only the lower limit gives ">lower", and only the upper gives
	 * "<upper", each wrapped in parentheses. Null limits, or limits with neither bound, give the
	 * empty string, and unit is read only when a bound exists.
	 */
	protected static String getLimitsString(Context context, MeasurementLimitDataHolder limits, UnitDataHolder unit) {

		String measurementLimitStr = "";
		if (limits != null) {
			if (limits.lowerLimitExists() && limits.upperLimitExists()) {
				measurementLimitStr = "(" + context.getString(R.string.goal) + " " + Utils.formatValue(limits.lowerLimit, unit.getDecimals()) + "-"
						+ Utils.formatValue(limits.upperLimit, unit.getDecimals()) + ")";
			} else if (limits.lowerLimitExists() && !limits.upperLimitExists()) {
				measurementLimitStr = "(" + context.getString(R.string.goal) + " >" + Utils.formatValue(limits.lowerLimit, unit.getDecimals()) + ")";
			} else if (!limits.lowerLimitExists() && limits.upperLimitExists()) {
				measurementLimitStr = "(" + context.getString(R.string.goal) + " <" + Utils.formatValue(limits.upperLimit, unit.getDecimals()) + ")";
			}
		}
		return measurementLimitStr;
	}

}
