package com.velveria.pclinklibrary.connection.util;

import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

/**
 * To create Connection instance.
 * 
 */
public class ConnectionManager {

	/**
	 * Create AndroidBluetoothConnection instance.
	 * The mHandler is input parameter to notify Android system about Bluetooth connection state information.
	 * 
	 * @param mHandler To notify Android system about Bluetooth connection state information.
	 * @return AndroidBluetoothConnection instance.
	 */
	public static AndroidBluetoothConnection createAndroidBluetoothConnection(final Handler mHandler){
		// Each call builds a new connection; nothing is cached or reused. The handler is passed on
		// as given, including null.
		return new AndroidBluetoothConnection(mHandler);
	}
	
	/**
	 * Create AndroidBluetoothConnection instance.
	 * 
	 * @return AndroidBluetoothConnection instance.
	 */
	public static AndroidBluetoothConnection createAndroidBluetoothConnection(){
		// Overload with no Handler; like the other overload, each call returns a new, separate
		// connection.
		return new AndroidBluetoothConnection();
	}

}
