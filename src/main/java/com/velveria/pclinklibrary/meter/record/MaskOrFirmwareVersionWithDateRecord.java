/*
 * Carries a meter's mask version and firmware version as ints, together with a createDate. The
 * values are fixed at construction. The SpO2 meter classes return this type from
 * getMaskOrFirmwareVersion after parsing a command 29 reply.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

public class MaskOrFirmwareVersionWithDateRecord extends AbstractRecord {

    private int maskVersion;
    private int firmwareVersion;
    private Date createDate;

    public MaskOrFirmwareVersionWithDateRecord(List<int[]> rawRxCmdList, int maskVersion, int firmwareVersion, Date createDate) {
        super(rawRxCmdList);
        this.maskVersion = maskVersion;
        this.firmwareVersion = firmwareVersion;
        this.createDate = createDate;
    }

    public int getMaskVersion() {
        return maskVersion;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
