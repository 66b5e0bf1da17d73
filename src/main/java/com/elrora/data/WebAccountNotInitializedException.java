/*
 * Unchecked exception, with a fixed message, for a logged-in user whose web account was not
 * initialized.
 */
package com.elrora.data;

public class WebAccountNotInitializedException extends RuntimeException {
	private static final long serialVersionUID = 7165369271410719185L;

	public WebAccountNotInitializedException() {
		super("User is logged in, but web account was not initialized!");
	}
}
