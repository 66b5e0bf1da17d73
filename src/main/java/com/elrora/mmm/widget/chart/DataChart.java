/*
 * Base for day-based charts. It keeps the provider, the day count and the value range, and lays
 * out a drawable area inset from the view edges by fixed ratios. onPreDraw refreshes min, max,
 * diff and the area sizes, but only when a provider is set and an update is pending. drawContent
 * hands drawing to the subclass's drawChart, and init calls setUpPaints once so subclasses can
 * build their paints.
 */
package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;

import com.elrora.mmm.widget.ContourWidget;

import java.util.List;

public abstract class DataChart extends ContourWidget {

    /**
     * These four ratios give the insets. Example: a 340×400 view gets 20 px left and right and 50
     * px top and bottom, leaving a 300×300 drawable area.
     */
    public static final float LEFT_OFFSET_RATIO = 1f/17f;

    public static final float RIGHT_OFFSET_RATIO = 1f/17f;

    public static final float TOP_OFFSET_RATIO = 1f/8f;

    public static final float BOTTOM_OFFSET_RATIO = 1f/8f;

    public String name;

    protected int currentDay;

    /**
     * Starts at 1 so the dayWidth division has a non-zero divisor before a count is set.
     */
    protected int daysNumber = 1;

    protected DataChartProvider provider;

    protected double min;

    protected double max;

    /**
     * Equals max - min and is recomputed on each refreshing onPreDraw; subclasses divide by it
     * when mapping values to y.
     */
    protected double diff;

    protected Paint graphPaint;

    protected float dayWidth;

    protected float drawableAreaWidth;

    protected float drawableAreaHeight;

    protected InfoCloudDataProvider cloudDataProvider;

    public DataChart(Context context) {
        super(context);
    }

    public DataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        setUpPaints();
    }

    protected float getBottomOffset() {
        return (getHeight() * BOTTOM_OFFSET_RATIO);
    }

    protected float getTopOffset() {
        return (getHeight() * TOP_OFFSET_RATIO);
    }

    protected float getLeftOffset() {
        return getWidth() * LEFT_OFFSET_RATIO;
    }

    protected float getRightOffset() {
        return (getWidth() * RIGHT_OFFSET_RATIO);
    }

    public int getCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(int currentDay) {
        this.currentDay = currentDay;
    }

    public int getDaysNumber() {
        return daysNumber;
    }

    public void setDaysNumber(int daysNumber) {
        this.daysNumber = daysNumber;
    }

    public DataChartProvider getProvider() {
        return provider;
    }

    public void setProvider(DataChartProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawChart(canvas);
    }

    @Override
    public boolean onPreDraw() {
        super.onPreDraw();
        if (provider != null && updated) {
            Pair<Double, Double> minAndMax = provider.getMinAndMaxValues();
            // A null pair keeps the previous min and max, but diff is still recomputed from them.
            if (minAndMax != null) {
                min = minAndMax.first;
                max = minAndMax.second;
            }
            diff =  max - min;
            calculateOffsetsAndAreaData();
        }
        return true;
    }

    private void calculateOffsetsAndAreaData() {
        final int height = getHeight();
        final int width = getWidth();
        drawableAreaHeight = height - getTopOffset() - getBottomOffset();
        drawableAreaWidth = width - getLeftOffset() - getRightOffset();
        // Gives equal-width day slots across the area; subclasses may replace this spacing after
        // it runs.
        dayWidth = drawableAreaWidth / daysNumber;
    }

    protected abstract void setUpPaints();

    protected abstract void drawChart(Canvas canvas);

    public InfoCloudDataProvider getCloudDataProvider() {
        return cloudDataProvider;
    }

    public void setCloudDataProvider(InfoCloudDataProvider cloudDataProvider) {
        this.cloudDataProvider = cloudDataProvider;
    }

    /**
     * Day numbers passed to dataByDayNumber and dateByDayNumber start at 1, while the two negative
     * constants select the start and goal values instead. Charts in this package treat a negative
     * returned value as a day without data.
     */
    public interface DataChartProvider {
        int INIT_VALUE = -1;
        int GOAL_VALUE = -2;

        int unitDecimals();

        Pair<Double, Double> getMinAndMaxValues();

        List<Double> filteredData();

        Pair<Double, Double> goalsBounds();

        double dataByDayNumber(int i);

        String dateByDayNumber(int i);

        boolean dataAvailable();

        String unitString();
    }

    /**
     * Turns a formatted value and a date into the text lines an info cloud shows.
     */
    public interface InfoCloudDataProvider {
        CharSequence[] getDataForCloud(String... args);
    }

}
