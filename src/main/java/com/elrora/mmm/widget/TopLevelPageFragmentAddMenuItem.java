/*
 * Immutable menu entry: an id plus the string and drawable resource ids that the add-menu adapter
 * displays and caches icons by.
 */
package com.elrora.mmm.widget;

public class TopLevelPageFragmentAddMenuItem {
	public final int id;
	public final int textResourceId;
	public final int iconResourceId;
	
	public TopLevelPageFragmentAddMenuItem(int id, int textResourceId, int iconResourceId) {
		this.id = id;
		this.textResourceId=textResourceId;
		this.iconResourceId=iconResourceId;
	}

}
