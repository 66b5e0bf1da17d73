/*
 * Holds one blood glucose reading: its measure time, user, glucose value, code number,
 * BloodGlucoseType, ambient value and isTxed flag, plus the raw frames kept by AbstractRecord.
 * Every value is set once in the constructor, and there are no setters.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class BloodGlucoseRecord extends AbstractRecord {

	private Date measureTime;
	private PCLinkLibraryEnum.User user;
	private boolean isTxed;
	private int glucoseValue;
	private int codeNo;
	private PCLinkLibraryEnum.BloodGlucoseType type;
	private int ambientValue;

	/**
	 * Arguments are stored without checks, so a null measureTime, user or type is kept as null and
	 * returned as-is by its getter.
	 */
	public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isTxed, int glucoseValue, int codeNo,
			PCLinkLibraryEnum.BloodGlucoseType type, int ambientValue) {
		super(rawRxCmdList);
		this.measureTime = measureTime;
		this.user = user;
		this.isTxed = isTxed;
		this.glucoseValue = glucoseValue;
		this.codeNo = codeNo;
		this.type = type;
		this.ambientValue = ambientValue;
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public PCLinkLibraryEnum.User getUser() {
		return user;
	}

	public int getGlucoseValue() {
		return glucoseValue;
	}

	public int getCodeNo() {
		return codeNo;
	}

	public PCLinkLibraryEnum.BloodGlucoseType getType() {
		return type;
	}

	public int getAmbientValue() {
		return ambientValue;
	}

	public boolean isTxed() {
		return isTxed;
	}
}
