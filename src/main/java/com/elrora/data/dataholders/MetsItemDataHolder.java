/*
 * Keyed METS item with links to its type group and a list of intensity values, null until
 * assigned. The nested immutable class pairs an intensity id with its numeric value.
 */
package com.elrora.data.dataholders;

import java.util.List;

/**
 * Data holding class for METS ATM types.
 *
 */
public class MetsItemDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = -1408806919966768162L;
	
	public String metsTypeGroupId;
	public String metsTypeGroupMetsItemId;
	public List<MetsItemIntensityValDataHolder> intensities;

	public static class MetsItemIntensityValDataHolder
	{
		public final String id;
		public final String intensityId;
		public final double val;
		
		public MetsItemIntensityValDataHolder(String id, String intensityId, double val)
		{
			this.id = id;
			this.intensityId = intensityId;
			this.val = val;
		}
	}

	public MetsItemDataHolder(String id, String name, String tagName)
	{
		super(id, name, tagName);
	}
}
