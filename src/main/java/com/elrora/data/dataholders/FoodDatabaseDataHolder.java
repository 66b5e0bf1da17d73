/*
 * Food database record that holds its locale, date, version text and lists of groups, units and
 * nutritions.
 */
package com.elrora.data.dataholders;

import java.util.List;

public class FoodDatabaseDataHolder extends PrimaryKeyDataHolder {
	private static final long serialVersionUID = 7787108739566832724L;

	/**
	 * The lists are public, not final and not set by the constructor, so they stay null until
	 * assigned.
	 */
	public List<FoodGroupDataHolder> foodGroups;
	
	public List<PrimaryKeyDataHolder> foodUnits;
	
	public List<FoodNutrition> foodNutritions;

	public final String locale;
	public final String dtTm;
	public final String version;
	
	public FoodDatabaseDataHolder(String id, String name, String tagName, String locale, String dtTm, String version) {
		super(id, name, tagName);
		
		this.locale = locale;
		this.dtTm = dtTm;
		this.version = version;
	}
}
