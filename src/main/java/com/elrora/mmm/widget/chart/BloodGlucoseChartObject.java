/*
 * Carries everything the chart view draws: three series of points, per-point flags for the fasted
 * series, scale limits and the time window. The chart's setChartOnject reads it once through the
 * getters and keeps the same list instances, so the chart's later sorting, shifting and clamping
 * change these lists.
 */
package com.elrora.mmm.widget.chart;

import java.util.ArrayList;

/**
 * Holds the data handed over to the chart.
 */
public class BloodGlucoseChartObject {
    /**
     * Each point's y value is drawn as that many stacked squares; the chart sorts this list by x
     * and pushes crowded points apart.
     */
    ArrayList<BloodGlucoseChartPointObject> insulin=new ArrayList<BloodGlucoseChartPointObject>();
    /**
     * Values at or above carbYSpanCutOff are overwritten with the cutoff when drawn.
     */
    ArrayList<BloodGlucoseChartPointObject> carbohydrates=new ArrayList<BloodGlucoseChartPointObject>();
    /**
     * A y value of -1 or below marks a gap: it is left out of the min/max and breaks the line.
     */
    ArrayList<BloodGlucoseChartPointObject> fasted=new ArrayList<BloodGlucoseChartPointObject>();
    /**
     * Read by index alongside fasted, so both flag lists need at least as many entries as fasted
     * has points.
     */
    ArrayList<Boolean> showFastedWarning=new ArrayList<>();
    ArrayList<Boolean> showFastedCircle=new ArrayList<>();
    float carbYSpanCutOff=150;
    /**
     * The chart takes the lower of this and the data minimum, and the higher of the high bound and
     * the data maximum; e.g. bounds 4 and 10 with data 5 to 12 give a 4 to 12 axis. The defaults
     * leave the data range alone.
     */
    float minimumFastingYSpanLow=Float.MAX_VALUE;
    float minimumFastingYSpanHigh=0;

    public float getCarbYSpanCutOff() {
        return carbYSpanCutOff;
    }

    public void setCarbYSpanCutOff(float carbYSpanCutOff) {
        this.carbYSpanCutOff = carbYSpanCutOff;
    }

    public float getMinimumFastingYSpanLow() {
        return minimumFastingYSpanLow;
    }

    public void setMinimumFastingYSpanLow(float minimumFastingYSpanLow) {
        this.minimumFastingYSpanLow = minimumFastingYSpanLow;
    }

    public float getMinimumFastingYSpanHigh() {
        return minimumFastingYSpanHigh;
    }

    public void setMinimumFastingYSpanHigh(float minimumFastingYSpanHigh) {
        this.minimumFastingYSpanHigh = minimumFastingYSpanHigh;
    }

    public ArrayList<BloodGlucoseChartPointObject> getInsulin() {
        return insulin;
    }

    public void setInsulin(ArrayList<BloodGlucoseChartPointObject> insulin) {
        this.insulin = insulin;
    }

    public ArrayList<BloodGlucoseChartPointObject> getCarbohydrates() {
        return carbohydrates;
    }

    public void setCarbohydrates(ArrayList<BloodGlucoseChartPointObject> carbohydrates) {
        this.carbohydrates = carbohydrates;
    }

    public ArrayList<BloodGlucoseChartPointObject> getFasted() {
        return fasted;
    }

    public void setFasted(ArrayList<BloodGlucoseChartPointObject> fasted) {
        this.fasted = fasted;
    }

    long startDate;
    long endDate;
    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(long timeStep) {
        this.timeStep = timeStep;
    }

    /**
     * Label count is ceil((endDate - startDate) / timeStep); a 6 hour span with a 1 hour step
     * gives 6 labels.
     */
    long timeStep;

    public ArrayList<Boolean> getShowFastedCircle() {
        return showFastedCircle;
    }

    public void setShowFastedCircle(ArrayList<Boolean> showFastedCircle) {
        this.showFastedCircle = showFastedCircle;
    }

    public ArrayList<Boolean> getShowFastedWarning() {
        return showFastedWarning;
    }

    public void setShowFastedWarning(ArrayList<Boolean> showFastedWarning) {
        this.showFastedWarning = showFastedWarning;
    }

    public int getInsulinLimit() {
        return insulinLimit;
    }

    public void setInsulinLimit(int insulinLimit) {
        this.insulinLimit = insulinLimit;
    }

    /**
     * Squares stop at this count and the rounded total is shown in parentheses instead; with the
     * default 0 only that text appears.
     */
    int insulinLimit;

    public long getStartTimeOffset() {
        return startTimeOffset;
    }

    public void setStartTimeOffset(long startTimeOffset) {
        this.startTimeOffset = startTimeOffset;
    }

    /**
     * Added to every label's time, shifting all columns.
     */
    long startTimeOffset;
}
