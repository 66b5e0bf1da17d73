/*
 * Drives a meter whose stored readings are fetched as two command exchanges per index and user,
 * and then parsed into a single record. The meter also reports its model through a project-code
 * query. Every request follows the same path: MeterCmdService builds the frame, the inherited
 * connection's sendAndReceive exchanges it, and MeterCmdService parses the reply.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;

public class TD3258 extends AbstractMeter {

    public TD3258(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }

    public TD3258(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUser, int txOneByteDelayInMillis, int txCommandDelayInMillis,
                  int rxTimeoutInMillis, int retryTimes) {
        super(connection, meterUser, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int dataIndex, PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        checkUserType(user);
        // Both halves of one reading are fetched with the same index and user, command 25 first
        // and then 26. The parser takes both replies together to build one record.
        int[] rx25Cmd = connection.sendAndReceive(MeterCmdService.createTx25Cmd(dataIndex, user));
        int[] rx26Cmd = connection.sendAndReceive(MeterCmdService.createTx26Cmd(dataIndex, user));
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(user, rx25Cmd, rx26Cmd);
    }

    @Override
    public DeviceModelRecord getDeviceModel() {
        // Only the ProjectCode command type is requested here, and its single reply yields the
        // returned model record.
        int[] rx22Cmd = connection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.ProjectCode));
        return MeterCmdService.parseRx22Cmd(rx22Cmd);
    }
}
