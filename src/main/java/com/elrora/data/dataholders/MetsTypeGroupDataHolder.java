/*
 * Keyed METS type group whose metsItems list is assigned after construction and is null until
 * then.
 */
package com.elrora.data.dataholders;

import java.util.List;

/**
 * Data holding class for METS type groups.
 *
 */
public class MetsTypeGroupDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = -2108008501281864258L;
	
	public List<MetsItemDataHolder> metsItems;

	public MetsTypeGroupDataHolder(String id, String name, String tagName)
	{
		super(id, name, tagName);
	}
}
