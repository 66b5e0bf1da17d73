package com.velveria.pclinklibrary.exception.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * If this device doesn't match to PCLink Library, it will be throw this exception.
 * 
 */
public class NotSupportMeterException extends RuntimeException{

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -6088319123222468421L;

	/**
	 * Unchecked; the message is the fixed unsupported-model text, with no model detail.
	 */
	public NotSupportMeterException(){
		super(PCLinkLibraryExceptionMessage.NOT_SUPPORT_METER_MODEL);
	}
	
}
