package com.elrora.mmm.widget.chart;

/**
 * One point of BloodGlucoseChart: x is the time in milliseconds, y the glucose, carbohydrate or
 * insulin value in display units. The chart sorts and moves the points in place.
 */
public class BloodGlucoseChartPointObject {
    private long xValue;
    private float yValue;
    private boolean showCircle;

    public long getxValue() {
        return xValue;
    }

    public void setxValue(long xValue) {
        this.xValue = xValue;
    }

    public float getyValue() {
        return yValue;
    }

    public void setyValue(float yValue) {
        this.yValue = yValue;
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
    }
}
