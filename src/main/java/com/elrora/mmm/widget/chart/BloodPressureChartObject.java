/*
 * Plain data holder that a caller fills and passes to BloodPressureChart.setGraphObject. It stores
 * three lists of chart points plus integers for the y-axis limits, the threshold values, the
 * number of x slots, and ARGB colours. The list setters keep the caller's list reference rather
 * than copying it. The chart reads the upper and lower lists again on every draw, while its float
 * snapshots are refreshed only by setGraphObject.
 */
package com.elrora.mmm.widget.chart;

import java.util.ArrayList;

public class BloodPressureChartObject {
    /**
     * Lists start empty, so an object whose lists were never set draws only the threshold lines.
     */
    ArrayList<BloodPressureChartPointObject> upperValues = new ArrayList<BloodPressureChartPointObject>();
    ArrayList<BloodPressureChartPointObject> lowerValues = new ArrayList<BloodPressureChartPointObject>();
    ArrayList<BloodPressureChartPointObject> pulseValues = new ArrayList<BloodPressureChartPointObject>();
    /**
     * lowerLimit and upperLimit are the y-axis range. The thresholds set the dashed lines and the
     * warning test. interval is the number of x slots, and each value list should hold at most
     * that many points. The colour fields are passed directly to Paint.setColor.
     */
    int lowerThreshold, upperThreshold, upperLimit, lowerLimit, lowerLimitPulse, upperLimitPulse, interval, upperColor, lowerColor, pulseColor, currentX, currentXColor;

    public ArrayList<BloodPressureChartPointObject> getPulseValues() {
        return pulseValues;
    }

    public void setPulseValues(ArrayList<BloodPressureChartPointObject> pulseValues) {
        this.pulseValues = pulseValues;
    }

    public int getLowerLimitPulse() {
        return lowerLimitPulse;
    }

    public void setLowerLimitPulse(int lowerLimitPulse) {
        this.lowerLimitPulse = lowerLimitPulse;
    }

    public int getUpperLimitPulse() {
        return upperLimitPulse;
    }

    public void setUpperLimitPulse(int upperLimitPulse) {
        this.upperLimitPulse = upperLimitPulse;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * The chart builds its x range from -1 to this value, so interval n yields n evenly spaced
     * slots with a margin on each side.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getUpperColor() {
        return upperColor;
    }

    public void setUpperColor(int upperColor) {
        this.upperColor = upperColor;
    }

    public int getLowerColor() {
        return lowerColor;
    }

    public void setLowerColor(int lowerColor) {
        this.lowerColor = lowerColor;
    }

    public ArrayList<BloodPressureChartPointObject> getUpperValues() {
        return upperValues;
    }

    /**
     * Stores the reference, so later changes to the caller's list show up in the chart's next draw
     * for line gaps and dot visibility.
     */
    public void setUpperValues(ArrayList<BloodPressureChartPointObject> upperValues) {
        this.upperValues = upperValues;
    }

    public ArrayList<BloodPressureChartPointObject> getLowerValues() {
        return lowerValues;
    }

    public void setLowerValues(ArrayList<BloodPressureChartPointObject> lowerValues) {
        this.lowerValues = lowerValues;
    }

    public int getLowerThreshold() {

        return lowerThreshold;
    }

    public void setLowerThreshold(int lowerThreshold) {
        this.lowerThreshold = lowerThreshold;
    }

    public int getUpperThreshold() {
        return upperThreshold;
    }

    public void setUpperThreshold(int upperThreshold) {
        this.upperThreshold = upperThreshold;
    }

    public final int getPulseColor() {
        return pulseColor;
    }

    public final void setPulseColor(int pulseColor) {
        this.pulseColor = pulseColor;
    }

    public final int getCurrentX() {
        return currentX;
    }

    public final void setCurrentX(int currentX) {
        this.currentX = currentX;
    }

    public final int getCurrentXColor() {
        return currentXColor;
    }

    public final void setCurrentXColor(int currentXColor) {
        this.currentXColor = currentXColor;
    }


}
