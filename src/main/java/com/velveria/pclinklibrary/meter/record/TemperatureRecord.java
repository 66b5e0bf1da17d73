/*
 * Holds one temperature reading: its measure time, user, ObjectType, isTxed flag, and object and
 * ambient temperatures as doubles. The raw frames are kept by AbstractRecord, and all values are
 * set once in the constructor.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class TemperatureRecord extends AbstractRecord {

	private Date measureTime;
	private PCLinkLibraryEnum.User user;
	private PCLinkLibraryEnum.ObjectType objectType;
	private boolean isTxed;
	private double objectTemperatureValue;
	private double ambientTemperatureValue;

	/**
	 * Object temperature comes before ambient. Both are doubles, so a swap compiles unnoticed, and
	 * an int passed in either slot widens silently.
	 */
	public TemperatureRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, PCLinkLibraryEnum.ObjectType objectType, boolean isTxed,
			double objectTemperatureValue, double ambientTemperatureValue) {
		super(rawRxCmdList);
		this.measureTime = measureTime;
		this.user = user;
		this.objectType = objectType;
		this.isTxed = isTxed;
		this.objectTemperatureValue = objectTemperatureValue;
		this.ambientTemperatureValue = ambientTemperatureValue;
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public PCLinkLibraryEnum.User getUser() {
		return user;
	}

	public PCLinkLibraryEnum.ObjectType getObjectType() {
		return objectType;
	}

	public double getObjectTemperatureValue() {
		return objectTemperatureValue;
	}

	public double getAmbientTemperatureValue() {
		return ambientTemperatureValue;
	}

	public boolean isTxed() {
		return isTxed;
	}
}
