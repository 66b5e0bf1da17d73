package com.velveria.pclinklibrary.exception.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * This verify check sum error exception.
 * 
 */
public class CheckSumErrException extends RuntimeException{

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -6088319123222468421L;
	
	/**
	 * Unchecked; the message is the fixed checksum text and no cause is attached.
	 */
	public CheckSumErrException(){
		super(PCLinkLibraryExceptionMessage.VERIFY_CHECK_SUM_ERROR);
	}
	
}
