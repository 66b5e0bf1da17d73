/*
 * Keyed record bound to one MeasurementType constant that is fixed at construction.
 */
package com.elrora.data.dataholders;

import com.elrora.data.MeasurementType;

public class MeasurementTypeDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = 3449125824553417444L;
	public final MeasurementType measurementType;

	public MeasurementTypeDataHolder(String id, String name, String tagName, MeasurementType measurementType)
	{
		super(id, name, tagName);
		this.measurementType = measurementType;
	}
}
