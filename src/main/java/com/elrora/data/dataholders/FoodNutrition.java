package com.elrora.data.dataholders;

/**
 * Extension of PrimaryKeyDataHolder that has a foodUnitId
 * with information about what units this nutrition can have.
 */

public class FoodNutrition extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = 2553144527588078425L;
	public final String foodUnitId;// Food unit id
	
	public FoodNutrition(String id, String name, String tagName, String foodUnitId)
	{
		super(id, name, tagName);
		// The unit id is set once at construction and cannot change afterwards.
		this.foodUnitId = foodUnitId;
	}
}
