/*
 * Pairs three country database choices with a numeric value and their locale tags, and looks up a
 * constant or its locales by that value.
 */
package com.elrora.data;

import android.util.SparseArray;

public enum CountryDatabaseSelection {
    
    Sweden(1, "sv-SE"),
    Uk(2, "en-UK"),
    Poland(3, "pl-PL");

    private static final SparseArray<String[]> LOOKUP = new SparseArray<String[]>();
        
    static {
    	// Runs after every constant is constructed, so values() is complete when LOOKUP is filled.
    	// For example, value 2 maps to {"en-UK"}.
    	for (CountryDatabaseSelection type : values()) {
    		LOOKUP.append(type.value, type.locales);
        }
    }
    
    private String[] locales;
    private int value;

    CountryDatabaseSelection(int value, String...locales) {
        this.value = value;
        this.locales = locales;
    }
    
    public String[] getLocales() {
    	return this.locales;
    }
    
    public int getValue() {
    	return value;
    }
    
    /**
     * Returns null for an unknown value, whereas getFirstKey throws IllegalArgumentException.
     */
    public static String[] getLocales(int value) {
        return LOOKUP.get(value, null);
    }
    
    public static CountryDatabaseSelection getFirstKey(int value) throws IllegalArgumentException {
    	for (CountryDatabaseSelection item : CountryDatabaseSelection.values()) {
    		if (value == item.value) {
    			return item;
    		}
    	}
    	throw new IllegalArgumentException("The value argument (" + Integer.toString(value) + ") has no corresponding country database selection item class key enum.");
    }
    
}
