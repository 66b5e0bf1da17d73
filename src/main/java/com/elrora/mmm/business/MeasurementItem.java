/*
 * Holds one measured value with its unit, date, type and optional limits, and decides whether the
 * value lies within those limits.
 */
package com.elrora.mmm.business;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.Date;

public class MeasurementItem extends PrimaryKeyDataHolder {
	private static final long serialVersionUID = 3535970616946450504L;

	private double value;
	private Units unit;
	public Date date;
	public MeasurementType type;
	private String measureEventId = "";
	public MeasurementLimitDataHolder limits;

	public MeasurementItem() {
		super("", "", "");
	}
	
	public double getValue() {
		return value;
	}
	
	public Units getUnit() {
		return unit;
	}
	
	public void setValue(double value, Units unit) {
		this.value = value;
		this.unit = unit;
	}
	
	public String getMeasureEventId() {
		return measureEventId;
	}

	public void setMeasureEventId(String measureEventId) {
		this.measureEventId = measureEventId;
	}

	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	/**
	 * False whenever hasNormalRange is false. An upper limit of -1 accepts any value at or above
	 * the lower limit: with lower 70, upper -1 and value 120, the first test fails but the second
	 * passes.
	 */
	public boolean isWithinNormalRange() {
		boolean withinRange = false;
		if(hasNormalRange()) {
			if(value >= limits.lowerLimit && value <= limits.upperLimit) {
				withinRange = true;
			} else if(DataUtils.doubleEquals(limits.upperLimit, -1) && value >= limits.lowerLimit) {
				withinRange = true;
			}
		}
		
		return withinRange;
	}
	
	/**
	 * Requires limits to be non-null. A value of -1 or 0 gives no range, and so do two limits that
	 * both equal -1.
	 */
	public boolean hasNormalRange() {
		return (!DataUtils.doubleEquals(value, -1) && !DataUtils.doubleEquals(value, 0))  && (!DataUtils.doubleEquals(limits.lowerLimit,-1) || !DataUtils.doubleEquals(limits.upperLimit,-1));
	}
}
