/*
 * Holds one SpO2 reading, made up of its measure time, spO2 value and pulse. All three are fixed
 * at construction, alongside the raw frames kept by AbstractRecord.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

public class SpO2Record extends AbstractRecord {

    private Date measureTime;
    private int spO2;
    private int pulse;

    public SpO2Record(List<int[]> rawRxCmdList, Date measureTime, int spO2, int pulse) {
        super(rawRxCmdList);
        this.measureTime = measureTime;
        this.spO2 = spO2;
        this.pulse = pulse;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public int getSpO2() {
        return spO2;
    }

    public int getPulse() {
        return pulse;
    }
}
