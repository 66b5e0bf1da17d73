package com.velveria.pclinklibrary.exception.connection;

/**
 * If it happen IO exception or illegal exception in AndroidDeviceBluetoothUtil, it will throw this exception. 
 * 
 */
public class AndroidDeviceBluetoothUtilException extends RuntimeException{

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -6088319123222468421L;

	/**
	 * Unchecked; only the caller's message is kept, so any underlying IO or illegal-state cause is
	 * not chained.
	 */
	public AndroidDeviceBluetoothUtilException(String errMsg){
		super(errMsg);
	}
	
}
