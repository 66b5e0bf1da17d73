/*
 * Unchecked exception for exhausted retries, built with no arguments and carrying no cause.
 */
package com.velveria.pclinklibrary.exception.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * Retry times exceeded the setting.
 * 
 */
public class ExceedRetryTimesException extends RuntimeException{

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 8641658335629348913L;

	public ExceedRetryTimesException(){
		// The text comes from the shared message constant, so every instance reports the same
		// wording.
		super(PCLinkLibraryExceptionMessage.EXCEED_RETRY_TIMES);
	}
	
}
