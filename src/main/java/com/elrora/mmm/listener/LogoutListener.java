package com.elrora.mmm.listener;

/**
 * Lets callers check whether a logout is in progress before acting.
 */
public interface LogoutListener {
    /** Return true if logout operation is started. **/
    boolean isLoggingOut();
}
