/*
 * Draws a bar chart with an optional dashed goal line, with all content read from a DataProvider
 * on every draw. init, called by both constructors, builds the paints, pixel sizes and goal bitmap
 * once. onSizeChanged stores the content size inside the padding, and setDataProvider invalidates
 * so onDraw runs again. onDraw measures the date labels, then draws labels, bars and value texts
 * from left to right, and finally the goal line, its circle and its symbol in the right side area.
 */
package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

public class BarGoalChart extends View
{
	// Spacing between bars
	private static final int BAR_SPACING_DP = 6;

	/**
	 * Width in dp of the empty areas at the left and right of the bars; the goal circle and goal
	 * symbol sit in the right one.
	 */
	private static final int SIDE_ARE_WIDTH_DP = 14;

	// Radius of the goal indicator
	private static final int GOAL_CIRCLE_RADIUS_DP = 5;

	/**
	 * Space in dp kept free above a bar at the maximum value; it is subtracted from the column
	 * height.
	 */
	private static final int TOP_SPACING_DP = 10;

	/**
	 * Indices run from 0 to getNumBars() - 1. getDateTextAt is called twice per bar on every draw
	 * and its length is read, so it needs a non-null string; getValueTextAt is only asked for bars
	 * where hasValueAt is true.
	 */
	public interface DataProvider
	{
		boolean goalEnabled();

		float getGoalValue();

		int getNumBars();

		/**
		 * Together with getValueMax this sets the vertical scale: a value equal to the minimum
		 * sits on the baseline, and one equal to the maximum reaches the top of the column space.
		 */
		double getValueMin();

		double getValueMax();

		float getValueAt(int barNumber);

		boolean hasValueAt(int barNumber);

		String getValueTextAt(int barNumber);

		String getDateTextAt(int barNumber);
	}

	private DataProvider dataProvider;

	// Paint object for drawing the "goal" line
	private Paint dashPaint;

	// Paint object for bar's interior
	private Paint barFillPaint;

	// Paint object for bar's edges
	private Paint barStrokePaint;

	// Paint object used for drawing the values of the bars
	private Paint valueTextPaint;

	// Paint object used for drawing the date texts below columns
	private Paint dateTextPaint;

	// Paint object used for drawing the goal indicator circle
	private Paint goalCirclePaint;

	/**
	 * Decoded once in init and stretched into goalImageRect on each draw.
	 */
	private Bitmap goalBitmap;

	/**
	 * Kept so the value text can take the bar colour when it is drawn above a bar.
	 */
	private int barFillColor;

	private int valueTextColor;

	// Bar spacing in pixels
	private int barSpacingPixels;

	// Width of left and right spacing area
	private int sideAreaWidth;

	private int goalCircleRadius;

	private int topSpacingPixels;

	/**
	 * These objects are reused on every draw, so onDraw creates none of them.
	 */
	private final RectF barRect = new RectF();

	// Rectangle used for measuring the date texts
	private final Rect dateTextRect = new Rect();

	// Rectangle used for measuring the value texts
	private final Rect valueTextRect = new Rect();

	private final RectF goalImageRect = new RectF();

	private final Path goalLinePath = new Path();

	/**
	 * Content width and height without padding, set in onSizeChanged; both are 100 until the first
	 * layout.
	 */
	private int width = 100;

	private int height = 100;
	
	public BarGoalChart(Context context)
	{
		super(context);
		
		init();
	}

	public BarGoalChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init();
	}

	public void setDataProvider(DataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
		
		invalidate();
	}

	/**
	 * Colours and text sizes come from resources, except in the layout editor preview, where fixed
	 * colours and a text size of 10 are used instead.
	 */
	@SuppressWarnings("deprecation")
	protected void init()
	{
		dashPaint = new Paint();
		barFillPaint = new Paint();
		barStrokePaint = new Paint();
		valueTextPaint = new Paint();
		dateTextPaint = new Paint();
		goalCirclePaint = new Paint();

		int dashGap = Utils.toPixels(4, getResources());
		// The dash and the gap are both dashGap long.
		dashPaint.setPathEffect(new DashPathEffect(new float[] { dashGap, dashGap }, 0));
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(Utils.toPixels(1, getResources()));
		dashPaint.setAntiAlias(true);

		barFillColor  = !isInEditMode() ? 
				getResources().getColor(R.color.bg_goal_diagram_bar_fill_color) : Color.BLUE;
		barFillPaint.setStrokeWidth(Utils.toPixels(1, getResources()));
		barFillPaint.setStyle(Paint.Style.FILL);
		barFillPaint.setColor(barFillColor);
		barFillPaint.setAntiAlias(true);

		goalCirclePaint.setStyle(Paint.Style.FILL);
		if (!isInEditMode())
		{
			goalCirclePaint.setColor(getResources().getColor(R.color.bg_goal_diagram_goal_circle_color));
		} else
		{
			goalCirclePaint.setColor(Color.GREEN);
		}
		
		goalCirclePaint.setAntiAlias(true);

		barStrokePaint.setStrokeWidth(Utils.toPixels(1, getResources()));
		barStrokePaint.setStyle(Paint.Style.STROKE);
		if (!isInEditMode())
		{
			barStrokePaint.setColor(getResources().getColor(R.color.bg_goal_diagram_bar_stroke_color));
		} else
		{
			barStrokePaint.setColor(Color.BLACK);
		}
		barStrokePaint.setAntiAlias(true);

		valueTextColor = !isInEditMode() ? 
				getResources().getColor(R.color.bg_goal_diagram_value_text_color) : Color.WHITE;
		valueTextPaint.setColor(valueTextColor);
		valueTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		valueTextPaint.setTextAlign(Paint.Align.CENTER);
		valueTextPaint.setAntiAlias(true);
		if (!isInEditMode())
		{
			valueTextPaint.setTextSize(getResources().getDimension(R.dimen.bg_goal_diagram_text_size));
		} else
		{
			valueTextPaint.setTextSize(10);
		}

		if (!isInEditMode())
		{
			dateTextPaint.setColor(getResources().getColor(R.color.bg_goal_diagram_date_text_color));
		} else
		{
			dateTextPaint.setColor(Color.BLUE);
		}

		dateTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		dateTextPaint.setTextAlign(Paint.Align.CENTER);
		dateTextPaint.setAntiAlias(true);
		if (!isInEditMode())
		{
			dateTextPaint.setTextSize(getResources().getDimension(R.dimen.bg_goal_diagram_text_size));
		} else
		{
			dateTextPaint.setTextSize(10);
		}

		barSpacingPixels = Utils.toPixels(BAR_SPACING_DP, getResources());
		sideAreaWidth = Utils.toPixels(SIDE_ARE_WIDTH_DP, getResources());
		goalCircleRadius = Utils.toPixels(GOAL_CIRCLE_RADIUS_DP, getResources());
		topSpacingPixels = Utils.toPixels(TOP_SPACING_DP, getResources());
		
		goalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.general_symbol_goal_diagrams);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (dataProvider == null)
		{
			return;
		}

		// Bar width example: width 300, side areas 2 x 28, spacing 12 and 5 bars give (300 - 56 -
		// 12 * 6) / 5 = 34.4. A single bar keeps one spacing on each side.
		int numBars = dataProvider.getNumBars();
		
		// Width of a bar on screen
		float barWidth = (width - 2f * sideAreaWidth - barSpacingPixels * (numBars + 1)) / numBars;

		// Y-space between min-to-max range
		float valueRange =  (float) (dataProvider.getValueMax() - dataProvider.getValueMin());

		// Current x-position beginning on the left side
		float x = getPaddingLeft() + barSpacingPixels + sideAreaWidth;
		// y starts at the bottom of the content area and is moved up by the date row height
		// further down.
		float y = getPaddingTop() + height;
		float columnHeight = height - topSpacingPixels;

		// A first pass finds the tallest date text, so every label and bar shares one baseline
		// before anything is drawn.
		int maximumDateTextHeight = 0;
		String dateText;
		for (int i = 0; i < numBars; i++)
		{
			dateText = dataProvider.getDateTextAt(i);

			dateTextPaint.getTextBounds(dateText, 0, dateText.length(), dateTextRect);
			if (dateTextRect.height() > maximumDateTextHeight)
			{
				maximumDateTextHeight = dateTextRect.height();
			}
		}

		// The date row sits below y; its text baseline is half a row below y, and the bar baseline
		// is half a row above y.
		y -= maximumDateTextHeight;
		columnHeight -= maximumDateTextHeight;

		for (int i = 0; i < numBars; i++)
		{
			dateText = dataProvider.getDateTextAt(i);
			canvas.drawText(dateText, x + barWidth / 2, y + maximumDateTextHeight / 2f, dateTextPaint);

			// A bar without a value still gets its date label, and x still advances.
			if (dataProvider.hasValueAt(i))
			{
				String valueText;
				float value = dataProvider.getValueAt(i);
				// The top is preset to the baseline so the text placement below also works when no
				// rectangle is drawn.
				barRect.top = y - maximumDateTextHeight / 2f;
				// Only positive values get a rectangle; zero or negative values show just their
				// text.
				if (value > 0)
				{
					barRect.left = x;
					// Height scales from the baseline. With column space 190 (200 minus 10 for
					// half the date height), value 5 above the minimum and range 10, the top ends
					// up 95 above the baseline.
					barRect.top = y - maximumDateTextHeight / 2f
							- (columnHeight - maximumDateTextHeight / 2f) * (value - (float) dataProvider.getValueMin()) / valueRange; 
					barRect.right = x + barWidth;
					barRect.bottom = y - maximumDateTextHeight / 2f;
					canvas.drawRect(barRect, barFillPaint);
					// The stroke is drawn after the fill so the outline stays visible on top of
					// it.
					canvas.drawRect(barRect, barStrokePaint);

				}

				valueText = dataProvider.getValueTextAt(i);
				valueTextPaint.getTextBounds(valueText, 0, valueText.length(), valueTextRect);
				// Draw the value inside the bar if it fits, otherwise above it
				if (y - valueTextRect.height() > barRect.top)
				{
					// The colour is set each time because the other branch changes the shared
					// paint. Example: bar top 100, y 200, text height 12 gives 188 > 100, so the
					// text baseline is at 188, inside the bar.
					valueTextPaint.setColor(valueTextColor);
					canvas.drawText(valueText, (x + barWidth / 2), y - valueTextRect.height(), valueTextPaint);
				} 
				else
				{
					// Above the bar, the fill colour is used so the text stands out against the
					// view background.
					valueTextPaint.setColor(barFillColor);
					canvas.drawText(valueText, (x + barWidth / 2), barRect.top - valueTextRect.height() / 2f,
							valueTextPaint);
				}
			}

			x += barWidth + barSpacingPixels;
		}

		if (dataProvider.goalEnabled())
		{
			// The same mapping as the bar tops, so a goal equal to a bar's value lines up with
			// that bar's top edge.
			float yValue = y - (maximumDateTextHeight / 2f) - 
					((dataProvider.getGoalValue() - (float) dataProvider.getValueMin()) * (columnHeight - (maximumDateTextHeight / 2f))) / valueRange;
			
			goalLinePath.reset();
			// The line starts at the edge of the left side area and ends halfway into the right
			// side area.
			goalLinePath.moveTo(getPaddingLeft() + sideAreaWidth, yValue);
			goalLinePath.lineTo(getPaddingLeft() + width - (sideAreaWidth / 2f), yValue);
			canvas.drawPath(goalLinePath, dashPaint);
			// The circle is centred half a bar spacing left of the line's end.
			canvas.drawCircle(getPaddingLeft() + width - (sideAreaWidth / 2f)
					- barSpacingPixels / 2f, yValue, goalCircleRadius, goalCirclePaint);
			// The symbol box is sideAreaWidth + barSpacingPixels wide and its right edge meets the
			// content's right edge.
			goalImageRect.left = getPaddingLeft() + width - sideAreaWidth - barSpacingPixels;
			goalImageRect.right = goalImageRect.left + sideAreaWidth + barSpacingPixels;

			// Place the goal symbol below the line when there is no room above it
			if (yValue - 1.3f * (sideAreaWidth + barSpacingPixels) - goalCircleRadius < getPaddingTop())
			{
				// Example: side 28, spacing 12, radius 10 gives a symbol height of 1.3 * 40 = 52.
				// With yValue 50 and top padding 0, 50 - 52 - 10 < 0, so the box spans 60 to 122.
				// Below the line, the box is also taller by the radius.
				goalImageRect.top = yValue + goalCircleRadius;
				goalImageRect.bottom = goalImageRect.top + 1.3f * (sideAreaWidth + barSpacingPixels) + goalCircleRadius;	
			} 
			else
			{
				goalImageRect.top = yValue - 1.3f * (sideAreaWidth + barSpacingPixels) - goalCircleRadius;	
				goalImageRect.bottom = yValue - goalCircleRadius;			
			}
			// A null source rectangle scales the whole bitmap into the box, and a null paint draws
			// it with default settings.
			canvas.drawBitmap(goalBitmap, null, goalImageRect, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Padding is removed here and added back as offsets in onDraw.
		height = h - getPaddingBottom() - getPaddingTop();
		width = w - getPaddingLeft() - getPaddingRight();
	}
}
