/*
 * Holds one blood pressure reading: its measure time, user, systolic, diastolic, map and pulse
 * values, and four flags (isArrhy, isTxed, isAvg, isEve), plus the raw frames kept by
 * AbstractRecord. All values are assigned once in the constructor and only read back through
 * getters, with no checks or derived values.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class BloodPressureRecord extends AbstractRecord {

    private Date measureTime;
    private PCLinkLibraryEnum.User user;
    private int systolicValue;
    private int diastolicValue;
    private int mapValue;
    private int pulseValue;
    private boolean isArrhy;
    private boolean isTxed;
    private boolean isAvg;
    private boolean isEve;

    /**
     * The four ints run systolic, diastolic, map, pulse, and the four booleans run isArrhy,
     * isTxed, isAvg, isEve. Because each group shares one type, swapping two arguments compiles
     * and is stored without complaint.
     */
    public BloodPressureRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, int systolicValue,
                               int diastolicValue, int mapValue, int pulseValue, boolean isArrhy, boolean isTxed, boolean isAvg,
                               boolean isEve) {
        super(rawRxCmdList);
        this.measureTime = measureTime;
        this.user = user;
        this.systolicValue = systolicValue;
        this.diastolicValue = diastolicValue;
        this.mapValue = mapValue;
        this.pulseValue = pulseValue;
        this.isArrhy = isArrhy;
        this.isTxed = isTxed;
        this.isAvg = isAvg;
        this.isEve = isEve;

    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public PCLinkLibraryEnum.User getUser() {
        return user;
    }

    public int getSystolicValue() {
        return systolicValue;
    }

    public int getDiastolicValue() {
        return diastolicValue;
    }

    public int getMapValue() {
        return mapValue;
    }

    public int getPulseValue() {
        return pulseValue;
    }

    public boolean isArrhy() {
        return isArrhy;
    }

    public boolean isTxed() {
        return isTxed;
    }

    public boolean isAvg() {
        return isAvg;
    }

    public boolean isEve() {
        return isEve;
    }

}
