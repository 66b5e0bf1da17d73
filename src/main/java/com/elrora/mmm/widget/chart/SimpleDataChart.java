/*
 * Plots daily values as dots over an optional goal band, then draws a line through a separate
 * filtered series stretched between the first and last plotted day. The current day gets a larger
 * dot and the latest-value cloud, while the start and goal clouds are hidden. onPreDraw widens the
 * value range to include the goal bounds. The choice of rendering and the day spacing come from
 * BurndownChart.drawContent, so with the goal disabled the inherited burndown drawing is used, and
 * the placeholder rendering draws nothing.
 */
package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.elrora.mmm.R;

import java.util.List;

public class SimpleDataChart extends BurndownChart {

    private Paint goalPaint;
    private Paint goalStrokePaint;
    private Paint rawDataPaint;

    /**
     * Goal bounds from the provider, refreshed in onPreDraw; a negative bound leaves that side of
     * the band open to the view edge.
     */
    private Pair<Double, Double> goals;

    public SimpleDataChart(Context context) {
        super(context);
    }

    public SimpleDataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setUpPaints() {
        super.setUpPaints();
        goalPaint = new Paint();
        goalStrokePaint = new Paint();
        rawDataPaint = new Paint();

        goalPaint.setStyle(Paint.Style.FILL);
        goalPaint.setAntiAlias(true);
        goalPaint.setColor(0x8080c46c);
        goalStrokePaint.setAntiAlias(true);
        goalStrokePaint.setStyle(Paint.Style.STROKE);
        goalStrokePaint.setColor(0x8051843f);
        goalStrokePaint.setStrokeWidth(2);

        graphPaint.setColor(0xff3d3d3d);

        graphPaint.setStrokeWidth(getResources().getDimension(R.dimen.global_diagram_line_width));

        rawDataPaint.setStyle(Paint.Style.FILL);
        rawDataPaint.setAntiAlias(true);
        rawDataPaint.setColor(0xff939393);

    }

    /**
     * Needs at least two values. They are spread evenly from startx to stopx and joined in one
     * drawLines call, whose array holds four floats per segment. Example: 5 values between 20 and
     * 320 px lie 75 px apart and fill 16 floats.
     */
    private void drawFilteredData(Canvas canvas, float startx, float stopx) {
        final List<Double> filteredData = provider.filteredData();
        if (filteredData == null || filteredData.isEmpty()) {
            return;
        }
        if (filteredData.size() < 2) {
            return;
        }

        final float delta = stopx - startx;
        final float width = delta / (filteredData.size() - 1);

        final float[] points = new float[(filteredData.size() - 1) * 4];

        int j = 0;
        float x = startx;

        // Uses the full drawableAreaHeight with no goal image margin, like the dots in drawChart,
        // so the filtered line and the dots share one scale.
        float y = (float) ( ((max - filteredData.get(0)) / diff) * drawableAreaHeight + getTopOffset() );
        for (int i = 1; i < filteredData.size(); i++) {
            final float nx = i * width + startx;
            final float ny = (float) ( ((max - filteredData.get(i)) / diff) * drawableAreaHeight + getTopOffset() );
            points[j++] = x;
            points[j++] = y;
            points[j++] = nx;
            points[j++] = ny;
            x = nx;
            y = ny;
        }
        canvas.drawLines(points, graphPaint);
    }

    /**
     * Goals are drawn first so the dots and lines lie over the band. dayWidth here is the narrowed
     * spacing that BurndownChart.drawContent sets just before calling this.
     */
    @Override
    protected void drawChart(Canvas canvas) {
        drawGoals(canvas);
        float x = 0f;
        float y = 0f;
        float currentY = -1f;
        float currentX = -1f;
        float startx = 0f;
        float nx = 0f;
        double currentValue = -1;

        for (int i = 0; i < daysNumber; i++) {
            double data = provider.dataByDayNumber(i + 1);
            if (data < 0) {
                continue;
            }

            final float ny = (float) ( ((max - data) / diff) * drawableAreaHeight + getTopOffset() );
            nx = i * dayWidth + getLeftOffset();
            // x and y stay 0 until a day is plotted, so this records the x of the first plotted
            // day as the start of the filtered line.
            if (x == 0 && y == 0) {
                startx = nx;
            }

            // currentDay is a 0-based index compared against i, hence currentDay + 1 when its date
            // is fetched.
            if (i == currentDay) {
                currentX = nx;
                currentY = ny;
                currentValue = data;
                canvas.drawCircle(nx, ny, pointRadius, graphPaint);
            } else {
                canvas.drawCircle(nx, ny, pointRadiusRaw, rawDataPaint);
            }

            x = nx;
            y = ny;
        }
        // nx now holds the x of the last plotted day, which is the right end of the filtered line.
        drawFilteredData(canvas, startx, nx);

        // The -1 sentinels remain only when the current day had no data, and in that case the
        // cloud is hidden.
        if (currentX != -1f && currentY != -1f) {
            String date = provider.dateByDayNumber(currentDay + 1);
            showCloudAt(lastValueCloud, currentX, currentY, currentValue,
                    provider.unitDecimals(), date, lastValueLayerId);
        } else {
            lastValueCloud.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Leaves the view blank when no data is presented, instead of drawing the inherited diagonal
     * placeholder.
     */
    @Override
    protected void drawDirectChart(Canvas canvas) {

    }

    /**
     * Reads min and max again after the inherited passes so the goal bounds can widen the range.
     * It does this only when a provider is set and an update is pending.
     */
    @Override
    public boolean onPreDraw() {
        super.onPreDraw();
        if (provider == null || !updated) {
            return true;
        }
        Pair<Double, Double> minAndMax = provider.getMinAndMaxValues();
        if (minAndMax != null) {
            min = minAndMax.first;
            max = minAndMax.second;
        }

        goalCloud.setVisibility(View.GONE);
        startCloud.setVisibility(View.GONE);

        goals = provider.goalsBounds();
        if (goals != null) {
            // A bound replaces max when it is higher, or when max is negative and the bound is
            // not. min takes a non-negative bound that is lower, or any non-negative bound when
            // min is negative. Example: data from 60 to 80 with goals (50, 70) gives min 50, max
            // 80 and diff 30.
            if ( (max < 0 && goals.first >= 0) || goals.first > max) {
                max = goals.first;
            }
            if ( (max < 0 && goals.second >= 0) || goals.second > max) {
                max = goals.second;
            }
            if ( (min < 0 && goals.first >= 0) || (goals.first < min && goals.first >= 0) ) {
                min = goals.first;
            }
            if ( (min < 0 && goals.second >= 0) || (goals.second < min && goals.second >= 0) ) {
                min = goals.second;
            }
            // A collapsed range is anchored at 0, so diff becomes max.
            if (max - min == 0) {
                min = 0;
            }

            diff =  max - min;
        } else if (diff == 0) {
            // Without goals, diff stays as DataChart set it unless it is zero.
            min = 0;
            diff = max;
        }


        // Recomputed from the widened range, overriding the value BurndownChart set.
        isDataPresented = (min + max) > 0;
        return true;
    }

    /**
     * The band spans the drawable width between the y positions of goals.first and goals.second,
     * on the same scale as the dots. Example: max 80, min 50, a drawable height of 300 and 50 px
     * offsets put a bound of 70 at y 150.
     */
    private void drawGoals(Canvas canvas) {
        if (goals == null) {
            return;
        }
        if (goals.first < 0 && goals.second < 0) {
            return;
        }
        final float startx = getLeftOffset();
        final float stopx = canvas.getWidth() - getRightOffset();

        final float top;
        // A negative first bound extends the band to the bottom of the view, and a negative second
        // bound extends it to the top.
        if (goals.first < 0) {
            top = getHeight();
        } else {
            top = (float)(drawableAreaHeight - ((goals.first - min) / diff * drawableAreaHeight)) + getBottomOffset();
        }
        final float bottom;
        if (goals.second < 0) {
            bottom = 0;
        } else {
            bottom = (float)(drawableAreaHeight - ((goals.second - min) / diff * drawableAreaHeight)) + getTopOffset();
        }

        canvas.drawRect(startx, bottom, stopx, top, goalPaint);
        canvas.drawLine(startx, bottom, stopx, bottom, goalStrokePaint);
        canvas.drawLine(startx, top, stopx, top, goalStrokePaint);
    }
}
