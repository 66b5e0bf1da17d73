/*
 * Lists the five parts of a day, each tied to a tag string, and resolves a tag back to its
 * constant through a map built once when the class loads.
 */
package com.elrora.data;

import java.util.HashMap;

public enum DayDefinitions {
    Breakfast("DAYDEFINITION_BREAKFAST"),
    Lunch("DAYDEFINITION_LUNCH"),
    Dinner("DAYDEFINITION_DINNER"),
    Snack("DAYDEFINITION_SNACK"),
    Night("DAYDEFINITION_NIGHT");

    /**
     * Filled by the static block below; the tags are all distinct, so no entry overwrites another.
     */
    private static final HashMap<String, DayDefinitions> LOOKUP = new HashMap<>();

    static {
        for (DayDefinitions type : DayDefinitions.values()) {
            LOOKUP.put(type.getTagName(), type);
        }
    }

    private final String tagName;

    DayDefinitions(String tagName) {

        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Unknown or null tags return null rather than throwing.
     */
    public static DayDefinitions getTypeByTagName(String tagName) {
        return LOOKUP.get(tagName);
    }

}
