/*
 * Food item in a subgroup with a serving size, lists of unit and nutrition values, and an optional
 * original code.
 */
package com.elrora.data.dataholders;

import java.util.ArrayList;
import java.util.List;

public class FoodItemDataHolder extends PrimaryKeyDataHolder {	
	private static final long serialVersionUID = 5180015816217048997L;

	/**
	 * One numeric value for the item, keyed by its own id and the id of the unit or nutrition it
	 * measures.
	 */
	public static class FoodItemValDataHolder {
		public final String id;
		public final String valId;
		
		public final double val;
		
		public FoodItemValDataHolder(String id, String valId, double val) {
			this.id = id;
			this.valId = valId;
			this.val = val;
		}
	}
	
	public static class FoodItemOriginalCodeDataHolder {
		public final String id;
		public final String tagName;
		
		public FoodItemOriginalCodeDataHolder(String id, String tagName) {
			this.id = id;
			this.tagName = tagName;
		}
	}
	
	/**
	 * Both lists start empty in the constructor, so callers can add to them without a null check.
	 */
	public List<FoodItemValDataHolder> foodUnits;
	public List<FoodItemValDataHolder> foodNutritions;
	
	public final double serveSize;
	public final String foodSubGroupId;
	
	/**
	 * Not set by the constructor, so it is null until assigned.
	 */
	public FoodItemOriginalCodeDataHolder foodItemOriginalCode;
	
	
	public FoodItemDataHolder(String id, String name, String tagName, String foodSubGroupId, double serveSize) {
		super(id, name, tagName);
		this.foodUnits = new ArrayList<FoodItemValDataHolder>();
		this.foodNutritions = new ArrayList<FoodItemDataHolder.FoodItemValDataHolder>();
		this.foodSubGroupId = foodSubGroupId;
		this.serveSize = serveSize;
	}
}
