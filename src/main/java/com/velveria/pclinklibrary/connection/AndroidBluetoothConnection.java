package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth serial port (RFCOMM/SPP) connection to a meter. The meter may open the link itself,
 * which listen() accepts, or the link is opened to it by connect(). The first link that comes up
 * is kept.
 */
public class AndroidBluetoothConnection extends AbstractConnection {

	private static final boolean D = true;

	/**
	 * Serial port profile.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String SERVICE_NAME = "PCLinkLibrary";

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	/**
	 * Connected by connect().
	 */
	public static final int STATE_CONNECTED = 3;
	/**
	 * Connected by the meter, accepted by listen().
	 */
	public static final int STATE_ACCEPTED = 4;

	private final Handler mHandler;
	private int state = STATE_NONE;
	private BluetoothServerSocket serverSocket;
	private Thread acceptThread;
	private BluetoothSocket connectingSocket;
	private BluetoothSocket socket;
	private BluetoothDevice device;
	private InputStream inputStream;
	private OutputStream outputStream;

	public AndroidBluetoothConnection() {
		this(null);
	}

	/**
	 * @param mHandler Receives MESSAGE_STATE_CHANGE and MESSAGE_TOAST; may be null.
	 */
	public AndroidBluetoothConnection(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
		if (mHandler != null) {
			mHandler.obtainMessage(PCLinkLibraryConstant.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	private void toast(String text) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(PCLinkLibraryConstant.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString(PCLinkLibraryConstant.TOAST, text);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * @return Name of the connected device, or null if not connected.
	 */
	public synchronized String getConnectedDeviceName() {
		return device == null ? null : device.getName();
	}

	/**
	 * @return Address of the connected device, or null if not connected.
	 */
	public synchronized String getConnectedDeviceAddress() {
		return device == null ? null : device.getAddress();
	}

	/**
	 * Wait in the background for a meter to open the link.
	 */
	public synchronized void listen() {
		disconnect();
		final BluetoothServerSocket server;
		try {
			server = BluetoothUtil.getBluetoothAdapter().listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
		} catch (IOException ex) {
			LogUtil.error(AndroidBluetoothConnection.class, "Listen fail.", ex);
			toast("Unable to listen for devices");
			return;
		}
		serverSocket = server;
		acceptThread = new Thread("AcceptThread") {
			@Override
			public void run() {
				try {
					BluetoothSocket accepted = server.accept();
					connected(accepted, accepted.getRemoteDevice(), STATE_ACCEPTED);
				} catch (IOException ex) {
					if (D) {
						LogUtil.debug(AndroidBluetoothConnection.class, "Accept ended: " + ex.getMessage());
					}
				}
			}
		};
		acceptThread.start();
		setState(STATE_LISTEN);
	}

	/**
	 * Open the link to the device in the background. A listener that runs stays open.
	 */
	public synchronized void connect(final BluetoothDevice bluetoothDevice) {
		close(connectingSocket);
		final BluetoothSocket s;
		try {
			s = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException ex) {
			LogUtil.error(AndroidBluetoothConnection.class, "Create socket fail.", ex);
			toast("Unable to connect device");
			return;
		}
		connectingSocket = s;
		new Thread("ConnectThread") {
			@Override
			public void run() {
				try {
					BluetoothUtil.cancelDiscovery();
					s.connect();
					connected(s, bluetoothDevice, STATE_CONNECTED);
				} catch (IOException ex) {
					LogUtil.error(AndroidBluetoothConnection.class, "Connect fail.", ex);
					close(s);
					connectionFailed(s);
				}
			}
		}.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connectionFailed(BluetoothSocket s) {
		if (s == connectingSocket) {
			connectingSocket = null;
			setState(serverSocket != null ? STATE_LISTEN : STATE_NONE);
			toast("Unable to connect device");
		}
	}

	/**
	 * Keep the link unless another is already up or the connection was closed meanwhile.
	 */
	private synchronized void connected(BluetoothSocket s, BluetoothDevice d, int newState) throws IOException {
		if (state != STATE_LISTEN && state != STATE_CONNECTING) {
			close(s);
			return;
		}
		inputStream = s.getInputStream();
		outputStream = s.getOutputStream();
		close(socket);
		socket = s;
		device = d;
		if (s != connectingSocket) {
			close(connectingSocket);
		}
		connectingSocket = null;
		stopListening();
		setState(newState);
	}

	private void stopListening() {
		close(serverSocket);
		serverSocket = null;
		if (acceptThread != null && acceptThread != Thread.currentThread()) {
			acceptThread.interrupt();
		}
		acceptThread = null;
	}

	/**
	 * Close every socket and stop listening; safe in every state.
	 */
	public synchronized void disconnect() {
		stopListening();
		close(connectingSocket);
		connectingSocket = null;
		close(socket);
		socket = null;
		device = null;
		inputStream = null;
		outputStream = null;
		setState(STATE_NONE);
	}

	@Override
	protected synchronized InputStream getInputStream() {
		return inputStream;
	}

	@Override
	protected synchronized OutputStream getOutputStream() {
		return outputStream;
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				LogUtil.error(AndroidBluetoothConnection.class, "Close fail.", ex);
			}
		}
	}
}
