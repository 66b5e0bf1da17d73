/*
 * Wraps a meter clock time as a Date, set once at construction, beside the raw frames it was
 * parsed from.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

public class SystemClockRecord extends AbstractRecord {

	private Date systemClockTime;

	public SystemClockRecord(List<int[]> rawRxCmdList, Date systemClockTime) {
		super(rawRxCmdList);
		this.systemClockTime = systemClockTime;
	}

	public Date getSystemClockTime() {
		return systemClockTime;
	}
}
