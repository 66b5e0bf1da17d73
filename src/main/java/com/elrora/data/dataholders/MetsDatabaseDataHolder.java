/*
 * Keyed METS dataset with a locale and a timestamp string fixed at construction, plus type-group
 * and intensity lists that stay null until assigned.
 */
package com.elrora.data.dataholders;

import java.util.List;

/**
 * Data holding class for METS database.
 *
 */
public class MetsDatabaseDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = 7170777495625951191L;

	public final String locale;
	public final String dtTm;

	public List<MetsTypeGroupDataHolder> metsTypeGroups;
	public List<PrimaryKeyDataHolder> metsItemIntensities;

	public MetsDatabaseDataHolder(String id, String name, String tagName, String locale, String dtTm)
	{
		super(id, name, tagName);

		this.locale = locale;
		this.dtTm = dtTm;
	}
}
