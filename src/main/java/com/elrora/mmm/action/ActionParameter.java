/*
 * String keys and one int code shared across the app's screens, held in an abstract class with
 * only static members so it is referenced, not instantiated. ApplicationPage reads
 * FROM_NOTIFICATION and NOTIFICATION_DATE from the extras of the intent that started it.
 */
package com.elrora.mmm.action;

public abstract class ActionParameter
{
    public static final String UPGRADE_URL = "UPGRADE_URL";
    /**
     * Plain int value rather than a string key, so it does not collide with the key namespace
     * below.
     */
    public static final int OK_REQUEST_CODE = 0;
    public static final String TIME = "TIME";
    public static final String ADDED_ITEMS = "ADDED_ITEMS";
    public static final String FROM_CUSTOMDISH = "fromcustomdish";
    public static final String FROM_SETTINGS = "fromSettings";
    public static final String INIT_VALUE = "INIT_VALUE";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String SELECTED_GROUP_ID = "SELECTED_GROUP_ID";
    public static final String ENERGY = "ENERGY";
    public static final String SHOW_ADDITIONAL = "SHOW_ADDITIONAL";
    public static final String IS_EDITING = "IS_EDITING";
    public static final String MODULE = "MODULE";
    public static final String GOAL_VALUE = "GOAL_VALUE";
    public static final String GOAL_DATE = "GOAL_DATE";
    public static final String DATA = "DATA";
    public static final String SELECTED_ITEM = "SELECTED_ITEM";
    public static final String MSG_PARAM_COUNT = "COUNT";
    public static final String MSG_PARAM_ELEMENT = "ELEMENT";
    /**
     * These two keys carry the full package and class name as a prefix, unlike the short keys
     * above, so they cannot match a short key such as DATA.
     */
    public static final String FROM_NOTIFICATION= "com.elrora.mmm.action.ActionParameter.FROM_NOTIFICATION";
    public static final String NOTIFICATION_DATE = "com.elrora.mmm.action.ActionParameter.NOTIFICATION_DATE";
}
