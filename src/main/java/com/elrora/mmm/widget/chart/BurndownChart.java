/*
 * Draws a burndown chart: a solid line from the start value through each recorded day, a dashed
 * line from the latest recorded day to the goal at the right edge, and info clouds at the start,
 * latest and goal points. onPreDraw reads the start and goal values from the provider and sets
 * dayWidth and isDataPresented. drawContent then picks one of three renderings: a diagonal
 * placeholder, a chart without goal, or the full goal chart. The draw path recomputes the three
 * anchor points on every pass before using them, and provider values below zero mark days without
 * data, which are skipped throughout.
 */
package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widget.InfoCloud;

public class BurndownChart extends GoalDrivenChart {

    /**
     * Side of the square goal bitmap in dp; getYLocation also keeps half of it free at the bottom
     * of the value axis.
     */
    private static final int GOAL_IMAGE_SIZE_DP = 42;

    /**
     * Reused for each measurement of the start date text, so drawContent allocates nothing here
     * per pass.
     */
    private final Rect cloudTextMeasureRect = new Rect();

    protected InfoCloud startCloud;

    protected InfoCloud lastValueCloud;

    protected InfoCloud goalCloud;

    /**
     * Layer holding lastValueCloud alone; passed to showCloudAt so that this layer is relaid out
     * after the cloud moves.
     */
    protected int lastValueLayerId;

    /**
     * Layer shared by startCloud and goalCloud; both are shown through it.
     */
    protected int goalLayerId;

    protected int pointRadius;

    /**
     * Smaller dot radius (2 dp) for raw daily dots drawn by subclasses; this class itself only
     * draws pointRadius dots.
     */
    protected int pointRadiusRaw;

    /**
     * Set in onPreDraw from min + max > 0. It is also reset to false whenever no provider is set
     * or no update is pending, which makes drawContent draw the placeholder.
     */
    protected boolean isDataPresented;

    /**
     * When true, drawGoalValue skips the goal bitmap and draws only the goal dot and cloud.
     */
    private boolean maintainTypeGoal = false;

    private Paint dashPaint;

    private Paint initialValuePaint;

    private Paint lastValuePaint;

    private Paint goalValuePaint;

    private double startValue;

    private final PointF initialValuePoint = new PointF();

    private final PointF goalValuePoint = new PointF();

    private final PointF lastDataPoint = new PointF();

    private final RectF goalImageRect = new RectF();

    private final Path dashPath = new Path();

    private Bitmap goalImage;

    private int goalImageSizePixels;

    /**
     * Day number (1-based) of the latest day with non-negative data, or -1 when none was found;
     * updateLastDataPoint sets it and drawLastValue reads it.
     */
    private int lastValueDay = -1;

    private boolean isGoalDisabled;

    public BurndownChart(Context context) {
        super(context);
    }

    public BurndownChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called once through DataChart.init. Builds the paints, dot radii and the three clouds,
     * registers the clouds in layers and decodes the goal bitmap.
     */
    @Override
    protected void setUpPaints() {
        dashPaint = new Paint();

        // Set up path effect.
        int gap = Utils.toPixels(4, getResources());
        // Dash and gap are both 4 dp, so the pattern repeats every 8 dp.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{gap, gap}, 0));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(Utils.toPixels(1, getResources()));
        dashPaint.setAntiAlias(true);
        pointRadius = Utils.toPixels(4, getResources());
        pointRadiusRaw = Utils.toPixels(2, getResources());
        graphPaint = new Paint();
        graphPaint.setAntiAlias(true);
        graphPaint.setStrokeWidth(getResources().getDimension(R.dimen.global_diagram_thick_line_width));
        graphPaint.setColor(0xff164a76);

        initialValuePaint = new Paint();
        initialValuePaint.setAntiAlias(true);
        initialValuePaint.setColor(getResources().getColor(R.color.info_cloud_start_cloud));

        lastValuePaint = new Paint();
        lastValuePaint.setAntiAlias(true);
        lastValuePaint.setColor(getResources().getColor(R.color.info_cloud_current_cloud));

        goalValuePaint = new Paint();
        goalValuePaint.setAntiAlias(true);
        goalValuePaint.setColor(getResources().getColor(R.color.info_cloud_goal_cloud));

        startCloud = new InfoCloud(getContext());
        goalCloud = new InfoCloud(getContext());
        lastValueCloud = new InfoCloud(getContext());
        startCloud.setFillColor(getResources().getColor(R.color.info_cloud_start_cloud));
        startCloud.setTextColor(getResources().getColor(R.color.info_cloud_text));
        startCloud.updateAttributes();
        goalCloud.setFillColor(getResources().getColor(R.color.info_cloud_goal_cloud));
        goalCloud.setTextColor(getResources().getColor(R.color.info_cloud_text));
        goalCloud.updateAttributes();
        lastValueCloud.setFillColor(getResources().getColor(R.color.info_cloud_current_cloud));
        lastValueCloud.setTextColor(getResources().getColor(R.color.info_cloud_text));
        lastValueCloud.updateAttributes();
        // startCloud opens a new layer whose id is reused for goalCloud, so these two share one
        // layer while lastValueCloud gets its own.
        goalLayerId = addToLayer(startCloud);
        addToLayer(goalLayerId, goalCloud, false);
        lastValueLayerId = addToLayer(lastValueCloud);
        goalImage = BitmapFactory.decodeResource(getResources(), R.drawable.general_symbol_goal_diagrams);

        goalImageSizePixels = Utils.toPixels(GOAL_IMAGE_SIZE_DP, getResources());
    }

    /**
     * The dashed segment to the goal is drawn first so the data line, dots and clouds drawn by
     * drawNoGoalChart and drawGoalValue paint over it.
     */
    @Override
    protected void drawChart(Canvas canvas) {
        updateInitValueLocation();
        updateGoalValueLocation();
        updateLastDataPoint();

        dashPath.reset();

        // With no recorded day, lastDataPoint equals the initial point, so the dashed line then
        // runs straight from the start value to the goal.
        dashPath.moveTo(lastDataPoint.x, lastDataPoint.y);
        dashPath.lineTo(goalValuePoint.x, goalValuePoint.y);
        canvas.drawPath(dashPath, dashPaint);

        drawNoGoalChart(canvas);
        drawGoalValue(canvas);
    }

    /**
     * Connects the points in day order, starting from the initial value. A skipped day leaves no
     * gap, because the next segment starts from the last drawn point. Day 1 (i = 0) shares the
     * left edge with the initial point.
     */
    private void drawData(Canvas canvas) {
        float x = initialValuePoint.x;
        float y = initialValuePoint.y;

        for (int i = 0; i < daysNumber; i++) {
            final double data = provider.dataByDayNumber(i + 1);
            if (data < 0) {
                continue;
            }

            final float ny = getYLocation(data);
            // Clamped to drawableAreaWidth so no day lands past the right edge of the drawable
            // area, whatever dayWidth is.
            final float nx = getLeftOffset() + Math.min(i * dayWidth, drawableAreaWidth);
            canvas.drawLine(x, y, nx, ny, graphPaint);

            x = nx;
            y = ny;
        }
    }

    /**
     * Scans backward from the last day and stops at the first non-negative value. With none, it
     * falls back to the initial point and leaves lastValueDay at -1.
     */
    private void updateLastDataPoint() {
        lastDataPoint.set(initialValuePoint);
        lastValueDay = -1;
        for (int i = daysNumber - 1; i >= 0; i--) {
            final double data = provider.dataByDayNumber(i + 1);
            if (data < 0) {
                continue;
            }

            lastDataPoint.set(
                    getLeftOffset() + Math.min(i * dayWidth, drawableAreaWidth),
                    getYLocation(data));
            lastValueDay = i + 1;
            break;
        }
    }

    private void updateInitValueLocation() {
        initialValuePoint.set(getLeftOffset(), getYLocation(provider.dataByDayNumber(DataChartProvider.INIT_VALUE)));
    }

    private void updateGoalValueLocation() {
        goalValuePoint.set(getLeftOffset() + drawableAreaWidth, getYLocation(goalValue));
    }

    /**
     * Maps values linearly: max lands at the top offset, and min lands half a goal image height
     * above the bottom of the drawable area. Example: max 100, min 50, drawableAreaHeight 300 and
     * an 84 px goal image give a span of 258 px, so the value 75 sits 129 px below the top offset.
     * Values outside min..max extrapolate past these edges.
     */
    private float getYLocation(double yValue) {
        // A flat range would divide by zero, so every value is centered vertically instead.
        if (DataUtils.doubleEquals(diff, 0)) {
            return getTopOffset() + drawableAreaHeight / 2f;
        }
        float goalImageHeight = goalImageSizePixels / 2f;
        return getTopOffset() + (float)( ( (max - yValue) / diff ) ) * (drawableAreaHeight - goalImageHeight);
    }

    private void drawInitialValue(Canvas canvas) {
        showCloudAt(startCloud, initialValuePoint.x, initialValuePoint.y, startValue,
                provider.unitDecimals(), provider.dateByDayNumber(DataChartProvider.INIT_VALUE), goalLayerId);
        canvas.drawCircle(initialValuePoint.x, initialValuePoint.y, pointRadius, initialValuePaint);
    }

    /**
     * Hides the cloud when the provider reports no data or no recorded day was found. The value is
     * read again by day number, and a negative result also hides the cloud.
     */
    private void drawLastValue(Canvas canvas) {
        if (!provider.dataAvailable() || lastValueDay <= -1) {
            lastValueCloud.setVisibility(View.INVISIBLE);
        } else {
            final double data = provider.dataByDayNumber(lastValueDay);
            if (data < 0) {
                lastValueCloud.setVisibility(View.INVISIBLE);
                return;
            }

            showCloudAt(lastValueCloud, lastDataPoint.x, lastDataPoint.y, data,
                    provider.unitDecimals(), provider.dateByDayNumber(lastValueDay), lastValueLayerId);
            canvas.drawCircle(lastDataPoint.x, lastDataPoint.y, pointRadius, lastValuePaint);
        }
    }

    private void drawGoalValue(Canvas canvas) {
        showCloudAt(goalCloud, goalValuePoint.x, goalValuePoint.y, goalValue,
                provider.unitDecimals(), provider.dateByDayNumber(DataChartProvider.GOAL_VALUE), goalLayerId);

        if (!maintainTypeGoal) {
            // The bitmap is a square centered horizontally on the goal point with its bottom edge
            // on the point, so the goal dot drawn afterwards sits over its lower middle.
            goalImageRect.left = goalValuePoint.x - goalImageSizePixels / 2f;
            goalImageRect.right = goalValuePoint.x + goalImageSizePixels / 2f;
            goalImageRect.top = goalValuePoint.y - goalImageSizePixels;
            goalImageRect.bottom = goalValuePoint.y;
            canvas.drawBitmap(goalImage, null, goalImageRect, null);
        }
        canvas.drawCircle(goalValuePoint.x, goalValuePoint.y, pointRadius, goalValuePaint);
    }

    /**
     * Placeholder rendering: a dashed diagonal from the top-left to the bottom-right corner of the
     * drawable area, with a dot at each end.
     */
    protected void drawDirectChart(Canvas canvas) {
        final float x = getWidth() - getRightOffset();
        final float y = getHeight() - getBottomOffset();
        canvas.drawCircle(getLeftOffset(), getTopOffset(), pointRadius, graphPaint);
        canvas.drawLine(getLeftOffset(), getTopOffset(), x, y, dashPaint);
        canvas.drawCircle(x, y, pointRadius, graphPaint);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (!isDataPresented) {
            drawDirectChart(canvas);
        } else if (isGoalDisabled) {
            drawNoGoalChart(canvas);
        } else {
            String dateStr = provider.dateByDayNumber(DataChartProvider.INIT_VALUE);
            graphPaint.getTextBounds(dateStr, 0, dateStr.length(), cloudTextMeasureRect);

            // Narrows the day spacing so the last day lands 20 dp plus the width of the start date
            // text short of the right edge, where the goal point sits. Example: a drawable width
            // of 300 px, 20 dp = 40 px, 60 px of text and 4 days give 200 / 3 ≈ 66.7 px per day,
            // so day 4 lands at 200 px and the goal at 300 px.
            if (daysNumber >= 2) {
                dayWidth = (drawableAreaWidth -
                        Utils.toPixels(5, getResources())*4 - cloudTextMeasureRect.width()) / (daysNumber - 1);
            }

            drawChart(canvas);
        }
    }

    /**
     * Draws the data line, then the latest and initial dots and clouds on top of it, and hides the
     * goal cloud. It refreshes the initial and latest points itself, so it also works when
     * drawContent calls it directly.
     */
    protected void drawNoGoalChart(Canvas canvas) {
        updateInitValueLocation();
        updateLastDataPoint();

        drawData(canvas);
        drawLastValue(canvas);
        drawInitialValue(canvas);

        goalCloud.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after DataChart has set min, max and the area sizes. It replaces DataChart's dayWidth
     * so the first day sits at the left edge and the last day at the right edge.
     */
    @Override
    public boolean onPreDraw() {
        super.onPreDraw();
        if(provider != null && updated) {
            startValue = provider.dataByDayNumber(DataChartProvider.INIT_VALUE);
            goalValue = provider.dataByDayNumber(DataChartProvider.GOAL_VALUE);

            final int height = getHeight();
            final int width = getWidth();
            isDataPresented = (min + max) > 0;

            if (!isDataPresented) {
                startCloud.setVisibility(View.INVISIBLE);
                goalCloud.setVisibility(View.INVISIBLE);
                lastValueCloud.setVisibility(View.INVISIBLE);
            }
            // Clouds are bounded by the whole view, not just the drawable area.
            startCloud.setParentBounds(0, 0, width, height);
            goalCloud.setParentBounds(0, 0, width, height);
            lastValueCloud.setParentBounds(0, 0, width, height);

            // One day (or none) takes the whole width. Otherwise n days span n - 1 gaps: 300 px
            // over 4 days gives 100 px, placing the days at 0, 100, 200 and 300 px.
            if (daysNumber < 2) {
                dayWidth = drawableAreaWidth;
            } else {
                dayWidth = drawableAreaWidth / (daysNumber - 1);
            }

        } else {
            isDataPresented = false;
        }
        return true;
    }

    @Override
    public InfoCloudDataProvider getCloudDataProvider() {
        return cloudDataProvider;
    }

    @Override
    public void setCloudDataProvider(InfoCloudDataProvider cloudDataProvider) {
        this.cloudDataProvider = cloudDataProvider;
    }

    /**
     * Returns the previous disabled state and requests a full redraw with a fresh onPreDraw pass.
     */
    public boolean disableGoal() {
        final boolean ret = isGoalDisabled;
        isGoalDisabled = true;
        updated = true;
        invalidate(0, 0, getWidth(), getHeight());
        return ret;
    }

    public boolean enableGoal() {
        final boolean ret = isGoalDisabled;
        isGoalDisabled = false;
        updated = true;
        invalidate(0, 0, getWidth(), getHeight());
        return ret;
    }

    public boolean isGoalDisabled() {
        return isGoalDisabled;
    }

    /**
     * Unlike disableGoal and enableGoal, this only marks the chart updated and does not
     * invalidate, so the change appears on the next redraw.
     */
    public void setGoalDisabled(boolean goalDisabled) {
        isGoalDisabled = goalDisabled;
        updated = true;
    }

    public void setGoalType(boolean maintainTypeGoal) {
        this.maintainTypeGoal = maintainTypeGoal;
    }

}
