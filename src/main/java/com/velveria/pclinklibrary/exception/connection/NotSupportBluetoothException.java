package com.velveria.pclinklibrary.exception.connection;

/**
 * Device or OS does not support Bluetooth.
 * 
 */
public class NotSupportBluetoothException extends RuntimeException{

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 5806938733956540565L;

	/**
	 * Device or OS does not support Bluetooth.
	 */
	public NotSupportBluetoothException(String errMsg){
		// Unchecked; carries only the caller's message, with no cause attached.
		super(errMsg);
	}
	
}
