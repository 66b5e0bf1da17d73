/*
 * Blood glucose reading from a device, holding its measurement kind and an integer value.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class DeviceBloodGlucoseRecordDataHolder extends DeviceRecordDataHolder {
	private static final long serialVersionUID = -2774983278267119772L;

	/**
	 * The kind of blood glucose reading.
	 */
	public static enum BloodGlucoseType {
		Fasting, PostPrandial, NonSpecefied
	}

	public final BloodGlucoseType type;

	public final int value;
	
	public DeviceBloodGlucoseRecordDataHolder(Date measureTime, BloodGlucoseType type, int value) {
		super(measureTime);

		this.type = type;
		this.value = value;
	} 
}
