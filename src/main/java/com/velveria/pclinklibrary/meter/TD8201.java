/*
 * Talks to an SpO2 meter in the same way as TD8002. Each query builds a frame with
 * MeterCmdService, exchanges it over the inherited connection, and parses the reply into a record.
 * This class adds a status query and overrides the version query with the SpO2 command 29 frame.
 * Power-off is a send with no reply read.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;

public class TD8201 extends AbstractMeter {

    public TD8201(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }

    public TD8201(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUser, int txOneByteDelayInMillis, int txCommandDelayInMillis,
                  int rxTimeoutInMillis, int retryTimes) {
        super(connection, meterUser, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    /**
     * Command 21 has no parameters, so repeated calls send identical frames and each parses one
     * status reply.
     */
    public SpO2DeviceStatusRecord getSpO2DeviceStatusRecord() {
        int[] rx21Cmd = connection.sendAndReceive(MeterCmdService.createTx21Cmd());
        return MeterCmdService.parseRx21Cmd(rx21Cmd);
    }

    @Override
    public void turnOffMeterOrBluetooth(int deviceIndex) {
        connection.send(MeterCmdService.createTx50Cmd());
    }

    @Override
    public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion() {
        int[] rx29Cmd = connection.sendAndReceive(MeterCmdService.createSpO2MeterTx29Cmd());
        return MeterCmdService.parseRx29Cmd(rx29Cmd);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int dataIndex, PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException {
        // After the user check, dataIndex goes unused, because the parameterless command 49
        // fetches the stored reading regardless of the index asked for.
        checkUserType(user);
        int[] rx49Cmd = connection.sendAndReceive(MeterCmdService.createTx49Cmd());
        return MeterCmdService.parseRx49Cmd(rx49Cmd);
    }
}
