/*
 * Base for device readings, holding the time each reading was measured.
 */
package com.elrora.data.dataholders;

import java.io.Serializable;
import java.util.Date;

public abstract class DeviceRecordDataHolder implements Serializable {
	private static final long serialVersionUID = -152257427811943844L;

	public final Date measureTime;

	public DeviceRecordDataHolder(Date measureTime) {
		this.measureTime = measureTime;
	}
}
