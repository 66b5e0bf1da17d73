/*
 * Holds the globalFlag and statusCode ints that TD8002 and TD8201 return from a command 21 query.
 * Neither value is interpreted here.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public class SpO2DeviceStatusRecord extends AbstractRecord {

    private int globalFlag;
    private int statusCode;

    public SpO2DeviceStatusRecord(List<int[]> rawRxCmdList, int globalFlag, int statusCode) {
        super(rawRxCmdList);
        this.globalFlag = globalFlag;
        this.statusCode = statusCode;
    }

    public int getGlobalFlag() {
        return globalFlag;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
