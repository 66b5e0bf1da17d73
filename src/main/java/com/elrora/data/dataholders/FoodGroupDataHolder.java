/*
 * Food group, linked to its database by id and holding a list of subgroups.
 */
package com.elrora.data.dataholders;

import java.util.List;

public class FoodGroupDataHolder extends PrimaryKeyDataHolder {
	private static final long serialVersionUID = -8040040595786358116L;
	
	/**
	 * Stays null until assigned, because the constructor does not set it.
	 */
	public List<FoodSubGroupDataHolder> foodSubGroups;
	
	public final String foodDatabaseId;

	public FoodGroupDataHolder(String id, String name, String tagName, String foodDatabaseId) {
		super(id, name, tagName);
		
		this.foodDatabaseId = foodDatabaseId;
	}
}
