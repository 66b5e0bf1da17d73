/*
 * Blood pressure reading from a device, with diastolic, systolic and pulse values held as
 * integers.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class DeviceBloodPressureRecordDataHolder extends DeviceRecordDataHolder {
	private static final long serialVersionUID = 3684290331736211332L;

	/**
	 * Flag stored as given by the caller; nothing in this class computes an average.
	 */
	public final boolean isAvg;

	public final int diastolicValue;

	public final int systolicValue;

	public final int pulseValue;
	
	/**
	 * Diastolic comes before systolic in the parameter list; callers must keep that order.
	 */
	public DeviceBloodPressureRecordDataHolder(Date measureTime, boolean isAvg, int diastolicValue, int systolicValue, int pulseValue) {
		super(measureTime);
		
		this.isAvg = isAvg;

		this.diastolicValue = diastolicValue;
		this.systolicValue = systolicValue;
		this.pulseValue = pulseValue;
	} 
}
