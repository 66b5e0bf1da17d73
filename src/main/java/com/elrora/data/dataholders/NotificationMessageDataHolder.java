/*
 * Holds one notification message: an event name, an optional day-definition tag and the time it is
 * due. Equality and hashing use all three values, so messages can be compared and deduplicated in
 * sets or maps.
 */
package com.elrora.data.dataholders;

import java.util.Calendar;
import java.util.Date;

public class NotificationMessageDataHolder {
	private String eventName = "";
	private String dayDefinitionTagname = "";
	private final Calendar time;
	
	/**
	 * The amount argument is not stored, and the tag keeps its default empty string.
	 */
	public NotificationMessageDataHolder(String nameArg, int amountArg, Calendar timeArg) {
		this.eventName = nameArg;
		this.time = timeArg;
	}

	public NotificationMessageDataHolder(String nameArg, String dayDefinitionTagnameArg, Calendar timeArg) {
		this.eventName = nameArg;
		this.time = timeArg;
		this.dayDefinitionTagname = dayDefinitionTagnameArg;
	}

	public String getEventName() {
		return eventName;
	}

	public String getDayDefinitionTagName() {
		return this.dayDefinitionTagname;
	}

	public Date getTime() {
		// Calendar.getTime returns a new Date built from the held calendar's current time.
		return this.time.getTime();
	}

	@Override
	public int hashCode() {
		// Works on a clone so that zeroing the milliseconds does not change the held calendar.
		Calendar truncated = (Calendar) time.clone();
		truncated.set(Calendar.MILLISECOND, 0);
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dayDefinitionTagname == null) ? 0 : dayDefinitionTagname.hashCode());
		result = prime * result + ((eventName == null) ? 0 : eventName.hashCode());
		result = prime * result + truncated.getTime().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotificationMessageDataHolder other = (NotificationMessageDataHolder) obj;
		if (dayDefinitionTagname == null) {
			if (other.dayDefinitionTagname != null)
				return false;
		} else if (!dayDefinitionTagname.equals(other.dayDefinitionTagname))
			return false;
		if (eventName == null) {
			if (other.eventName != null)
				return false;
		} else if (!eventName.equals(other.eventName))
			return false;
		if (time == null) {
			if (other.time != null)
				return false;
		} else if (!time.equals(other.time))
			return false;
		return true;
	}	
	
}
