/*
 * Draws a stacked bar chart with a rounded label in the bottom-right corner. setDiagramObject
 * stores a BarDiagramObject, then calls getMaxMin, which finds the largest stacked total and sizes
 * the per-bar array currentYPixels. It then measures the label and requests a redraw.
 * onSizeChanged measures again because the label position depends on the view size. onDraw places
 * bars in alternate column slots, draws the first series up from a baseline above the label and
 * stacks each later series on the previous tops, then draws the label background with a pointer
 * under the last bar and the label text in two fonts.
 */
package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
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

import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public class BarDiagram extends View {

	/**
	 * Top edge, in view pixels, of each bar's stack so far; getMaxMin sizes it to the first series
	 * and onDraw moves it up while stacking.
	 */
	private int[] currentYPixels;
	/**
	 * Holds the maximum stacked total, then the minimum; the minimum is always 0.
	 */
	private float[] maxmin;
	
	private Paint paint;
	private Paint textPaint;
	private Paint textBackgroundPaint;
	private Paint dashPaint;

	private float textBackgroundRectRadius;
	private float textMargin;
	private float textPadding;

	private BarDiagramObject graph = null;
	private Typeface thinTypeFace = null;
	private Typeface boldTypeFace = null;
	private final static float TOP_BOTTOM_SPACING_PERCENTAGE = 0.1f;
	/**
	 * Share of the free plot height that the largest stacked total reaches, leaving room above the
	 * tallest bar.
	 */
	private final static float MAXIMUM_AVERAGE_PERCENTAGE = 0.8f;
	
	/**
	 * Label rectangles set by measureText: textBounds is the rounded background, and the prefix
	 * and suffix rectangles give the right edges where the two text parts end.
	 */
	private final RectF suffixTextBounds = new RectF();
	private final RectF prefixTextBounds = new RectF();
	private final RectF textBounds = new RectF();
	private final RectF averageTextBounds = new RectF();
	private final Path textPath = new Path();
	private final Path averageLinePath = new Path();

	public BarDiagram(Context context) {
		super(context);
		init(context);
	}

	public BarDiagram(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BarDiagram(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The scale is computed here only; onDraw reads the value lists again on each draw but does
	 * not recompute maxmin.
	 */
	public void setDiagramObject(BarDiagramObject graph) {
		this.graph = graph;
		maxmin = getMaxMin(this.graph.getValues());
		measureText();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Dimensions are read again and the label measured again because measureText places it
		// from getWidth and getHeight, which are zero before the first layout.
		textPaint.setTextSize(getResources().getDimension(
				R.dimen.diagram_page_today_text_size));
		textBackgroundRectRadius = getResources().getDimension(
				R.dimen.diagram_page_today_text_corner_radius);
		textMargin = getResources().getDimension(
				R.dimen.diagram_page_today_text_margin);
		textPadding = getResources().getDimension(
				R.dimen.diagram_page_today_text_padding);

		measureText();
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);

		if (graph != null) {
			// Compute the height required to render the view
			// - subtract the padding.
			int canvasHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			int canvasWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int N;

			if(graph.getValues().size() > 0) {
				// N is the bar count, taken from the first series.
				N = graph.getValues().get(0).size();
			}
			else {
				N = 0;
			}
			
			// The width is split into 2 + 2N equal columns, with bars in the odd slots. Example:
			// 300 px and N = 4 give 30 px columns and bars at 30-60, 90-120, 150-180 and 210-240,
			// leaving 240-300 empty.
			float colWidth = canvasWidth / (2f + 2f*N);
			
			
			if(graph.getValues().size() > 0) {
				
				ArrayList<Float> theseValues = graph.getValues().get(0);
				paint.setColor(graph.getColors().get(0));

				if (theseValues != null && theseValues.size() > 0) {
					// Bars scale from 0 to the largest stacked total over 80% of the height left
					// above the label. Example: 250 px free and a maximum of 50 give a 200 px
					// range, so a value of 25 becomes round(25 / 50 * 200) = 100 px.
					int[] yvaluesInPixels = toPixel(
							MAXIMUM_AVERAGE_PERCENTAGE
							* (canvasHeight - textBounds.height() - textMargin), maxmin[1], maxmin[0], theseValues);

					for(int j = 0; j < theseValues.size(); j++) {
						// The baseline is textMargin above the top of the label background; each
						// first-series bar grows up from it, and its top is kept for stacking.
						currentYPixels[j] = (int) (getHeight() - getPaddingBottom() - textBounds.height() - textMargin - yvaluesInPixels[j]);
						
						canvas.drawRect(getPaddingLeft() + (1 + 2*j)*colWidth, currentYPixels[j],
								getPaddingLeft() + 2*colWidth*(1 + j), getHeight() - getPaddingBottom() - textBounds.height() - textMargin, paint);
					}
				}

				// Stack the remaining series on top of the previous ones.
				for(int i = 1; i < graph.getValues().size(); i++) {
					ArrayList<Float> nextValues = graph.getValues().get(i);
					paint.setColor(graph.getColors().get(i));
				
					if (nextValues != null && nextValues.size() > 0) {
						// Later series use the same scale; each segment starts at the current top
						// and moves it up, so series i sits above series i - 1 in colors.get(i). A
						// later series may not have more entries than the first, since
						// currentYPixels has the first series' length.
						int[] yvaluesInPixels = toPixel(
								MAXIMUM_AVERAGE_PERCENTAGE
								* (canvasHeight - textBounds.height() - textMargin), maxmin[1], maxmin[0], nextValues);
	
						for(int j = 0; j < nextValues.size(); j++) {
							canvas.drawRect(getPaddingLeft() + (1 + 2*j)*colWidth, 
										currentYPixels[j] - yvaluesInPixels[j],
									    getPaddingLeft() + 2*colWidth*(1 + j), 
									    currentYPixels[j], paint);
							currentYPixels[j] -= yvaluesInPixels[j];
						}
	
					}
				}
						
			}

			// Draw the text background.
			textPath.reset();
			// A small triangle pointer rises from the top of the label background toward the
			// centre of the last bar, with half-width and height of 3/4 textMargin.
			textPath.moveTo(
					getPaddingLeft() + (1 + 2*(N - 1))*colWidth + colWidth/2 
							- 3f * textMargin / 4f,
					getHeight() - getPaddingBottom() - textBounds.height());
			textPath.lineTo(
					getPaddingLeft() + (1 + 2*(N - 1))*colWidth + colWidth/2,
					getHeight() - getPaddingBottom() - textBounds.height()
							- 3f * textMargin / 4f);
			textPath.lineTo(
					getPaddingLeft() + (1 + 2*(N - 1))*colWidth + colWidth/2 
							+ 3f * textMargin / 4f,
					getHeight() - getPaddingBottom() - textBounds.height());
			// The rounded rectangle joins the same path, so the pointer and the background fill as
			// one shape.
			textPath.addRoundRect(textBounds, textBackgroundRectRadius,
					textBackgroundRectRadius, Path.Direction.CW);
			canvas.drawPath(textPath, textBackgroundPaint);

			// Set the thin font and render the first part of the text.
			textPaint.setTypeface(thinTypeFace == null ? Typeface.DEFAULT
					: thinTypeFace);
			// textPaint is right-aligned, so each part ends at its rectangle's right edge; both
			// parts share a baseline raised by the font descent plus textPadding above the bottom.
			canvas.drawText(graph.getLastValueStringPrefix(),
					prefixTextBounds.right,
					getHeight() - getPaddingBottom() - textPaint.descent()
							- textPadding, textPaint);

			// Set the bold font and render the remaining part of the text.
			textPaint.setTypeface(boldTypeFace == null ? Typeface.DEFAULT
					: boldTypeFace);
			canvas.drawText(graph.getLastValueStringSuffix(),
					suffixTextBounds.right,
					getHeight() - getPaddingBottom() - textPaint.descent()
							- textPadding, textPaint);
		}
	}
	
	/**
	 * Converts every value of one series with the same scale.
	 */
	private int[] toPixel(float pixels, float min, float max, ArrayList<Float> value) {
		int[] pint = new int[value.size()];
		
		for(int i = 0; i < value.size(); i++) {
			pint[i] = toPixel(pixels, min, max, (float)value.get(i));
		}
		
		return pint;
	}

	/**
	 * Linear map from the range min..max onto 0..pixels, rounded to the nearest pixel.
	 */
	private int toPixel(float pixels, float min, float max, float value) {
		// Scale the value linearly into the pixel range.
		return Math.round(((value - min) / (max - min)) * (pixels));
	}

	/**
	 * Adds each bar's values across all series and keeps the largest first-series value or running
	 * sum. Example: series [3, 5] and [2, 1] give sums [5, 6], so the maximum is 6. Each later
	 * series must have no more entries than the first, since sum.set beyond its size throws.
	 * currentYPixels is also allocated here.
	 */
	private float[] getMaxMin(ArrayList<ArrayList<Float>> values) {
		
		// Starts far below ordinary values so the first value replaces it; with no series it is
		// returned as is.
		float maxValue = -Integer.MAX_VALUE;
		float minValue = 0;
		
		ArrayList<Float> sum = new ArrayList<Float>();
		
		if(values.size() > 0) {
			ArrayList<Float> theseValues = values.get(0);
			
			currentYPixels = new int[theseValues.size()];
			
			for(int j = 0; j < theseValues.size(); j++) {
				sum.add(theseValues.get(j));

				if (theseValues.get(j) > maxValue) {
					maxValue = theseValues.get(j);
				}
			}
			
			// The maximum is taken over the stacked sums.
			for(int i = 1; i < values.size(); i++) {
				ArrayList<Float> nextValues = values.get(i);
				
				for(int j = 0; j < nextValues.size(); j++) {
					sum.set(j, sum.get(j) + nextValues.get(j));

					if (sum.get(j) > maxValue) {
						maxValue = sum.get(j);
					}
				}
			}
		}
		
		return new float[]{maxValue, minValue};
	}

	private void init(Context context) {
		paint = new Paint();
		textPaint = new Paint();
		textBackgroundPaint = new Paint();
		dashPaint = new Paint();
		thinTypeFace = null;
		boldTypeFace = null;
		// If either font asset fails to load, the error is logged, and Typeface.DEFAULT is used
		// wherever that font is null.
		try {
			thinTypeFace = Typeface.createFromAsset(context.getAssets(),
					"Roboto-Thin.ttf");
			boldTypeFace = Typeface.createFromAsset(context.getAssets(),
					"Roboto-Bold.ttf");
		} catch (Exception e) {
			LoggerFactory
			.getLogger(BarDiagram.class)
			.error("Unable to load type face for chart.");
		}

		textPaint.setTypeface(thinTypeFace == null ? Typeface.DEFAULT
				: thinTypeFace);
		textPaint.setColor(context.getResources().getColor(
				R.color.diagram_page_today_text_color));
		textPaint.setAntiAlias(true);
		// Right alignment lets onDraw place each text part by its right edge.
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setTextSize(context.getResources().getDimension(
				R.dimen.diagram_page_today_text_size));

		textBackgroundRectRadius = context.getResources().getDimension(
				R.dimen.diagram_page_today_text_corner_radius);
		textBackgroundPaint.setAntiAlias(true);
		textBackgroundPaint.setColor(context.getResources().getColor(
				R.color.diagram_page_today_text_background_color));
		textBackgroundPaint.setStyle(Paint.Style.FILL);

		textMargin = context.getResources().getDimension(
				R.dimen.diagram_page_today_text_margin);
		textPadding = context.getResources().getDimension(
				R.dimen.diagram_page_today_text_padding);

		// Set up the dashed line paint.
		final int lineLength = Utils.toPixels(4f, getResources());
		dashPaint.setPathEffect(new DashPathEffect(new float[] { lineLength,
				lineLength }, 0));
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(Utils.toPixels(1f, getResources()));
		dashPaint.setAntiAlias(true);
	}
	
	/**
	 * Places the label at the bottom-right corner from the measured prefix (thin font) and suffix
	 * (bold font); does nothing until an object is set. Example with no view padding, width 400,
	 * textPadding 4, prefix 30 px and suffix 20 px wide: the suffix ends at 392, the prefix ends
	 * at 364, and the background spans 326 to 400 and is 3 * textPadding taller than the taller
	 * text part.
	 */
	private void measureText() {
		if (graph != null) {
			final Rect prefix = new Rect();
			final Rect text = new Rect();

			textPaint.setTypeface(thinTypeFace == null ? Typeface.DEFAULT
					: thinTypeFace);
			textPaint.getTextBounds(graph.getLastValueStringPrefix(), 0, graph
					.getLastValueStringPrefix().length(), prefix);
			textPaint.setTypeface(boldTypeFace == null ? Typeface.DEFAULT
					: boldTypeFace);
			textPaint.getTextBounds(graph.getLastValueStringSuffix(), 0, graph
					.getLastValueStringSuffix().length(), text);

			suffixTextBounds.set(getWidth() - getPaddingRight() - text.width()
					- textPadding * 2.0f, getHeight() - getPaddingBottom()
					- Math.max(prefix.height(), text.height()) - textPadding
					* 2.0f, getWidth() - getPaddingRight() - textPadding
					* 2.0f, getHeight() - getPaddingBottom());

			prefixTextBounds.set(getWidth() - getPaddingRight()
					- prefix.width() - text.width() - textPadding * 4.0f,
					getHeight() - getPaddingBottom()
							- Math.max(prefix.height(), text.height())
							- textPadding * 2.0f, getWidth()
							- getPaddingRight() - text.width()
							- textPadding * 4.0f, getHeight()
							- getPaddingBottom());

			textBounds.set(getWidth() - getPaddingRight() - prefix.width()
					- text.width() - 6 * textPadding, getHeight()
					- getPaddingBottom()
					- Math.max(prefix.height(), text.height()) - 3
					* textPadding, getWidth() - getPaddingRight(), getHeight()
					- getPaddingBottom());

		}
	}

}
