/*
 * Keyed food subgroup tied to its parent food group id; foodItems stays null until a caller
 * assigns it.
 */
package com.elrora.data.dataholders;

import java.util.List;

public class FoodSubGroupDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = -7220481729586845670L;
	public final String foodGroupId;
	public List<FoodItemDataHolder> foodItems;
	
	public FoodSubGroupDataHolder(String id, String name, String tagName, String foodGroupId)
	{
		super(id, name, tagName);
		this.foodGroupId = foodGroupId;
	}
}
