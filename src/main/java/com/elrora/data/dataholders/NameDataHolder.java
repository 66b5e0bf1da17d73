/*
 * Pairs a display name with a tagName that drives identity: equals and compare both look at
 * tagName only. Because it implements Comparator, an instance can be passed as the sort order for
 * lists of names.
 */
package com.elrora.data.dataholders;

import java.io.Serializable;
import java.util.Comparator;

public class NameDataHolder implements Serializable, Comparator<NameDataHolder>
{
	private static final long serialVersionUID = 5223062365702974696L;
	
	public String name;
	public String tagName;
	
	public NameDataHolder(String name, String tagName)
	{
		this.name = name;
		this.tagName = tagName;
	}
	
	public NameDataHolder(NameDataHolder sourceDataHolder)
	{
		copy(sourceDataHolder);
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean retVal = false;

		if(o instanceof NameDataHolder)
		{
			NameDataHolder compareTo = (NameDataHolder)o;

			// Two null tagNames count as equal.
			if (tagName == null ? compareTo.tagName == null : tagName.equals(compareTo.tagName))
			{
				retVal = true;
			}
		}

		return retVal;
	}
	
	@Override
	public int compare(NameDataHolder object1, NameDataHolder object2)
	{
		int retVal = 0;
		
		// Null entries sort before any non-null entry.
		if (object1 == null && object2 == null) {
			retVal = 0;
		}
		else if (object1 == null && object2 != null) {
			retVal = -1;
		}
		else if (object1 != null && object2 == null) {
			retVal = 1;
		}
		else {
			retVal = object1.tagName.compareTo(object2.tagName);
		}

		return retVal;
	}

	public Object clone() {
		// Builds a new holder through the copy constructor, so later field changes on either
		// object do not affect the other.
		return new NameDataHolder(this);
	}

	public void copy(NameDataHolder sourceName)
	{
		this.name = sourceName.name;
		this.tagName = sourceName.tagName;
	}
}
