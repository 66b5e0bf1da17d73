package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;

/**
 * Differs from the other meters: it uses its own 29 request, a 50 command with no index, a 21
 * status command, and records read by a single 49 command.
 */
public class GeneralSpO2Meter extends AbstractMeter{

	/**
	 * Create GeneralSpO2Meter with connection.
	 * 
	 * @param connection - Use this connection instance to communicate with SpO2.
	 */
	public GeneralSpO2Meter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
		// Delegates without timing values, so the connection keeps its current delays, timeout and
		// retry count.
		super(connection, meterUsers);
	}

	/**
	 * Create GeneralSpO2Meter with connection and set time-out value.
	 * 
	 * @param connection - Use this connection instance to communicate with SpO2.
	 * @param txOneByteDelayInMillis - Transmit every byte delay time. (Warning: If this time is too short, meter will be crash.)
	 * @param txCommandDelayInMillis - Every transmission command time interval. (Warning: If this time is too short, meter will be crash.)
	 * @param rxTimeoutInMillis - Receive data time out value.
	 * @param retryTimes - The number of times to retry.
	 */
	public GeneralSpO2Meter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers,
			int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes){
		// Passes the timing values to the base class, which writes them into the shared
		// connection.
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}
	
	/**
	 * Get device status record form SpO2.
	 * 
	 * @return Return SpO2DeviceStatusRecord Object.
	 */
	public SpO2DeviceStatusRecord getSpO2DeviceStatusRecord(){
		// The device status command exists only on this class.
		int[] rx21Cmd = this.connection.sendAndReceive(MeterCmdService.createTx21Cmd());
		return MeterCmdService.parseRx21Cmd(rx21Cmd);
	}
	
	/**
	 * The SpO2 meter's turn-off command takes no device index, so the argument is ignored.
	 */
	@Override
	public void turnOffMeterOrBluetooth(int deviceIndex) {
		// Any deviceIndex, including a negative one, gives the same command.
		this.connection.send(MeterCmdService.createTx50Cmd());
	}

	@Override
	public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion(){
		// Uses the SpO2-specific 29 request, but the reply goes to the same parser as the other
		// meters' 29 reply.
		int[] rx29Cmd = this.connection.sendAndReceive(MeterCmdService.createSpO2MeterTx29Cmd());
		return MeterCmdService.parseRx29Cmd(rx29Cmd);
	}

	@Override
	public AbstractRecord getStorageDataRecord(int dataIndex, PCLinkLibraryEnum.User user)
			throws MethodCanNotBeInvokedException {
		// The user is only checked here; it is never sent to the meter.
		this.checkUserType(user);
		// Neither dataIndex nor user goes into the 49 command, so getAllStorageDataRecord sends
		// the same request once per stored count.
		int[] rx49Cmd = this.connection.sendAndReceive(MeterCmdService.createTx49Cmd());
		return MeterCmdService.parseRx49Cmd(rx49Cmd);
	}
}
