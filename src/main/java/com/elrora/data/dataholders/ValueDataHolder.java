/*
 * Adds a measure event id, a tag name and a unit to a timestamped value. copy overwrites all of
 * these, plus the value and date, from another holder.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

import java.io.Serializable;
import java.util.Calendar;

public class ValueDataHolder extends ValueTimeHolder implements Serializable {
	private static final long serialVersionUID = -8546020926354933426L;
	private String measureEventId = "";
	private Units unit;

	public String tagName = "";

	public ValueDataHolder(String measureEventIdArg, String tagNameArg, Calendar dateArg, double valueArg, Units unitArg) {
		super(dateArg, valueArg);
		this.measureEventId = measureEventIdArg;
		this.tagName = tagNameArg;
		this.unit = unitArg;
	}	
	
	public Units getUnit() {
		return unit;
	}

	/**
	 * Sets value and unit in one call so a new number never keeps a stale unit.
	 */
	public void setValue(double val, Units unitArg) {
		this.value = val;
		this.unit = unitArg;
	}
	
	public String getMeasureEventId() {
		return this.measureEventId;
	}
	
	/**
	 * The date goes through setDate, which writes into this holder's own Calendar instead of
	 * taking the source's Calendar object. A null source throws NullPointerException.
	 */
	public void copy(ValueDataHolder source) {
		value = source.value;
		setDate(source.getDate());
		this.measureEventId = source.measureEventId;
		this.tagName = source.tagName;
		this.unit = source.unit;
	}
}
