package com.velveria.pclinklibrary.constant;

/**
 * To store the exception message of the PCLinkLibrary.
 * 
 */
public class PCLinkLibraryExceptionMessage {
	
	/**
	 * Communication timeout message.
	 */
	public static final String COMMUNICATION_TIMEOUT = "Communication timeout!!";
	
	/**
	 *  Verify check sum error message.
	 */
	public static final String VERIFY_CHECK_SUM_ERROR = "Verify check sum error!!";
	
	/**
	 * Exceeded retry times message.
	 */
	public static final String EXCEED_RETRY_TIMES = "Exceeded retry times!!";

	/**
	 * Not support specified meter model. 
	 */
	public static final String NOT_SUPPORT_METER_MODEL = "Not support specified meter model!!";
	
	/**
	 * Device does not support Bluetooth.
	 */
	public static final String MOBILE_DEVICE_DOES_NOT_SUPPORT_BLUETOOTH = "Mobile device does not support Bluetooth.";
	
	/**
	 * Can't pair remote Bluetooth device.
	 */
	public static final String PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL = "Pair remote Bluetooth device fail.";
	
	/**
	 * Can't find specified remote Bluetooth device.
	 */
	public static final String SEARCH_REMOTE_BLUETOOTH_DEVICE_FAIL = "Search remote Bluetooth device fail.";
	
	/**
	 * Un-pair remote Bluetooth device fail.
	 */
	public static final String UN_PAIR_REMOTE_BLUETOOTH_DEVICE_FAIL = "Un-pair remote Bluetooth device fail.";
	
	/**
	 * Not in PCL Mode
	 */
	public static final String METER_IS_NOT_IN_PCL_MODE = "Meter is not in PCL Mode!!";
	
	/**
	 * Meter does not support the function.
	 */
	public static final String METER_IS_NOT_SUPPORT_THE_FUNCTION = "Meter is not support the function";
	
	/**
	 * In PCL Protocol, Serial number length must less then 16 characters.
	 */
	public static final String SERIAL_NUMBER_LENGTH_MUST_BE_LESS_THEN_16_CHARS = "Serial number length must be less the 16 chars.";
	
	/**
	 * In PCL Protocol, Serial number length must less then 8 characters.
	 */
	public static final String SERIAL_NUMBER_LENGTH_MUST_BE_LESS_THEN_8_CHARS = "Serial number length must be less the 8 chars.";
	
	/**
	 * The index of measure record must between 0 and 65535. 
	 */
	public static final String DATAINDEX_BETWEEN_0_65535 = "Data index must between 0 and 65535.";
}
