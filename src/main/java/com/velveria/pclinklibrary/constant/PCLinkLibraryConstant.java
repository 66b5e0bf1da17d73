package com.velveria.pclinklibrary.constant;

/**
 * Store the constant fields used in the PCLinkLibrary.
 * 
 */
public class PCLinkLibraryConstant {

	/**
	 * Library version code
	 */
	public static final String VERSION_CODE = "1.0.7";

	/**
	 * All of devices are supported by this library.
	 */
	public static final String VELVERIA_SERIES_METER_NAME_PREFIX = "velveria";
	/**
	 * All series prefixes are lower case.
	 */
	public static final String DIAMOND_SERIES_METER_NAME_PREFIX = "diamond";
	public static final String FORA_SERIES_METER_NAME_PREFIX = "fora";
	public static final String METER_PIN_CODE = "111111";
	
	/**
	 * HTC device delay time
	 */
	public static final String hTC_BRAND_NAME = "HTC";
	public static final int hTC_DEVICE_DELAY_TIME = 3000;
	public static final int hTC_DEVICE_UNPAIR_AND_PAIRED_DELAY_TIME = 2000;
	
	/**
	 * In DEBUG mode, PCLinkLibrary will output log messages to logcat.
	 */
	public static final boolean IS_DEBUG = true;
	
	/**
	 * PCLinkLibrary will use these constant fields in BT transfer mode. 
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * MESSAGE_STATE_CHANGE (1) and MESSAGE_TOAST (5) are distinct integer codes; TOAST is a String
	 * key, not a code.
	 */
	public static final int MESSAGE_TOAST = 5;
	public static final String TOAST = "TOAST";
	
	/**
	 * Command type.
	 */
	public static final int CMD_16 = (byte)0x16;
	/**
	 * Casting to byte and widening back to int leaves these values unchanged, because every one is
	 * below 0x80, e.g. (byte)0x16 is still 22.
	 */
	public static final int CMD_21 = (byte)0x21;
	public static final int CMD_22 = (byte)0x22;
	public static final int CMD_23 = (byte)0x23;
	public static final int CMD_24 = (byte)0x24;
	public static final int CMD_25 = (byte)0x25;
	public static final int CMD_26 = (byte)0x26;
	public static final int CMD_27 = (byte)0x27;
	public static final int CMD_28 = (byte)0x28;
	public static final int CMD_29 = (byte)0x29;
	public static final int CMD_2B = (byte)0x2B;
	public static final int CMD_33 = (byte)0x33;
	public static final int CMD_37 = (byte)0x37;
	public static final int CMD_38 = (byte)0x38;
	public static final int CMD_49 = (byte)0x49;
	public static final int CMD_52 = (byte)0x52;
	public static final int CMD_71 = (byte)0x71;
	public static final int CMD_72 = (byte)0x72;
	/**
	 * These four are above 0x7F and are left uncast. Casting them would make them negative:
	 * (byte)0x84 is -124, not 132.
	 */
	public static final int CMD_84 = 0x84;
	public static final int CMD_86 = 0x86;
	public static final int CMD_87 = 0x87;
	public static final int CMD_BA = 0xBA;
}
