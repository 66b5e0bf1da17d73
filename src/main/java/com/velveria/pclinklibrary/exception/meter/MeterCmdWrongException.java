package com.velveria.pclinklibrary.exception.meter;

/**
 * If meter return wrong parameter, it will be throw this exception. 
 * 
 */
public class MeterCmdWrongException extends RuntimeException{
	
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 7837559614712854759L;

	/**
	 * Unchecked; the caller supplies the whole message text.
	 */
	public MeterCmdWrongException(String errMsg){
		super(errMsg);
	}
	
}
