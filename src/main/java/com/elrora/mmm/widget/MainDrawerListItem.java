/*
 * Plain data for one navigation drawer row: its id, text and icon resources, and the registration
 * counts that the drawer adapter shows.
 */
package com.elrora.mmm.widget;

public class MainDrawerListItem {

	// ------------------------------------------------------------------

	public final int id;
	public int textResourceId;
	/**
	 * Both counts start at zero and stay mutable, so callers can update them after the item is
	 * built.
	 */
	public int registrationsLeft = 0;
	public int registrationsLeftAlt = 0;
	public final int iconResourceId;
	public final boolean showRegistrationsLeftAlt;

	// ------------------------------------------------------------------

	public MainDrawerListItem(int id, int textResourceId, int iconResourceId, boolean showRegistrationsLeftAlt) {
		this.id = id;
		this.textResourceId = textResourceId;
		this.iconResourceId = iconResourceId;
		this.showRegistrationsLeftAlt = showRegistrationsLeftAlt;
	}

	// ------------------------------------------------------------------

	public MainDrawerListItem(int id, int textResourceId, int iconResourceId) {
		// Shows only the main count; no alternate count.
		this(id, textResourceId, iconResourceId, false);
	}
}
