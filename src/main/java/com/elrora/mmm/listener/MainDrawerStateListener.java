/*
 * Reports, as a boolean, whether the main drawer is open.
 */
package com.elrora.mmm.listener;

public interface MainDrawerStateListener {
    boolean isDrawerOpen();
}
