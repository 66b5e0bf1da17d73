/*
 * Holds a meter's project code and revision number as strings, together with a MeterUsers value
 * and the raw frames. TD3258.getDeviceModel returns it after parsing a command 22 reply.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.List;

public class DeviceModelRecord extends AbstractRecord {

    private String projectCode;
    private String revisionNo;
    /**
     * Unlike the reading records, this user field is PCLinkLibraryEnum.MeterUsers rather than
     * User.
     */
    private PCLinkLibraryEnum.MeterUsers user;

    public DeviceModelRecord(List<int[]> rawRxCmdList, String projectCode, String revisionNo, PCLinkLibraryEnum.MeterUsers user) {
        super(rawRxCmdList);
        this.projectCode = projectCode;
        this.revisionNo = revisionNo;
        this.user = user;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public String getRevisionNo() {
        return revisionNo;
    }

    public PCLinkLibraryEnum.MeterUsers getUser() {
        return user;
    }
}
