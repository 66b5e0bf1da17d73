package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Custom view that plots glucose as a line, carbohydrates as bars and insulin as stacked squares,
 * all against one shared time axis that runs from startDate to endDate in milliseconds.
 */
public class BloodGlucoseChart extends View {
    /**
     * This fixed 19-minute gap is used only when useAdaptiveSeparation is false. Otherwise the gap
     * is derived from the pixel size in calculateInsulinCarbSeparation.
     */
    private static final int minNumberOfMilliSecondsSeparation = 19*60*1000;//If the points should be split and how much must they be split.
    private static final float CARB_Y_SPAN_FRACTION = 0.9f;//how much it should be allowed to use of chart
    private static final float BG_Y_SPAN_FRACTION_MIN = 0.1f;//how much it should be allowed to use of chart
    private static final float BG_Y_SPAN_FRACTION_MAX = 0.9f;//how much it should be allowed to use of chart

    Typeface tfRobotoLight;
    private Paint paint = new Paint();
    private Paint labelPaint = new Paint();

    private float dotRadius = 4;
    private float insulinDotRadius = 4;
    private float carbLineWidth = 2;
    private float bgLineWidth = 1;
    private Bitmap warningBitmap;

    boolean useAdaptiveSeparation=true;

    BloodGlucoseChartObject bloodSugarGraphObject;


    //canvas size
    float canvasHeight;
    float canvasWidth;

    private ArrayList<Float> xvalues=new ArrayList<>();
    private ArrayList<BloodGlucoseChartPointObject> carbsValues = new ArrayList<BloodGlucoseChartPointObject>();
    private ArrayList<BloodGlucoseChartPointObject> fastedValues = new ArrayList<BloodGlucoseChartPointObject>();
    private ArrayList<BloodGlucoseChartPointObject> insulinValues = new ArrayList<BloodGlucoseChartPointObject>();

    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<Boolean> yWarnings = new ArrayList<>();
    private ArrayList<Boolean> yCircles = new ArrayList<>();


    private float maxx = 0.0f;
    private float minx = 0.0f;
    private float minFasted = 0.0f;
    private float maxFasted = 0.0f;

    private float border = 0.0f;//height of the x-axis labels

    long startDate;
    long startTimeOffset;
    long endDate;
    long timeStep;

    long separationMS=0;

    Paint textPaint= new Paint();

    public BloodGlucoseChart(Context context) {
        super(context);
        init(context);
    }

    public BloodGlucoseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BloodGlucoseChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * This shared static formatter keeps only hours and minutes, so labels a whole day apart read
     * the same.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public static String getDate(Long t)
    {
        return timeFormat.format(new Date(t));
    }

    /**
     * The lists are kept by reference, not copied. Each draw sorts them, shifts their x values and
     * clamps carb values in place, so the caller's object is changed by drawing.
     */
    public void setChartOnject(BloodGlucoseChartObject object){
        bloodSugarGraphObject=object;
        carbsValues=object.getCarbohydrates();
        fastedValues=object.getFasted();
        insulinValues=object.getInsulin();
        yWarnings=object.getShowFastedWarning();
        yCircles=object.getShowFastedCircle();
        startDate=object.getStartDate();
        startTimeOffset=object.getStartTimeOffset();
        endDate=object.getEndDate();
        timeStep=object.getTimeStep();
        maxx=endDate;
        minx=startDate;
        long timeDifference=endDate-startDate;
        // One label per started step. For example, a 25 h span with a 3 h step gives ceil(8.33) =
        // 9 columns. timeStep must be positive.
        long numberOfColums=(long)Math.ceil((float)timeDifference/(float)timeStep);
        xvalues=new ArrayList<>((int)numberOfColums);
        labels = new ArrayList<>((int)numberOfColums);
        for (int i=0;i<numberOfColums;i++){
            // startTimeOffset moves every label along the axis, but minx is unchanged, so the
            // number of labels comes from the span alone.
            xvalues.add((float)startDate + ( i * timeStep + startTimeOffset));
            labels.add(getDate(startDate+( i * timeStep + startTimeOffset)));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getAxes();
        // Half the warning bitmap is reserved on each side, and every x is shifted by half its
        // width. This keeps an icon on the first or last point inside the view.
        canvasHeight = (getHeight() - getPaddingTop() - getPaddingBottom() - warningBitmap.getHeight()/2);
        canvasWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - warningBitmap.getWidth());
        //for every cart object, search for insulin to see how much they have to be splitted
        calculateInsulinCarbSeparation();
        // This must run before the other draw calls, because it sets border, which they all
        // subtract.
        drawLabels(canvas);
        drawDots(canvas);
        drawBars(canvas);
        drawLine(canvas);
        canvas.save();
    }

    private void calculateInsulinCarbSeparation(){
        // The pixel gap of 2r + 2r/4 = 2.5 dot radii is converted to milliseconds. For example, r
        // = 4, a 24 h span and 1000 px give 10 px * 86,400 ms/px = 864,000 ms.
        separationMS=(long)(((insulinDotRadius * 2f) + (insulinDotRadius * 2f / 4f))*(endDate-startDate)/canvasWidth);
    }

    /**
     * Sorts by x, then pushes each point right until it is at least the separation past its
     * predecessor. Shifts cascade and can carry points past endDate. Lists with fewer than two
     * points are left alone.
     */
    private void adjustBySplittingPeaks(ArrayList<BloodGlucoseChartPointObject> data) {
            if (data.size() >= 2) {
                Collections.sort(data, new Comparator<BloodGlucoseChartPointObject>() {
                    @Override
                    public int compare(BloodGlucoseChartPointObject o1, BloodGlucoseChartPointObject o2) {
                        // Collections.sort is stable, so points with equal times keep their
                        // relative order.
                        return Long.valueOf(o1.getxValue()).compareTo(Long.valueOf(o2.getxValue()));
                    }
                });
                for (int i = 1; i < data.size(); i++) {
                        if(!useAdaptiveSeparation){
                            if (data.get(i).getxValue() < data.get(i - 1).getxValue() + minNumberOfMilliSecondsSeparation) {
                                data.get(i).setxValue((long)(data.get(i - 1).getxValue() + minNumberOfMilliSecondsSeparation));
                            }
                        }
                        else{
                            if (data.get(i).getxValue() < data.get(i - 1).getxValue() + separationMS ) {
                                data.get(i).setxValue((long)(data.get(i - 1).getxValue() + separationMS));
                            }
                        }
                    }
                }
            }

    public void drawDots(Canvas canvas){
        if(insulinValues.size()>0) {
            //get the xvalues of the incoming data
            float dotSpacing = (7 * insulinDotRadius) / 6;
            // This must sort before converting to pixels, since the pixel array is indexed in list
            // order.
            adjustBySplittingPeaks(insulinValues);
            int[] xvaluesInPixels = pointXToPixel(canvasWidth, minx, maxx, insulinValues);

            //draw the values
            //insulin only to full units
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(this.getResources().getColor(R.color.blood_glucose_page_diagram_insulin_color));
            for (int i = 0; i < insulinValues.size(); i++) {
                float theseDots = insulinValues.get(i).getyValue();
                // One square per started unit. A value of 2.3 draws squares at j = 0, 1 and 2.
                for (int j = 0; j < theseDots; j++) {
                    // Once insulinLimit squares are drawn, the rounded total is written in the
                    // next slot and stacking stops. A limit of 0 leaves only the text.
                    if(j>=bloodSugarGraphObject.getInsulinLimit()){
                        // The text baseline sits at the vertical centre of the slot the next
                        // square would fill.
                        canvas.drawText("("+Math.round(theseDots)+")", xvaluesInPixels[i] + this.getPaddingLeft() + warningBitmap.getWidth()/2, (this.getPaddingTop() + canvasHeight - border - insulinDotRadius) - (2 * insulinDotRadius + dotSpacing) * j, textPaint);
                        canvas.save();
                        break;
                    }
                    float left = xvaluesInPixels[i] + this.getPaddingLeft() + (float)(warningBitmap.getWidth()/2.0) - insulinDotRadius;
                    float top = (this.getPaddingTop() + (canvasHeight - border - (2 * insulinDotRadius) - (2 * insulinDotRadius + dotSpacing) * j));
                    float right = left + (2 * insulinDotRadius);
                    float bottom = top + (2 * insulinDotRadius);
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }
    }

    public void drawLine(Canvas canvas){
        if(fastedValues.size()>0) {

            //get the points in coordinates handed to the chart controller
            int[] xvaluesInPixels = pointXToPixel(canvasWidth, minx, maxx, fastedValues);
            // Glucose uses 80% of the plot height and is raised by 10% below, so the curve stays
            // between 10% and 90% above the axis.
            int[] yvaluesInPixels = pointYToPixel((BG_Y_SPAN_FRACTION_MAX - BG_Y_SPAN_FRACTION_MIN) * (canvasHeight - border), minFasted, maxFasted, fastedValues);
            //now we have the pixelcoordinates to plot!

            //draw the lines
            //blood glucose only to decimals
            paint.setStrokeWidth(bgLineWidth);
            paint.setColor(this.getContext().getResources().getColor(R.color.blood_glucose_page_diagram_bg_color));
            paint.setAntiAlias(true);
            int j=0;
            // yWarnings and yCircles are indexed like fastedValues and must be at least as long.
            // The last point is handled after the loop, where j ends on it.
            for (j = 0; j < yvaluesInPixels.length-1 && j<xvaluesInPixels.length-1; j++) {
                // A y of -1 or below marks a gap. No segment touches such a point, but its circle
                // and warning are still drawn.
                if(fastedValues.get(j).getyValue()>-1 && fastedValues.get(j+1).getyValue()>-1) {
                    canvas.drawLine(xvaluesInPixels[j] + this.getPaddingLeft() + warningBitmap.getWidth()/2, this.getPaddingTop() + canvasHeight - border - yvaluesInPixels[j]-BG_Y_SPAN_FRACTION_MIN*(canvasHeight - border), xvaluesInPixels[j + 1] + this.getPaddingLeft() + warningBitmap.getWidth()/2, this.getPaddingTop() + canvasHeight - border - yvaluesInPixels[j + 1]-BG_Y_SPAN_FRACTION_MIN*(canvasHeight - border), paint);
                }
                if(yCircles.get(j)){
                    canvas.drawCircle(xvaluesInPixels[j] + this.getPaddingLeft() + warningBitmap.getWidth()/2, this.getPaddingTop() + canvasHeight - border - yvaluesInPixels[j]-BG_Y_SPAN_FRACTION_MIN*(canvasHeight - border), dotRadius, paint);//if draw dots for manual value on top of digital
                }
                if (yWarnings.get(j)) {
                    // Drawn at the raw x, so the bitmap is centred on the point, and raised by
                    // half its height.
                    canvas.drawBitmap(warningBitmap, xvaluesInPixels[j] + this.getPaddingLeft(), this.getPaddingTop() + canvasHeight - border - yvaluesInPixels[j]-BG_Y_SPAN_FRACTION_MIN*(canvasHeight - border) - warningBitmap.getHeight()/2, null);
                }
            }
            if(yCircles.get(j)){
                canvas.drawCircle(xvaluesInPixels[j] + this.getPaddingLeft() + warningBitmap.getWidth()/2, this.getPaddingTop() + canvasHeight - border - yvaluesInPixels[j]-BG_Y_SPAN_FRACTION_MIN*(canvasHeight - border), dotRadius, paint);//if draw dots for manual value on top of digital
            }
            if (yWarnings.get(j)) {
                canvas.drawBitmap(warningBitmap, xvaluesInPixels[j] + this.getPaddingLeft(), this.getPaddingTop() + canvasHeight - border - yvaluesInPixels[j]-BG_Y_SPAN_FRACTION_MIN*(canvasHeight - border) - warningBitmap.getHeight()/2, null);
            }

        }
    }

    public void drawBars(Canvas canvas){
        if(carbsValues.size()>0) {
            // Sorting must happen before clamping and pixel conversion so indices line up.
            adjustBySplittingPeaks(carbsValues);
            for (int k = 0; k < carbsValues.size(); k++) {
                // Clamping is stored in the point. The cutoff is the top of the carb scale. For
                // example, with a cutoff of 150, 75 g reaches 45% of the plot height.
                if (carbsValues.get(k).getyValue() >= bloodSugarGraphObject.carbYSpanCutOff)
                    carbsValues.get(k).setyValue(bloodSugarGraphObject.carbYSpanCutOff);
            }
            //get the points in coordinates handed to the chart controller
            int[] xvaluesInPixels = pointXToPixel(canvasWidth, minx, maxx, carbsValues);
            int[] yvaluesInPixels = pointYToPixel(CARB_Y_SPAN_FRACTION * (canvasHeight - border), 0, bloodSugarGraphObject.carbYSpanCutOff, carbsValues);

            //now we have the pixelcoordinates to plot!
            //draw the lines
            paint.setColor(this.getContext().getResources().getColor(R.color.blood_glucose_page_diagram_carb_color));
            paint.setAntiAlias(true);
            for (int j = 0; j < carbsValues.size(); j++) {
                float left = (xvaluesInPixels[j] + this.getPaddingLeft() + warningBitmap.getWidth()/2 - carbLineWidth / 2);
                float top = (this.getPaddingTop() + canvasHeight - border - yvaluesInPixels[j]);
                float right = left + carbLineWidth;
                float bottom = (this.getPaddingTop() + canvasHeight - border);
                canvas.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    public void drawLabels(Canvas canvas) {
        if (xvalues.size() > 0) {
            float datalength = xvalues.size();
            int[] xvaluesInPixels = toPixel(canvasWidth, minx, maxx, xvalues);
            for (int j = 0; j < datalength; j++) {
                // Labels are centred on their x. The baseline sits one descent below the plot
                // area, in the band that border reserves.
                canvas.drawText(labels.get(j), xvaluesInPixels[j] + this.getPaddingLeft() + warningBitmap.getWidth()/2, (canvasHeight + getPaddingTop() + labelPaint.descent()), labelPaint);
            }
        }
        // Recomputed on each draw. It depends only on the paint, not on the data.
        border = labelPaint.descent() - labelPaint.ascent(); // this goes below the chart
    }

    /**
     * A linear conversion of multiple values from values to pixels
     * x' = (xmax' - xmin')/(xmax - xmin)*(x - xmin) + xmin''
     * @param pixels the pixel range for conversion, as need refering x' where x' in [xmin', xmax']
     * @param min the minimum value to be converted
     * @param max the maximum value to be converted
     * @param value the original x value
     * @return int[] x in array of pixels, ø(x) where ø(x) = round(x')
     */
    private int[] toPixel(float pixels, float min, float max, ArrayList<Float> value) {
        // Working copy, so the caller's list is not rewritten.
        ArrayList<Float> p = new ArrayList<Float>(value);
        int[] pint = new int[value.size()];
        for (int i = 0; i < p.size(); i++) {
            // For example, min 0, max 86,400,000, value 21,600,000 and 1000 px give 250.
            p.set(i,(value.get(i) - min) / (max - min) * pixels);
            pint[i] = Math.round(p.get(i));
        }
        return pint;
    }

    /**
     * A linear conversion of multiple values from values to pixels
     * x' = (xmax' - xmin')/(xmax - xmin)*(x - xmin) + xmin''
     * @param pixels the pixel range for conversion, as need referring x' where x' in [xmin', xmax']
     * @param min the minimum value to be converted
     * @param max the maximum value to be converted
     * @param value the original y value of a coordinate point
     * @return int[] y in array of pixels, ø(x) where ø(x) = round(x')
     */
    private int[] pointYToPixel(float pixels, float min, float max, ArrayList<BloodGlucoseChartPointObject> value) {
        ArrayList<Float> p = new ArrayList<Float>();
        int[] pint = new int[value.size()];
        for (int i = 0; i < value.size(); i++) {
            // Measured upward from the bottom: min maps to 0 and max maps to pixels. Callers
            // subtract the result from the baseline.
            p.add(i,(value.get(i).getyValue() - min) / (max - min) * pixels);
            pint[i] = Math.round(p.get(i));
        }
        return pint;
    }

    /**
     * A linear conversion of multiple values from values to pixels
     * x' = (xmax' - xmin')/(xmax - xmin)*(x - xmin) + xmin''
     * @param pixels the pixel range for conversion, as need refering x' where x' in [xmin', xmax']
     * @param min the minimum value to be converted
     * @param max the maximum value to be converted
     * @param value the original x value of a coordinate point
     * @return int[] x in array of pixels, ø(x) where ø(x) = round(x')
     */
    private int[] pointXToPixel(float pixels, float min, float max, ArrayList<BloodGlucoseChartPointObject> value) {
        ArrayList<Float> p = new ArrayList<Float>();
        int[] pint = new int[value.size()];
        for (int i = 0; i < value.size(); i++) {
            // Points shifted past maxx map beyond the given pixel width.
            p.add(i,(value.get(i).getxValue() - min) / (max - min) * pixels);
            pint[i] = Math.round(p.get(i));
        }
        return pint;
    }

    private void getAxes() {
            float[] fastedmaxmin = getMaxMin(fastedValues);
            // The object's low and high bounds only widen the range to cover the data. Without an
            // object, the range is the data's own.
            minFasted = Math.min(bloodSugarGraphObject!=null? bloodSugarGraphObject.getMinimumFastingYSpanLow():Float.MAX_VALUE, fastedmaxmin[1]);
            maxFasted = Math.max(bloodSugarGraphObject!=null?bloodSugarGraphObject.getMinimumFastingYSpanHigh():0.0f, fastedmaxmin[0]);
    }

    /**
     * Get largest and smallest values in array, skipping gap markers of -1 or below.
     *
     * @param values The list of values for which the maximum and minimum values are requested
     *
     * @return float[larges, smallest], i. e. a tuplet of value 0 as max and 1 as min value
     */
    private float[] getMaxMin(ArrayList<BloodGlucoseChartPointObject> values) {
        // Sentinels of ±2^31. An empty list returns them unchanged, with largest below smallest.
        float largest = -2147483648.0f;
        float smallest = 2147483647.0f;
        for (int j = 0; j < values.size(); j++) {
            if (values.get(j).getyValue() <= -1) continue;
            if (values.get(j).getyValue() > largest) {
                largest = values.get(j).getyValue();
            }
            if (values.get(j).getyValue() < smallest) {
                smallest = values.get(j).getyValue();
            }
        }
        return new float[]{largest, smallest};
    }

    private void init(Context context){
        Resources res = getResources();

        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        textPaint.setColor(this.getResources().getColor(R.color.blood_glucose_page_diagram_insulin_label_color));
        textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.fragment_blood_glucose_page_chart_small_text));
        textPaint.setTypeface(tfRobotoLight);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        insulinDotRadius = getContext().getResources().getDimension(R.dimen.fragment_blood_glucose_page_item_radius);
        // Circles are 1.5 times the insulin radius. For example, 4 px gives 6 px.
        dotRadius=(float)(3*insulinDotRadius/2.0);
        // Every size and offset in onDraw uses this bitmap, so it has to be loaded by all
        // constructors.
        warningBitmap = BitmapFactory.decodeResource(res, R.drawable.bg_exclamationmark_chart);
        labelPaint.setColor(this.getResources().getColor(R.color.blood_glucose_page_diagram_x_label_color));
        labelPaint.setTextSize(getContext().getResources().getDimension(R.dimen.fragment_blood_glucose_page_chart_medium_text));
        labelPaint.setTypeface(tfRobotoLight);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);

        carbLineWidth = getContext().getResources().getDimension(R.dimen.fragment_blood_glucose_page_carbs_line_width);
        bgLineWidth = getContext().getResources().getDimension(R.dimen.fragment_blood_glucose_page_glucose_line_width);
    }

    /**
     * Nothing is cached here. All sizes are recomputed in onDraw.
     */
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }
}
