/*
 * Checked exception for in-app billing failures that keeps an integer result code next to the
 * message and, optionally, the underlying cause.
 */
package com.elrora.mmm.business;

public class InAppBillingException extends Exception {
	private static final long serialVersionUID = 7950395155407423564L;
	
	public final int result;

	public InAppBillingException(int result, String message) {
		super(message);
		this.result = result;
	}
	
	public InAppBillingException(int result, String message, Throwable throwable) {
		super(message, throwable);
		this.result = result;
	}

}
