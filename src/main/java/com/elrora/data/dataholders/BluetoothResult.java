/*
 * Sorts the records from a Bluetooth device download into outcome lists, while successful records
 * are only counted.
 */
package com.elrora.data.dataholders;

import java.io.Serializable;
import java.util.ArrayList;

public class BluetoothResult implements Serializable {
	private static final long serialVersionUID = 3899145623653421382L;

	public final ArrayList<DeviceRecordDataHolder> futureDateRecords = new ArrayList<DeviceRecordDataHolder>();

	public int successfullRecords = 0;
	
	public final ArrayList<DeviceRecordDataHolder> outOfRangeRecords = new ArrayList<DeviceRecordDataHolder>();

	public final ArrayList<DeviceRecordDataHolder> unsuccessfullRecords = new ArrayList<DeviceRecordDataHolder>();

	public final ArrayList<DeviceRecordDataHolder> duplicateRecords = new ArrayList<DeviceRecordDataHolder>();

	public BluetoothResult() {
	}

	/**
	 * Adds the success count to the sizes of the four lists: 3 successful, 1 duplicate and 2 out
	 * of range give 6.
	 */
	public int getNumDownloadedRecords() {
		return successfullRecords + futureDateRecords.size() + outOfRangeRecords.size() + unsuccessfullRecords.size() + duplicateRecords.size();
	}
	
}
