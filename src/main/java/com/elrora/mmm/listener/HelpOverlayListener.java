/*
 * Callback asked to check a help overlay for a named view at an x, y position.
 */
package com.elrora.mmm.listener;

public interface HelpOverlayListener{
	void checkHelpOverlay(String view, int x, int y);
}
