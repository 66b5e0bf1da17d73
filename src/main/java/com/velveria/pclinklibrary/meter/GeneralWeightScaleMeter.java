/*
 * Reads stored weighing records from a scale and clears its record store. Each operation builds a
 * command frame with MeterCmdService, exchanges it over the connection inherited from
 * AbstractMeter, and hands the reply back to MeterCmdService for parsing. The constructors only
 * forward to the superclass.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

public class GeneralWeightScaleMeter extends AbstractMeter {

	public GeneralWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
		super(connection, meterUsers);
	}

	public GeneralWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUser, int txOneByteDelayInMillis, int txCommandDelayInMillis,
			int rxTimeoutInMillis, int retryTimes) {
		super(connection, meterUser, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}

	@Override
	public AbstractRecord getStorageDataRecord(int dataIndex, PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
		// The user is checked before any frame is sent. The user does not go into the command, so
		// dataIndex alone selects the record.
		checkUserType(user);
		int[] rx71Cmd = connection.sendAndReceive(MeterCmdService.createTx71Cmd(dataIndex), 34);
		return MeterCmdService.parseRx71CmdToWeightScaleRec(rx71Cmd);
	}

	@Override
	public boolean clearMeasureRecords(PCLinkLibraryEnum.User user) {
		// The user argument is not used, so the same clear command is sent for any user. The
		// boolean comes only from parsing the reply.
		int[] rx52Cmd = connection.sendAndReceive(MeterCmdService.createTx52Cmd());
		return MeterCmdService.parseRx52Cmd(rx52Cmd);
	}
}
