/*
 * Bundles the data for one blood glucose page entry: a blood glucose reading, a non-scheduled
 * insulin dose or a carbohydrate amount. Each public constructor fixes the type and passes only
 * its own holder to the private constructor, so the other two holders stay null and readers must
 * check type before using a holder. The unit holder is set for every type, but limits are set only
 * for blood glucose.
 */
package com.elrora.mmm.business;

import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.data.dataholders.ValueTimeHolder;

import java.io.Serializable;

public class BloodGlucosePageDataHolder implements Serializable {
	private static final long serialVersionUID = -5344810744588431730L;
	/**
	 * Names which of the three holders is filled; the other two are null.
	 */
	public static enum Type {BloodGlucose, Insulin, Carbohydrates}

	public final MeasurementLimitDataHolder limits;
	public final UnitDataHolder unitData;
	public final ValueDataHolder bgDataHolder;
	public final NonRegimeMedicineItemDataHolder nonScheduledInsulinDataHolder;
	public final ValueTimeHolder carbohydrates;
	public final Type type;

	public BloodGlucosePageDataHolder(ValueDataHolder bgDataHolder, UnitDataHolder unitDataHolder, MeasurementLimitDataHolder limits) {
		this(Type.BloodGlucose, bgDataHolder, null, null, unitDataHolder, limits);		
	}
	
	public BloodGlucosePageDataHolder(NonRegimeMedicineItemDataHolder nonScheduledInsulinDataHolder, UnitDataHolder unitDataHolder) {
		this(Type.Insulin, null, nonScheduledInsulinDataHolder, null, unitDataHolder, null);		
	}
	
	public BloodGlucosePageDataHolder(ValueTimeHolder carbohydrates, UnitDataHolder unitDataHolder) {
		this(Type.Carbohydrates, null, null, carbohydrates, unitDataHolder, null);		
	}

	
	/**
	 * All final fields are assigned only here. The arguments are positional, so the null slots in
	 * each public constructor must match this order.
	 */
	private BloodGlucosePageDataHolder(Type type, ValueDataHolder bgDataHolder, NonRegimeMedicineItemDataHolder nonScheduledInsulinDataHolder, ValueTimeHolder carbohydrates, UnitDataHolder unitDataHolder, MeasurementLimitDataHolder limits) {
		this.type = type;
		this.unitData = unitDataHolder;
		this.limits = limits;
		this.bgDataHolder = bgDataHolder;
		this.nonScheduledInsulinDataHolder = nonScheduledInsulinDataHolder;
		this.carbohydrates = carbohydrates;
	}
	
}
