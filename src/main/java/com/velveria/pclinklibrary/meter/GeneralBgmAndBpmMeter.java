package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Meter that has both BPM and BGM functions.
 * 
 */
public class GeneralBgmAndBpmMeter extends AbstractMeter{

	/**
	 * Create GeneralBgmAndBpmMeter with connection.
	 * 
	 * @param connection - Use this connection instance to communicate with BPM/BGM.
	 */
	public GeneralBgmAndBpmMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
		// Delegates without timing values, so the connection keeps its current delays, timeout and
		// retry count.
		super(connection, meterUsers);
	}
	
	/**
	 * Create GeneralBgmAndBpmMeter with connection and set time-out value.
	 * 
	 * @param connection - Use this connection instance to communicate with BPM/BGM.
	 * @param txOneByteDelayInMillis - Transmit every byte delay time. (Warning: If this time is too short, meter will be crash.)
	 * @param txCommandDelayInMillis - Every transmission command time interval. (Warning: If this time is too short, meter will be crash.)
	 * @param rxTimeoutInMillis - Receive data time out value.
	 * @param retryTimes - The number of times to retry.
	 */
	public GeneralBgmAndBpmMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers,
			int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes){
		// Passes the timing values to the base class, which writes them into the shared
		// connection.
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}

	@Override
	public AbstractRecord getStorageDataRecord(int dataIndex, PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException{
		// The user check runs before any traffic, so a rejected user sends no command.
		this.checkUserType(user);
		// Two round trips per record, 25 then 26, for the same index and user. A list of 3 records
		// therefore costs six exchanges.
		int[] rx25Cmd = this.connection.sendAndReceive(MeterCmdService.createTx25Cmd(dataIndex, user));
		int[] rx26Cmd = this.connection.sendAndReceive(MeterCmdService.createTx26Cmd(dataIndex, user));
		// This parser takes both replies and may return either a glucose record or a pressure
		// record.
		return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(user, rx25Cmd, rx26Cmd);
	}
}
