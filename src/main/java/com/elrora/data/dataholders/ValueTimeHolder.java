/*
 * Pairs a public double value with a Calendar timestamp. The Calendar passed to the constructor is
 * stored as given, so setDate changes that same object.
 */
package com.elrora.data.dataholders;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class ValueTimeHolder implements Serializable {
	private static final long serialVersionUID = -1833181876511530883L;
	public double value;
	private final Calendar date;

	/**
	 * Stamps the current time with a zero value.
	 */
	protected ValueTimeHolder() {
		date = Calendar.getInstance();
		value = 0;
	}

	public ValueTimeHolder(Calendar dateArg, double value) {
		date = dateArg;
		this.value = value;
	}

	public Calendar getCalendar() {
		return date;
	}

	public Date getDate() {
		return date.getTime();
	}

	public void setDate(Date dateTime) {
		date.setTime(dateTime);
	}
}
