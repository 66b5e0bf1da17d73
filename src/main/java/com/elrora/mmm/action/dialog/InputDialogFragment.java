/*
 * Dialog fragment that shows one of four input forms, picked from its state: a clickable list
 * backed by a header adapter, a number split into whole and fractional pickers with a unit, a food
 * amount in servings or food units, or blood pressure with pulse. Static factories store each
 * form's inputs in the argument bundle. onCreateDialog reads them into fields, from saved state
 * when there is any, and loadViews builds the matching pickers from those fields. Callers read
 * results through getCurrentValue, getFoodItem or getBloodPressureItem, which read the pickers.
 * onSaveInstanceState writes the fields back under the same keys, so a recreated dialog rebuilds
 * the same form.
 */
package com.elrora.mmm.action.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.BloodPressurePageDataHolder;
import com.elrora.mmm.widget.HeaderListAdapter;
import com.elrora.mmm.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * No mode flag is stored; loadViews infers the form from which of adapter, unitData, foodItem and
 * bpItem is set.
 */
public class InputDialogFragment extends SimpleDialogFragment {

    /**
     * Bundle keys shared by the factories, onCreateDialog and onSaveInstanceState; keys a form
     * never writes read back as 0.0, NO_RESOURCE_ID or null.
     */
    public static final String VALUE_KEY = "com.elrora.mmm.action.dialog.InputDialogFragment.VALUE_KEY";
    public static final String UNIT_KEY = "com.elrora.mmm.action.dialog.InputDialogFragment.UNIT_KEY";
    public static final String FOOD_ITEM_KEY = "com.elrora.mmm.action.dialog.InputDialogFragment.FOOD_ITEM_KEY";
    public static final String LOWER_LIMIT_KEY = "com.elrora.mmm.action.dialog.InputDialogFragment.LOWER_LIMIT_KEY";
    public static final String UPPER_LIMIT_KEY = "com.elrora.mmm.action.dialog.InputDialogFragment.UPPER_LIMIT_KEY";
    public static final String SUBHEADER_ID_KEY = "com.elrora.mmm.action.dialog.InputDialogFragment.SUBHEADER_ID_KEY";
    public static final String BP_ITEM_KEY = "com.elrora.mmm.action.dialog.InputDialogFragment.BP_ITEM_KEY";
    
	/**
	 * Only the list form sets this, and it lives only in the field, never in the bundle.
	 */
	private HeaderListAdapter<?, ?> adapter;
	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Read from the default locale once, when the class loads, and prefixed to every fraction
	 * picker label.
	 */
	private static final char DECIMAL_CHARCTER = DecimalFormatSymbols
			.getInstance().getDecimalSeparator();

	/**
	 * Starting value of the simple form, and the value saved instead when getCurrentValue gives
	 * NaN.
	 */
	private double initialValue = 0.0;
	private UnitDataHolder unitData = null;
	private double lowerLimit = 0.0;
	/**
	 * These defaults are replaced in onCreateDialog, where a missing key yields 0.0 for both
	 * limits.
	 */
	private double upperLimit = 1.0;
	private FoodItemDishMealDataHolder foodItem = null;
	/**
	 * One [min, max] pair per unit picker index: index 0 is servings and index i is available food
	 * unit i-1.
	 */
	private List<List<Integer>> foodItemUnitValues = null;
	private int subtitleResourceId = NO_RESOURCE_ID;
	private BloodPressurePageDataHolder bpItem = null; 

	/** Controls **/
	private NumberPicker integer;
	private NumberPicker fraction;
	private TextView unit;
	private TextView subtitle;
	private NumberPicker foodItemValue;
	private NumberPicker foodItemUnit;
	private NumberPicker systolicValue;
	private NumberPicker diastolicValue;
	private NumberPicker pulseValue;

	/**
	 * Android re-creates fragments through a public no-argument constructor; adapter and listener
	 * stay null then, so loadViews cannot choose the list form after recreation.
	 */
	public InputDialogFragment() {
	}

	/**
	 * List form shown as a dialog; only the layout and resource ids go into the bundle.
	 */
	public static InputDialogFragment createInputDialog(
			final SimpleDialogFragmentListener simpleDialogFragmentListener,
			final int titleResourceId, final int positiveButtonResourceId,
			final int negativeButtonResourceId,
			final HeaderListAdapter<?, ?> adapter) {
		InputDialogFragment dialog = new InputDialogFragment(adapter);
		dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);
		Bundle args = getArguments(R.layout.input_dialog_fragment,
				titleResourceId, NO_RESOURCE_ID, positiveButtonResourceId,
				negativeButtonResourceId);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Simple form: the limits are copied into the bundle as two plain doubles, and the unit holder
	 * is stored serialized.
	 */
	public static InputDialogFragment createInputDialog(
			final SimpleDialogFragmentListener simpleDialogFragmentListener,
			final int titleResourceId, final int subtitleResourceId,
			final int positiveButtonResourceId,
			final int negativeButtonResourceId, final double value,
			final UnitDataHolder unit, final DataUtils.MinMaxValuesHolder limits) {
		InputDialogFragment dialog = new InputDialogFragment(null);
		final Bundle args = getArguments(R.layout.edit_simple_measurent,
				titleResourceId, NO_RESOURCE_ID, positiveButtonResourceId,
				negativeButtonResourceId);
		dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);
		args.putDouble(VALUE_KEY, value);
		args.putSerializable(UNIT_KEY, unit);
		args.putDouble(LOWER_LIMIT_KEY, limits.getMin());
		args.putDouble(UPPER_LIMIT_KEY, limits.getMax());
		args.putInt(SUBHEADER_ID_KEY, subtitleResourceId);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Food form; the whole item is serialized, and pickers later write back into it.
	 */
	public static InputDialogFragment createInputDialog(
			final SimpleDialogFragmentListener simpleDialogFragmentListener,
			final int titleResourceId, final int positiveButtonResourceId,
			final int negativeButtonResourceId,
			final FoodItemDishMealDataHolder item) {
		InputDialogFragment dialog = new InputDialogFragment(null);
		final Bundle args = getArguments(R.layout.edit_food_measurment,
				titleResourceId, NO_RESOURCE_ID, positiveButtonResourceId,
				negativeButtonResourceId);
		dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);
		args.putSerializable(FOOD_ITEM_KEY, item);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Blood pressure form; the item carries the pressure and pulse units that pick the picker
	 * ranges.
	 */
	public static InputDialogFragment createInputDialog(
			final SimpleDialogFragmentListener simpleDialogFragmentListener,
			final int titleResourceId, final int positiveButtonResourceId,
			final int negativeButtonResourceId,
			final BloodPressurePageDataHolder item) {
		final InputDialogFragment dialog = new InputDialogFragment(null);
		final Bundle args = getArguments(R.layout.edit_blood_pressure_measurement,
				titleResourceId, NO_RESOURCE_ID, positiveButtonResourceId,
				negativeButtonResourceId);
		dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);
		args.putSerializable(BP_ITEM_KEY, item);
		dialog.setArguments(args);
		return dialog;
	}
	
	/**
	 * Passes false to the superclass constructor, unlike every other factory, and sets no title,
	 * buttons or dialog listener; item clicks go to the given listener.
	 */
	public static InputDialogFragment createInputFragment(final HeaderListAdapter<?, ?> adapter,
			final AdapterView.OnItemClickListener onItemClickListener) {
		InputDialogFragment dialog = new InputDialogFragment(adapter, false, onItemClickListener);
		Bundle args = getArguments(R.layout.input_dialog_fragment, NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID);
		dialog.setArguments(args);
		return dialog;
	}
	
	public double getCurrentValue() {
		double returnValue = Double.NaN; 
		if (this.integer != null && this.fraction != null) {
			// Example: with 2 decimals, integer 36 and fraction 5 give 36 + 5/100 = 36.05; with 0
			// decimals the fraction picker is hidden and ignored.
			double integralPart = this.integer.getValue();
			double fractionPart = this.unitData.getDecimals() < 1 ? 0 : 
				(double)this.fraction.getValue() / Math.pow(10, this.unitData.getDecimals());
			returnValue = integralPart + fractionPart;
		}
		return returnValue;
	}
	
	public FoodItemDishMealDataHolder getFoodItem() {
		FoodItemDishMealDataHolder returnValue = null;
		if (this.foodItem != null) {
			// Unit index 0 means whole servings, so 2 servings of a 30 g serve size give 60 g.
			if (this.foodItemUnit.getValue() == 0) {
				this.foodItem.gramAmount = this.foodItem.serveSize * this.foodItemValue.getValue();
			} else {
				// Picker indexes are shifted by one because index 0 is the serving entry.
				NameDataHolder unit = this.foodItem.getAvailableFoodUnits().get(this.foodItemUnit.getValue() - 1);
				this.foodItem.gramAmount = this.foodItem.getGramAmount(this.foodItemValue.getValue(), unit);
			}
			returnValue = this.foodItem;
		}
		return returnValue;
	}
	
	public BloodPressurePageDataHolder getBloodPressureItem() {
		BloodPressurePageDataHolder returnValue = null;
		if (this.bpItem != null) {
			// Picker values are written into the held object, so the returned instance is the one
			// the dialog was opened with.
			this.bpItem.systolic.value = this.systolicValue.getValue();
			this.bpItem.diastolic.value = this.diastolicValue.getValue();
			this.bpItem.pulse.value = this.pulseValue.getValue();
			returnValue = this.bpItem;
		}
		return returnValue;
	}

	public HeaderListAdapter<?, ?> getAdapter() {
        return this.adapter;
    }

    private InputDialogFragment(final HeaderListAdapter<?, ?> adapter) {
		this(adapter, true, null);
	}

	/**
	 * usesDialog goes straight to the superclass; the one-argument constructor always passes true.
	 */
	private InputDialogFragment(final HeaderListAdapter<?, ?> adapter,
			final boolean usesDialog,
			final AdapterView.OnItemClickListener onItemClickListener) {
		super(usesDialog);
		this.adapter = adapter;
		this.onItemClickListener = onItemClickListener;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// loadViews branches on the fields set here, so they must be filled before the views are
		// loaded.
		final Bundle readBundle = savedInstanceState == null ? getArguments()
				: savedInstanceState;
		this.initialValue = readBundle.getDouble(VALUE_KEY);
		this.unitData = (UnitDataHolder) readBundle.getSerializable(UNIT_KEY);
		this.lowerLimit = readBundle.getDouble(LOWER_LIMIT_KEY);
		this.upperLimit = readBundle.getDouble(UPPER_LIMIT_KEY);
		this.foodItem = (FoodItemDishMealDataHolder) readBundle.getSerializable(FOOD_ITEM_KEY);
		this.bpItem = (BloodPressurePageDataHolder) readBundle.getSerializable(BP_ITEM_KEY);
		this.subtitleResourceId = readBundle.getInt(SUBHEADER_ID_KEY, NO_RESOURCE_ID);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// NaN means the number pickers were never loaded, as in the list, food and blood pressure
		// forms.
		double value = getCurrentValue();
		if (Double.isNaN(value)) {
			value = this.initialValue;
		}
		outState.putDouble(VALUE_KEY, value);
		if (this.unitData != null) {
			outState.putSerializable(UNIT_KEY, this.unitData);
		}
		outState.putDouble(LOWER_LIMIT_KEY, this.lowerLimit);
		outState.putDouble(UPPER_LIMIT_KEY, this.upperLimit);
		outState.putInt(SUBHEADER_ID_KEY, this.subtitleResourceId);
		// The food and blood pressure objects are saved as held; picker values reach them only
		// through their getters, plus the food unit change listener.
		if (this.foodItem != null) {
			outState.putSerializable(FOOD_ITEM_KEY, this.foodItem);
		}
		if (this.bpItem != null) {
		    outState.putSerializable(BP_ITEM_KEY, this.bpItem);
		}
	}

	@Override
	protected void loadViews(final View view) {
		super.loadViews(view);
		// The checks run in a fixed order, so only the first form whose state is set is built; if
		// none is set, only the superclass views load.
		if (this.adapter != null) {
			loadAdapterViews(view);
		} else if (unitData != null) {
			loadSimpleMeasurementViews(view);
		} else if (foodItem != null) {
			loadFoodItemViews(view);
		} else if (bpItem != null) {
		    loadBpItemViews(view);
		}
	}

	private void loadAdapterViews(final View view) {
		ListView list = (ListView) view
				.findViewById(R.id.input_dialog_fragment_list);
		list.setAdapter(this.adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// onItemClickListener may be null, as for the dialog-style list factory; clicks are
			// then dropped.
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// only item rows (view type 1) are forwarded, headers are ignored
				if (adapter.getItemViewType(position) == HeaderListAdapter.ITEM_TYPE_CHILD
						&& onItemClickListener != null) {
					onItemClickListener.onItemClick(adapterView, view, position, id);
				}
			}
		});

	}

	private void loadSimpleMeasurementViews(final View view) {
		this.integer = (NumberPicker) view
				.findViewById(R.id.edit_simple_measurement_integer);
		// A lower limit with a fractional part rounds the minimum up: with limit 2.5 and integral
		// part 2, the minimum is 3, while 2.0 stays 2.
		integer.setMinValue(Utils.getIntegralPartOf(this.lowerLimit)
				+ (Math.abs(Utils.getIntegralPartOf(this.lowerLimit)
						- this.lowerLimit) > 0 ? 1 : 0));
		// A whole upper limit is left out, so 40.0 gives a maximum of 39, while 40.5 gives 40.
		integer.setMaxValue(Utils.getIntegralPartOf(this.upperLimit)
				- (Math.abs(Utils.getIntegralPartOf(this.upperLimit)
						- this.upperLimit) > 0 ? 0 : 1));
		// Range is set before value, since NumberPicker clamps the value to its current range.
		integer.setValue(Utils.getIntegralPartOf(this.initialValue));

		this.fraction = (NumberPicker) view
				.findViewById(R.id.edit_simple_measurement_fraction);
		if (this.unitData.getDecimals() < 1) {
			this.fraction.setVisibility(View.GONE);
		} else {
			this.fraction.setVisibility(View.VISIBLE);
			this.fraction.setMinValue(0);
			// Example: 2 decimals give fraction values 0 to 99.
			this.fraction.setMaxValue((int) (Math.pow(10, this.unitData.getDecimals()) - 1));
			this.fraction.setValue(Utils.getFractionalPartOf(this.initialValue,
					this.unitData.getDecimals()));
			this.fraction.setFormatter(new NumberPicker.Formatter() {

				@Override
				public String format(final int value) {
					// Zero-pads to the decimal count, so 5 with 2 decimals shows as the separator
					// followed by 05.
					return new StringBuilder()
							.append(DECIMAL_CHARCTER)
							.append(String
									.format("%0" + unitData.getDecimals() + "d",
											value)).toString();
				}
			});
		}

		unit = (TextView) view.findViewById(R.id.edit_simple_measurement_unit);
		unit.setText(this.unitData.getName());

		subtitle = (TextView) view
				.findViewById(R.id.edit_simple_measurement_subheader);
		if (this.subtitleResourceId != NO_RESOURCE_ID) {
			subtitle.setText(this.subtitleResourceId);
		}
		// The subtitle stays hidden unless a factory passed a subtitle id.
		subtitle.setVisibility(this.subtitleResourceId == NO_RESOURCE_ID ? View.GONE
				: View.VISIBLE);
	}

	private void loadFoodItemViews(final View view) {
		PatientDBHelper db = PatientDBHelper.getInstance(this.getActivity(),
				MMMApplication.getConfiguration());

		String servingSizeTextFormatString = this.getActivity().getString(
				R.string.fp_serv_wheel);

		// The gram unit gives only the decimal count used to format the serve size in the serving
		// label.
		final UnitDataHolder gramUnit = db.getUnit(Units.Gram);
		final String servingSizeText = String.format(servingSizeTextFormatString, Utils.formatValue(this.foodItem.serveSize, gramUnit.getDecimals()));
		List<Integer> serveSizeValues = new ArrayList<Integer>(2);
		final List<String> valuesServing = new ArrayList<String>();
		this.foodItemUnitValues = new ArrayList<List<Integer>>();
		
		serveSizeValues.add(1);
		// Caps servings at 5000 g, so a 250 g serve size allows 1 to 20 servings.
		serveSizeValues.add((int) (5000 / this.foodItem.serveSize));
		this.foodItemUnitValues.add(serveSizeValues);
		valuesServing.add(servingSizeText);
		for (NameDataHolder unit : this.foodItem.getAvailableFoodUnits()) {
			valuesServing.add(unit.name);
			List<Integer> unitServeSizeValues = new ArrayList<Integer>(2);
			
			// Every unit's range has the same 5000 g cap: grams run 1 to 5000, and other units
			// take 5000 g converted into that unit.
			if (unit.tagName.equals(Units.Gram.getTagName())) {
				unitServeSizeValues.add(1);
				unitServeSizeValues.add(5000);
			} else {
				unitServeSizeValues.add(1);
				unitServeSizeValues.add((int)this.foodItem.getAmountInFoodUnit(5000, unit));
			}
			
			this.foodItemUnitValues.add(unitServeSizeValues);
		}
		
		this.foodItemValue = (NumberPicker) view.findViewById(R.id.edit_food_measurement_value);
		// The selected unit is located by its display name in the label list; because labels and
		// ranges were added in the same order, that index also picks the range.
		this.foodItemValue.setMinValue(this.foodItemUnitValues.get(valuesServing.indexOf(this.foodItem.getSelectedFoodUnit().name)).get(0));
		this.foodItemValue.setMaxValue(this.foodItemUnitValues.get(valuesServing.indexOf(this.foodItem.getSelectedFoodUnit().name)).get(1));
		// The stored amount in the selected unit is truncated to an int, and NumberPicker clamps
		// it to the range just set.
		this.foodItemValue.setValue((int)this.foodItem.getAmountInSelectedFoodUnit());

		this.foodItemUnit = (NumberPicker) view.findViewById(R.id.edit_food_measurement_unit);
		this.foodItemUnit.setVisibility(View.VISIBLE);
		this.foodItemUnit.setMinValue(0);
		// The maximum is set before the displayed labels, whose count must cover the whole min to
		// max range.
		this.foodItemUnit.setMaxValue(valuesServing.size() - 1);
		this.foodItemUnit.setDisplayedValues(valuesServing.toArray(new String[0]));
		this.foodItemUnit.setValue(valuesServing.indexOf(this.foodItem.getSelectedFoodUnit().name));
		
		this.foodItemUnit.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
				// Choosing servings selects a gram unit holder; any other index maps back to
				// available unit newVal-1.
				if (newVal == 0) {
					foodItem.setSelectedFoodUnit(new NameDataHolder(Units.Gram.name(), Units.Gram.getTagName()));
				} else {
					foodItem.setSelectedFoodUnit(foodItem.getAvailableFoodUnits().get(newVal - 1));
				}
				foodItemValue.setMinValue(foodItemUnitValues.get(newVal).get(0));
				foodItemValue.setMaxValue(foodItemUnitValues.get(newVal).get(1));
				// Each unit switch resets the amount to the range minimum: for servings the grams
				// become serveSize times that minimum, otherwise gramAmount is set to the minimum
				// itself.
				if (newVal == 0) {
					foodItem.gramAmount = foodItemUnitValues.get(newVal).get(0) * foodItem.serveSize;
				} else {
					foodItem.gramAmount = foodItemUnitValues.get(newVal).get(0);
				}
				foodItemValue.setValue(foodItemUnitValues.get(newVal).get(0));
			}
		});
	}
	
	private void loadBpItemViews(final View view) {
        final TextView systolicHeader = (TextView) view.findViewById(R.id.edit_blood_pressure_measurement_systolic_header);
        // Each header shows the measurement name with its unit name in brackets on a second line.
        systolicHeader.setText(new StringBuilder().append(this.getString(MeasurementType.SystolicBp.getResourceId())).append("\n(").append(this.bpItem.pressureUnit.getName()).append(")").toString());
        final TextView diastolicHeader = (TextView) view.findViewById(R.id.edit_blood_pressure_measurement_diastolic_header);
        diastolicHeader.setText(new StringBuilder().append(this.getString(MeasurementType.DiastolicBp.getResourceId())).append("\n(").append(this.bpItem.pressureUnit.getName()).append(")").toString());
        final TextView pulseHeader = (TextView) view.findViewById(R.id.edit_blood_pressure_measurement_pulse_header);
        pulseHeader.setText(new StringBuilder().append(this.getString(MeasurementType.Pulse.getResourceId())).append("\n(").append(this.bpItem.pulseUnit.getName()).append(")").toString());
        
        // Valid ranges depend on the unit, so pressure limits follow the item's pressure unit and
        // pulse limits follow its pulse unit.
        final DataUtils.MinMaxValuesHolder systolicRange = DataUtils.getValidMeasurementTypeRange(MeasurementType.SystolicBp, this.bpItem.pressureUnit.getUnit());
        final DataUtils.MinMaxValuesHolder diastolicRange = DataUtils.getValidMeasurementTypeRange(MeasurementType.DiastolicBp, this.bpItem.pressureUnit.getUnit());
        final DataUtils.MinMaxValuesHolder pulseRange = DataUtils.getValidMeasurementTypeRange(MeasurementType.Pulse, this.bpItem.pulseUnit.getUnit());
        
        this.systolicValue = (NumberPicker) view.findViewById(R.id.edit_blood_pressure_measurement_systolic_value);
        // Casting to int truncates fractional range bounds and stored values before they reach the
        // whole-number pickers.
        this.systolicValue.setMinValue((int)systolicRange.getMin());
        this.systolicValue.setMaxValue((int)systolicRange.getMax());
        this.systolicValue.setValue((int)this.bpItem.systolic.value);
        
        this.diastolicValue = (NumberPicker) view.findViewById(R.id.edit_blood_pressure_measurement_diastolic_value);
        this.diastolicValue.setMinValue((int)diastolicRange.getMin());
        this.diastolicValue.setMaxValue((int)diastolicRange.getMax());
        this.diastolicValue.setValue((int)this.bpItem.diastolic.value);

        this.pulseValue = (NumberPicker) view.findViewById(R.id.edit_blood_pressure_measurement_pulse_value);
        this.pulseValue.setMinValue((int)pulseRange.getMin());
        this.pulseValue.setMaxValue((int)pulseRange.getMax());
        this.pulseValue.setValue((int)this.bpItem.pulse.value);
	}
	
}
