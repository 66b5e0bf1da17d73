/*
 * Holds a profile of nine strings, plus the raw frames kept by AbstractRecord. The strings are
 * gatewayType, gatewayId, deviceType, deviceId, apn, and four address values for data and time
 * posts and gets. Each is stored as given by the constructor, with no parsing or validation, and
 * is read back through its own getter.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public class TeleMedicalProfileRecord extends AbstractRecord {

    private String gatewayType;
    private String gatewayId;
    private String deviceType;
    private String deviceId;
    private String apn;
    private String dataPostAddress;
    private String timePostAddress;
    private String dataGetsAddress;
    private String timeGetsAddress;

    /**
     * All nine parameters are Strings, so only argument order ties each value to its field. A
     * swapped pair, such as dataPostAddress and timePostAddress, compiles and is stored silently.
     */
    public TeleMedicalProfileRecord(List<int[]> rawRxCmdList, String gatewayType, String gatewayId, String deviceType,
                                    String deviceId, String apn, String dataPostAddress, String timePostAddress, String dataGetsAddress,
                                    String timeGetsAddress) {
        super(rawRxCmdList);
        this.gatewayType = gatewayType;
        this.gatewayId = gatewayId;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.apn = apn;
        this.dataPostAddress = dataPostAddress;
        this.timePostAddress = timePostAddress;
        this.dataGetsAddress = dataGetsAddress;
        this.timeGetsAddress = timeGetsAddress;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getApn() {
        return apn;
    }

    public String getDataPostAddress() {
        return dataPostAddress;
    }

    public String getTimePostAddress() {
        return timePostAddress;
    }

    public String getDataGetsAddress() {
        return dataGetsAddress;
    }

    public String getTimeGetsAddress() {
        return timeGetsAddress;
    }
}
