package com.velveria.pclinklibrary.exception.commu;

import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;

/**
 * If the Communication timeout, this exception will be thrown.
 * <p>&nbsp;
 * <p>The reason causes the exception:
 * <li>Out of distance.
 * <li>Bluetooth device failure.
 * 
 */
public class CommunicationTimeoutException extends RuntimeException{

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -758733613099598834L;

	/**
	 * Unchecked, so callers are not forced to catch it. The message is fixed and no cause is
	 * attached.
	 */
	public CommunicationTimeoutException(){
		super(PCLinkLibraryExceptionMessage.COMMUNICATION_TIMEOUT);
	}
	
}
