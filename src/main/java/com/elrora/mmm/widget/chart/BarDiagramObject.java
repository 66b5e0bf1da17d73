/*
 * Holds the data a BarDiagram draws: values is a list of series, each with one float per bar, and
 * colors gives the paint colour for the series at the same index. The prefix and suffix strings
 * make up the corner label, drawn in thin and bold fonts. The average value and text are stored as
 * set.
 */
package com.elrora.mmm.widget.chart;

import java.util.ArrayList;

public class BarDiagramObject {
	private ArrayList<ArrayList<Float>> values;
	private ArrayList<Integer> colors;
	private String lastValueStringPrefix;
	private String lastValueStringSuffix;
	private float averageValue;
	private String averageText;
	
	public BarDiagramObject() {
		values = new ArrayList<ArrayList<Float>>();
		colors = new ArrayList<Integer>();
	}

	
	public final float getAverageValue() {
		return averageValue;
	}

	public final void setAverageValue(float averageValue) {
		this.averageValue = averageValue;
	}

	public final String getAverageText() {
		return averageText;
	}

	public final void setAverageText(String averageText) {
		this.averageText = averageText; 
	}
	
	/**
	 * Returns the stored list itself, so edits made through it change this object.
	 */
	public ArrayList<ArrayList<Float>> getValues() {
		return values;
	}
	
	public void setValues(ArrayList<ArrayList<Float>> values) {
		this.values = values;
	}

	public ArrayList<Integer> getColors() {
		return colors;
	}
	
	public void setColors(ArrayList<Integer> colors) {
		this.colors = colors;
	}
	
	public final String getLastValueStringPrefix() {
		return lastValueStringPrefix;
	}

	public final void setLastValueStringPrefix(String lastValueStringPrefix) {
		this.lastValueStringPrefix = lastValueStringPrefix;
	}

	public final String getLastValueStringSuffix() {
		return lastValueStringSuffix;
	}

	public final void setLastValueStringSuffix(String lastValueStringSuffix) {
		this.lastValueStringSuffix = lastValueStringSuffix;
	}
}
