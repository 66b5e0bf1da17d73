/*
 * Draws a blood-pressure chart: two polylines of readings, dashed threshold lines with icon
 * labels, and dots with warning icons over a threshold. setGraphObject copies the readings to
 * floats, sets the axis ranges and paint colours, and calls invalidate. onDraw maps values to
 * pixels with the two toPixel overloads and paints in three layers: thresholds, then lines, then
 * dots and warnings on top. It draws nothing until setGraphObject has been called, because
 * graphObject starts null.
 */
package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

import java.util.ArrayList;

public class BloodPressureChart extends View
{
    /**
     * X positions are the slot indexes 0 to interval-1. With minx -1 and maxx interval, no point
     * lands on either edge of the plot.
     */
    ArrayList<Float> XValues = new ArrayList<Float>();
    ArrayList<Float> upperYValues = new ArrayList<Float>();
    ArrayList<Float> lowerYValues = new ArrayList<Float>();
    ArrayList<Float> pulseYValues = new ArrayList<Float>();

    private Paint upperPaint;
    private Paint lowerPaint;
    private Paint thresholdPaint;
    private Paint textPaint;
    private Paint pulsePaint;
    private Paint currentDayPaint;

    /**
     * Axis ranges written by setGraphObject and read by onDraw. Until then all are zero.
     */
    private float maxx = 0.0f;
    private float maxy = 0.0f;
    private float minx = 0.0f;
    private float miny = 0.0f;
    private float minypulse = 0.0f;
    private float maxypulse = 0.0f;

    /**
     * Share of the content height left empty below and above the plotted values. Values are scaled
     * to 0.8 of the height, so 0.1 is left at each end.
     */
    private static final float TOP_BOTTOM_SPACING_PERCENTAGE = 0.1f;
    private static final float PULSE_PERCENTAGE = 0.0f;

    float dotRadius = 4;
    BloodPressureChartObject graphObject;
    ArrayList<WarningPointsObject> warnings = new ArrayList<WarningPointsObject>();
    Path path;
    /**
     * The width of trophyBitmap is kept free at the right edge for the threshold icons and labels.
     * Both bitmaps are decoded once in init and must be non-null for onDraw.
     */
    Bitmap trophyBitmap, warningBitmap;

    private PathEffect effects;

    public BloodPressureChart(final Context context) {
        super(context);
        init(context);
    }

    public BloodPressureChart(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public BloodPressureChart(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    /**
     * Sets the data to show and requests a redraw.
     */
    public void setGraphObject(BloodPressureChartObject item) {
        // The original object is kept because onDraw rereads its point lists for isShowCircle and
        // the missing-value test. The float lists are snapshots taken only here, so call this
        // again after changing the object.
        graphObject = item;
        XValues.clear();
        for(int i = 0; i < item.getInterval(); i++)
            XValues.add((float) i);

        upperYValues.clear();
        for(BloodPressureChartPointObject point : item.getUpperValues())
            upperYValues.add((float) point.getValue());

        lowerYValues.clear();
        for(BloodPressureChartPointObject point : item.getLowerValues())
            lowerYValues.add((float) point.getValue());

        pulseYValues.clear();
        for(BloodPressureChartPointObject point : item.getPulseValues())
            pulseYValues.add((float) point.getValue());

        // Example: interval 6 gives the range -1 to 6. On a 700 px plot width, slot 0 maps to
        // round(1/7*700)=100 and slot 5 to 600.
        minx = (float) -1;
        maxx = (float) item.getInterval();
        miny = (float) item.getLowerLimit();
        maxy = (float) item.getUpperLimit();

        minypulse = (float) item.getLowerLimitPulse();
        maxypulse = (float) item.getUpperLimitPulse();

        upperPaint.setColor(graphObject.getUpperColor());
        lowerPaint.setColor(graphObject.getLowerColor());
        pulsePaint.setColor(graphObject.getPulseColor());
        currentDayPaint.setColor(graphObject.getCurrentXColor());

        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Drawable size inside the padding. The width is later reduced by the trophy icon.
        final float heightDpi  = getHeight() - getPaddingTop() - getPaddingBottom();
        final float widthDpi = getWidth() - getPaddingLeft() - getPaddingRight();

        if (null != graphObject) {

            // Values use 80% of the height, leaving the spacing at top and bottom
            int pixelUpperThreshold = toPixel(heightDpi * 0.8f, miny, maxy, graphObject.getUpperThreshold());
            int pixelLowerThreshold = toPixel(heightDpi * 0.8f, miny, maxy, graphObject.getLowerThreshold());
            // Every x array has interval entries. Value lists longer than interval would index
            // past the end of this array.
            int[] xvaluesInPixels = toPixel(widthDpi - trophyBitmap.getWidth(), minx, maxx, XValues);
            int[] upperYValuesInPixels = toPixel(heightDpi * 0.8f, miny, maxy, upperYValues);
            int[] lowerYValuesInPixels = toPixel(heightDpi * 0.8f, miny, maxy, lowerYValues);

            // Draw threshold lines
            path.reset();
            // Screen y is the bottom padding edge, minus the 10% spacing, minus the scaled value.
            // Example: content height 500, range 40–200, threshold 120: (80/160)*400=200, so y is
            // 50+200 px above the bottom edge.
            path.moveTo(getPaddingLeft(), (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - pixelUpperThreshold));
            path.lineTo((getWidth()-trophyBitmap.getWidth()-getPaddingRight()), (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - pixelUpperThreshold));
            canvas.drawPath(path, thresholdPaint);

            path.reset();
            path.moveTo(getPaddingLeft(), (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - pixelLowerThreshold));
            path.lineTo((getWidth()-trophyBitmap.getWidth()-getPaddingRight()), (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - pixelLowerThreshold));
            canvas.drawPath(path, thresholdPaint);

            // Draw symbol for threshold levels
            canvas.drawBitmap(trophyBitmap, (getWidth() - trophyBitmap.getWidth() - getPaddingRight()), (getHeight() - getPaddingBottom() -(heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) -pixelUpperThreshold - (trophyBitmap.getHeight() / (float) 2)), null);
            // textPaint is centre-aligned, so x is the icon's centre. Adding descent to the icon's
            // top edge puts the upper label just above the icon.
            canvas.drawText("<" + " " + Math.round(graphObject.getUpperThreshold()), (getWidth() - (getPaddingRight()) - (trophyBitmap.getWidth() / (float) 2)), (getHeight() - getPaddingBottom() -(heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) -pixelUpperThreshold - (trophyBitmap.getHeight() / 2) + textPaint.descent()), textPaint);

            canvas.drawBitmap(trophyBitmap, (getWidth() - getPaddingRight() - trophyBitmap.getWidth()), (getHeight() - getPaddingBottom() -(heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) -pixelLowerThreshold - (trophyBitmap.getHeight() / 2)), null);
            // Here the baseline is the icon's bottom edge minus ascent (ascent is negative), which
            // places the lower label just below its icon.
            canvas.drawText("<" + " " + Math.round(graphObject.getLowerThreshold()), (getWidth() - getPaddingRight()-(trophyBitmap.getWidth() / (float) 2)), (getHeight() - getPaddingBottom() -(heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) -pixelLowerThreshold + (trophyBitmap.getHeight()/2) - textPaint.ascent()), textPaint);

            // Values of -1 or less count as missing. Each present point is joined to the next
            // present one, which bridges gaps. Example: [120, -1, 130] draws one segment from slot
            // 0 to slot 2.
            for(int i = 0; i < graphObject.getUpperValues().size()-1; i++) {
                if(graphObject.getUpperValues().get(i).getValue() > -1) {
                    for (int a = i+1; a < graphObject.getUpperValues().size(); a++) {
                        if (graphObject.getUpperValues().get(a).getValue() > -1) {
                            canvas.drawLine((getPaddingLeft()) + xvaluesInPixels[i], (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - upperYValuesInPixels[i]),
                                    (getPaddingLeft()) + xvaluesInPixels[a], (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - upperYValuesInPixels[a]), upperPaint);
                            // Setting i to a-1 makes the loop's i++ resume at a, so each present
                            // point starts at most one segment.
                            i = a - 1;
                            break;
                        }
                    }
                }
            }

            for(int i = 0; i < graphObject.getLowerValues().size()-1; i++) {
                if(graphObject.getLowerValues().get(i).getValue() > -1) {
                    for (int a = i+1; a < graphObject.getLowerValues().size(); a++) {
                        if (graphObject.getLowerValues().get(a).getValue() > -1) {
                            canvas.drawLine((getPaddingLeft()) + xvaluesInPixels[i], (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - lowerYValuesInPixels[i]),
                                    (getPaddingLeft()) + xvaluesInPixels[a], (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE)- lowerYValuesInPixels[a]), lowerPaint);
                            i = a - 1;
                            break;
                        }
                    }
                }
            }

            // Runs over the upper list but also indexes the lower list at the same position, so
            // the lower list must be at least as long. This loop runs after the line loops, so
            // dots cover the line ends.
            for(int i = 0; i < graphObject.getUpperValues().size(); i++) {

                if(graphObject.getLowerValues().get(i).isShowCircle())
                {
                    if(graphObject.getLowerValues().get(i).getValue() > -1) {
                        canvas.drawCircle((getPaddingLeft()) + xvaluesInPixels[i], (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - lowerYValuesInPixels[i]), dotRadius, lowerPaint);
                        // The check uses the float snapshot from setGraphObject. The warning icon
                        // is centred on the dot when the value is strictly above its threshold.
                        if(lowerYValues.get(i) > graphObject.getLowerThreshold())
                            canvas.drawBitmap(warningBitmap, (getPaddingLeft()) + xvaluesInPixels[i] - (warningBitmap.getWidth()/2), (getHeight() - getPaddingBottom() -(heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) -lowerYValuesInPixels[i] - (warningBitmap.getHeight()/2)), null);
                    }
                }
                if(graphObject.getUpperValues().get(i).isShowCircle()) {
                    if(graphObject.getUpperValues().get(i).getValue() > -1) {
                        canvas.drawCircle((getPaddingLeft()) + xvaluesInPixels[i], (getHeight() - getPaddingBottom() - (heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) - upperYValuesInPixels[i]), dotRadius, upperPaint);
                        if(upperYValues.get(i) > graphObject.getUpperThreshold())
                            canvas.drawBitmap(warningBitmap, (getPaddingLeft()) + xvaluesInPixels[i] - (warningBitmap.getWidth()/2), (getHeight() - getPaddingBottom() -(heightDpi * TOP_BOTTOM_SPACING_PERCENTAGE) -upperYValuesInPixels[i] - (warningBitmap.getHeight()/2)), null);
                    }
                }
            }
        }
    }

    /**
     * Maps each value in turn and returns a new array in the same order and of the same length.
     */
    private int[] toPixel(float pixels, float min, float max, ArrayList<Float> value) {
        int[] array = new int[value.size()];
        for (int i = 0; i < value.size(); i++) {
            array[i] = toPixel(pixels, min, max, value.get(i));
        }
        return array;
    }

    /**
     * Linear mapping of min..max onto 0..pixels. If max equals min, the float division gives NaN
     * or infinity, which Math.round turns into 0 or an int extreme.
     */
    private int toPixel(float pixels, float min, float max, float value) {
        return Math.round((value - min) / (max - min) * pixels);
    }

    private void init(Context context) {
        final Resources res = getResources();

        upperPaint = new Paint();
        lowerPaint = new Paint();
        thresholdPaint = new Paint();
        textPaint = new Paint();
        pulsePaint = new Paint();
        currentDayPaint = new Paint();

        // Label colour, size and font are read once from resources and assets.
        textPaint.setColor(res.getColor(R.color.blood_pressure_page_diagram_limits_text_color));
        textPaint.setTextSize(res.getDimension(R.dimen.fragment_blood_glucose_page_chart_small_text));
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Dash pattern of 12 px drawn, 10 px skipped, used only for the threshold lines.
        effects = new DashPathEffect(new float[]{12,10}, 0);
        path = new Path();

        trophyBitmap = BitmapFactory.decodeResource(res, R.drawable.general_symbol_goal_diagrams);
        warningBitmap = BitmapFactory.decodeResource(res, R.drawable.bg_exclamationmark_chart);

        // Series lines share one width from resources. The default FILL style makes drawCircle
        // paint solid dots.
        final float lineWith = res.getDimension(R.dimen.fragment_blood_pressure_page_line_width);
        upperPaint.setStrokeWidth(lineWith);
        upperPaint.setAntiAlias(true);
        lowerPaint.setStrokeWidth(lineWith);
        lowerPaint.setAntiAlias(true);
        pulsePaint.setStrokeWidth(lineWith);
        pulsePaint.setAntiAlias(true);
        currentDayPaint.setStrokeWidth(0.0f);

        thresholdPaint.setColor(getResources().getColor(R.color.blood_pressure_page_diagram_limits_color));
        // STROKE is needed so drawPath renders an open line instead of filling it, and width 0
        // gives a one-pixel hairline.
        thresholdPaint.setStyle(Paint.Style.STROKE);
        thresholdPaint.setStrokeWidth(0);
        thresholdPaint.setPathEffect(effects);
        thresholdPaint.setAntiAlias(true);

        // Replaces the initial radius of 4 with the resource dimension, so the dot size follows
        // the resources.
        dotRadius = res.getDimension(R.dimen.fragment_blood_pressure_page_item_radius);
    }
}
