package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Uses the same 25 and 26 record exchange as the other general meters, but parses the result as a
 * temperature record.
 */
public class GeneralIRTMeter extends AbstractMeter{

	/**
	 * Create GeneralIRTMeter with connection.
	 * 
	 * @param connection - Use this connection instance to communicate with IRT.
	 */
	public GeneralIRTMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
		// Delegates without timing values, so the connection keeps its current delays, timeout and
		// retry count.
		super(connection, meterUsers);
	}

	/**
	 * Create GeneralIRTMeter with connection and set time-out value.
	 * 
	 * @param connection - Use this connection instance to communicate with IRT.
	 * @param txOneByteDelayInMillis - Transmit every byte delay time. (Warning: If this time is too short, meter will be crash.)
	 * @param txCommandDelayInMillis - Every transmission command time interval. (Warning: If this time is too short, meter will be crash.)
	 * @param rxTimeoutInMillis - Receive data time out value.
	 * @param retryTimes - The number of times to retry.
	 */
	public GeneralIRTMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers,
			int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes){
		// Passes the timing values to the base class, which writes them into the shared
		// connection.
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}

	@Override
	public AbstractRecord getStorageDataRecord(int dataIndex, PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException{
		// The user check runs before any traffic, so a rejected user sends no command.
		this.checkUserType(user);
		int[] rx25Cmd = this.connection.sendAndReceive(MeterCmdService.createTx25Cmd(dataIndex, user));
		int[] rx26Cmd = this.connection.sendAndReceive(MeterCmdService.createTx26Cmd(dataIndex, user));
		// Both replies are combined by the temperature parser, and the 25 reply must come first.
		return MeterCmdService.parseRx25CmdAndRx26CmdToTemperatureRec(user, rx25Cmd, rx26Cmd);
	}
}
