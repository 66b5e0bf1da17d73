package com.elrora.mmm.business;

import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressurePageDataHolder implements Serializable {
	private static final long serialVersionUID = -4346130125112961324L;
	private static final Logger LOG = LoggerFactory.getLogger(BloodPressurePageDataHolder.class);

	public final Calendar time;
	public final ValueDataHolder systolic;
	public final ValueDataHolder diastolic;
	public final ValueDataHolder pulse;

	public final UnitDataHolder pressureUnit;
	public final UnitDataHolder pulseUnit;
	
	public final MeasurementLimitDataHolder systolicLimits;
	public final MeasurementLimitDataHolder diastolicLimits;
	
	/**
	 * Deep copy: builds new value, unit and limit holders and clones every Calendar, so changing
	 * the copy's times or limits leaves the source untouched. The source and all of its fields
	 * must be non-null.
	 */
	public BloodPressurePageDataHolder(BloodPressurePageDataHolder source) {
		this.time = (Calendar) source.time.clone();
		
		// The systolic and diastolic copies take their unit from pressureUnit, and pulse takes it
		// from pulseUnit, not from the source values themselves.
		this.systolic = new ValueDataHolder(source.systolic.getMeasureEventId(), source.systolic.tagName, (Calendar) source.systolic.getCalendar().clone(), source.systolic.value, source.pressureUnit.getUnit()); 
		this.diastolic = new ValueDataHolder(source.diastolic.getMeasureEventId(), source.diastolic.tagName, (Calendar) source.diastolic.getCalendar().clone(), source.diastolic.value, source.pressureUnit.getUnit());
		this.pulse = new ValueDataHolder(source.pulse.getMeasureEventId(), source.pulse.tagName, (Calendar) source.pulse.getCalendar().clone(), source.pulse.value, source.pulseUnit.getUnit());
		
		this.pressureUnit = new UnitDataHolder(source.pressureUnit.getName(), source.pressureUnit.getDecimals(), source.pressureUnit.getUnit());
		this.pulseUnit = new UnitDataHolder(source.pulseUnit.getName(), source.pulseUnit.getDecimals(), source.pulseUnit.getUnit());
		
		this.systolicLimits = new MeasurementLimitDataHolder(source.systolicLimits.getLimitState(), source.systolicLimits.getMeasurementType(), source.systolicLimits.getUnit());
		// The constructor does not take the lower and upper limits, so they are copied field by
		// field afterwards.
		this.systolicLimits.lowerLimit = source.systolicLimits.lowerLimit;
		this.systolicLimits.upperLimit = source.systolicLimits.upperLimit;
		this.diastolicLimits = new MeasurementLimitDataHolder(source.diastolicLimits.getLimitState(), source.diastolicLimits.getMeasurementType(), source.diastolicLimits.getUnit());
		this.diastolicLimits.lowerLimit = source.diastolicLimits.lowerLimit;
		this.diastolicLimits.upperLimit = source.diastolicLimits.upperLimit;
	}
	
	/**
	 * Stores the given objects as they are, without copying, so the caller and this holder share
	 * them.
	 */
	public BloodPressurePageDataHolder(Calendar time, ValueDataHolder systolic, ValueDataHolder diastolic, ValueDataHolder pulse, UnitDataHolder pressureUnit, UnitDataHolder pulseUnit, MeasurementLimitDataHolder systolicLimits, MeasurementLimitDataHolder diastolicLimits) {
		this.time = time;
		this.systolic = systolic;
		this.diastolic = diastolic;
		this.pulse = pulse;
		this.pressureUnit = pressureUnit;
		this.pulseUnit = pulseUnit;
		this.systolicLimits = systolicLimits;
		this.diastolicLimits = diastolicLimits;
	}

	/**
	 * Holds sub lists with group measurements in pairs of systolic, diastolic and pulse beginning with systolic at index 0, diastolic at index 1 and pulse at index 2. 
	 */
	public static List<List<ValueDataHolder>> groupMeasurements(List<ValueDataHolder> values) {
		// The passed list is sorted in place by time, oldest first. It must be modifiable, every
		// calendar must be non-null, and the caller sees the new order.
		List<List<ValueDataHolder>> groupedMeasurements = new ArrayList<List<ValueDataHolder>>();
		List<ValueDataHolder> systolicValues = new ArrayList<>();
		List<ValueDataHolder> diastolicValues = new ArrayList<>();
		List<ValueDataHolder> pulseValues = new ArrayList<>();
		
		// Sort after date.
		Collections.sort(values, new Comparator<ValueDataHolder>(){
			@Override
			public int compare(ValueDataHolder arg0, ValueDataHolder arg1) {
				return arg0.getCalendar().compareTo(arg1.getCalendar());
			}
		});
		
		// Collect all measurements of systolic, diastolic and pulse type from the given tag list, and put in respective list.
		// (A valid tag list is, for example, one with S, S, S, D, P, P, D, D, P, 
		// however the List<List<ValueDataHolder>> produced by this method will have: 
		// systolic - S, S, S, 
		// diastolic - D, D, D, 
		// pulse - P, P, P.)
		for(ValueDataHolder value : values) {
			
			switch (MeasurementType.getTypeByTagName(value.tagName)) {
			case SystolicBp:
				 // Systolic
				systolicValues.add(value);				
				break;
			case DiastolicBp:
				 // Diastolic
				diastolicValues.add(value);				
				break;
			case Pulse:
				// Pulse
				pulseValues.add(value);
				break;
			// Values of any other type are logged and dropped, so they never appear in a group.
			default:
				LOG.error("A non-bp value when grouping value. Type is '{}'.", value.tagName);
			}
		}

		// Unequal counts are only logged. The loop below still groups up to the shortest list and
		// silently drops the extra values.
		if(systolicValues.size() != diastolicValues.size() || systolicValues.size() != pulseValues.size()) {
			LOG.error("Number of systolic, diastolic & pulse measurements are not the same. Systolic measurements: {}, diastolic measurements: {}, pulse measurements: {}.", systolicValues.size(), diastolicValues.size(), pulseValues.size());
		}
		
		// Create groups of measure values, with systolic, diastolic and pulse values in the same measure/array.
		for (int i = 0, count = Math.min(systolicValues.size(), Math.min(diastolicValues.size(), pulseValues.size())); i < count; ++i) {
			// The i-th systolic, diastolic and pulse by time form one group, matched by rank
			// rather than by measure event. For example, counts 3, 2 and 3 give two groups, and
			// the last systolic and last pulse are left out.
			List<ValueDataHolder> measurements = new ArrayList<ValueDataHolder>(3);
			measurements.add(systolicValues.get(i));
			measurements.add(diastolicValues.get(i));
			measurements.add(pulseValues.get(i));
			groupedMeasurements.add(measurements);
		}
		
		return groupedMeasurements;
	}	
}
