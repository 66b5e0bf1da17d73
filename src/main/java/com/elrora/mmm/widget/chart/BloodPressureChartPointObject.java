package com.elrora.mmm.widget.chart;

/**
 * One daily value of BloodPressureChart in mmHg or beats per minute; -1 marks a day without a
 * measurement. Only days with a measurement show a circle.
 */
public class BloodPressureChartPointObject {
    private float value;
    private boolean showCircle;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public boolean isShowCircle() {
        return showCircle;
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
    }
}
