package com.velveria.pclinklibrary.connection;

import com.velveria.pclinklibrary.exception.commu.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.velveria.pclinklibrary.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte transport to a meter. A command is an int[] of unsigned bytes (0..255); each is written as
 * one byte and each received byte is read back as 0..255. The subclass supplies the streams of the
 * open link.
 */
public abstract class AbstractConnection {

	private static final boolean D = true;

	/**
	 * Length of a meter reply: seven bytes and the one-byte checksum.
	 */
	private static final int REPLY_LENGTH = 8;

	private int txOneByteDelayInMillis;
	private int txCommandDelayInMillis;
	private int rxTimeoutInMillis;
	private int retryTimes;

	public void setTxOneByteDelayInMillis(int txOneByteDelayInMillis) {
		this.txOneByteDelayInMillis = txOneByteDelayInMillis;
	}

	public void setTxCommandDelayInMillis(int txCommandDelayInMillis) {
		this.txCommandDelayInMillis = txCommandDelayInMillis;
	}

	public void setRxTimeoutInMillis(int rxTimeoutInMillis) {
		this.rxTimeoutInMillis = rxTimeoutInMillis;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	/**
	 * @return The input stream of the open link, or null if there is none.
	 */
	protected abstract InputStream getInputStream();

	/**
	 * @return The output stream of the open link, or null if there is none.
	 */
	protected abstract OutputStream getOutputStream();

	/**
	 * Send a command byte by byte, without reading a reply.
	 * 
	 * @throws CommunicationTimeoutException If there is no link or it fails.
	 */
	public void send(int[] cmd) {
		OutputStream out = getOutputStream();
		if (out == null) {
			throw new CommunicationTimeoutException();
		}
		try {
			for (int value : cmd) {
				out.write(value);
				out.flush();
				sleep(txOneByteDelayInMillis);
			}
			sleep(txCommandDelayInMillis);
		} catch (IOException ex) {
			LogUtil.error(AbstractConnection.class, "Send command fail.", ex);
			throw new CommunicationTimeoutException();
		}
	}

	/**
	 * Send a command and receive the meter's 8-byte reply.
	 */
	public int[] sendAndReceive(int[] cmd) {
		return sendAndReceive(cmd, REPLY_LENGTH);
	}

	/**
	 * Send a command and receive a reply of the given length. If the reply is not complete within
	 * the receive time-out, the command is sent again, up to the retry times.
	 * 
	 * @throws CommunicationTimeoutException If there is no link or it fails.
	 * @throws ExceedRetryTimesException If no complete reply came after the last retry.
	 */
	public int[] sendAndReceive(int[] cmd, int replyLength) {
		for (int i = 0; i <= retryTimes; i++) {
			InputStream in = getInputStream();
			if (in == null) {
				throw new CommunicationTimeoutException();
			}
			try {
				// Bytes left over from an earlier command do not belong to this reply.
				in.skip(in.available());
				send(cmd);
				int[] reply = receive(in, replyLength);
				if (reply != null) {
					return reply;
				}
			} catch (IOException ex) {
				LogUtil.error(AbstractConnection.class, "Receive command fail.", ex);
				throw new CommunicationTimeoutException();
			}
			if (D) {
				LogUtil.debug(AbstractConnection.class, "No complete reply, retry " + (i + 1));
			}
		}
		throw new ExceedRetryTimesException();
	}

	/**
	 * @return The reply, or null if it was not complete within the receive time-out.
	 */
	private int[] receive(InputStream in, int replyLength) throws IOException {
		int[] reply = new int[replyLength];
		int length = 0;
		long deadline = System.currentTimeMillis() + rxTimeoutInMillis;
		while (length < replyLength) {
			if (in.available() > 0) {
				int value = in.read();
				if (value < 0) {
					throw new IOException("Connection closed.");
				}
				reply[length++] = value;
			} else if (System.currentTimeMillis() > deadline) {
				return null;
			} else {
				sleep(10);
			}
		}
		return reply;
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
