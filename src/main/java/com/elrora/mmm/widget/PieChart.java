/*
 * Draws a square ring chart of carbohydrate, protein and fat shares, with text in its centre and
 * three arrow-shaped labelled bars to its right. An outer ring shows the desired shares and an
 * inner ring shows the actual shares. Setters store fractions and strings and mostly call
 * invalidate. onMeasure lays out every ring rectangle from the smaller padded side and then sizes
 * the centre text, so text sizing depends on a prior measure pass. onDraw rebuilds all paths on
 * each frame and paints the background, labels, arrows, border, rings and centre text in that
 * order, so later items cover earlier ones.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import org.slf4j.LoggerFactory;

public class PieChart extends View {

	/**
	 * Starting texts and fractions, shown until the setters replace them. The fractions are shares
	 * of a full circle and are meant to lie in 0..1.
	 */
	private String energyText = "1725";
	private String unitText = "(kcal)";
	private String energyBudgetText = "2000 kcal";
	private boolean showEnergyBudget = false;
	private float mCarb = 0.2f;
	private float mProt = 0.3f;
	private float mFat = 0.5f;
	/**
	 * Desired fractions drive the outer ring; the three fields above drive the inner ring.
	 */
	private float mCarbDesired = 0.25f;
	private float mProtDesired = 0.30f;
	private float mFatDesired = 0.45f;

	/**
	 * Rectangles in view pixels, all recomputed in onMeasure; onDraw only reads them.
	 */
	private final RectF mBackground = new RectF();
	private final RectF mOvalDOuter = new RectF();
	private final RectF mOvalDInner = new RectF();
	private final RectF mOvalOuter = new RectF();
	private final RectF mOvalInner = new RectF();
	private final RectF mOvalShadeOuter = new RectF();
	private final RectF mOvalBorder = new RectF();
	private final RectF innerBounds = new RectF();
	private final Rect energyTextBounds = new Rect();
	private final Rect energyUnitBounds = new Rect();

	/**
	 * Ring sizes as fractions of the ring diameter. For a 400 px diameter, gap 0.075 insets the
	 * actual ring by 30 px, thickness makes it 30 px thick (30..60 px in), and thicknessD makes
	 * the desired ring span 0..60 px, so only its outer 30 px stay visible once the actual ring is
	 * painted over it.
	 */
	private float offset = 0.025f;
	private float gap = 0.075f;
	private float thicknessD = 0.15f;
	private final static float thickness = 0.075f;
	private final static float shadeThickness = 0.07f;

	/**
	 * Reset and rebuilt on every onDraw, so arcs never pile up across frames.
	 */
	private final Path carbDesiredPath = new Path();
	private final Path protDesiredPath = new Path();
	private final Path fatDesiredPath = new Path();
	private final Path carbPath = new Path();
	private final Path protPath = new Path();
	private final Path fatPath = new Path();
	private final Path carbShadePath = new Path();
	private final Path protShadePath = new Path();
	private final Path fatShadePath = new Path();

	/**
	 * Configured once in initObjectsDrawing; the colour setters below change these shared objects
	 * in place.
	 */
	private final Paint backgroundFill = new Paint();
	private final Paint carbDFill = new Paint();
	private final Paint protDFill = new Paint();
	private final Paint fatDFill = new Paint();
	private final Paint carbDPen = new Paint();
	private final Paint protDPen = new Paint();
	private final Paint fatDPen = new Paint();
	private final Paint carbFill = new Paint();
	private final Paint protFill = new Paint();
	private final Paint fatFill = new Paint();
	private final Paint carbPen = new Paint();
	private final Paint protPen = new Paint();
	private final Paint fatPen = new Paint();
	private final Paint carbShadeFill = new Paint();
	private final Paint protShadeFill = new Paint();
	private final Paint fatShadeFill = new Paint();
	private final Paint energyTextPaint = new Paint();
	private final Paint energyUnitTextPaint = new Paint();
	private Paint paint = new Paint();

	/**
	 * Sizes are fractions of innerBounds, and baselines are fractions of its height measured from
	 * its top. The reference strings give a fixed width to fit, so a short value is sized like a
	 * value of the reference's length.
	 */
	private static final float ENERGY_TEXT_PADDING_PERCENT = 0.01f;
	private static final float ENERGY_UNIT_TEXT_PADDING_PERCENT = 0.06f;
	private static final float ENERGY_TEXT_HEIGHT_PERCENT = 0.29f;
	private static final float ENERGY_UNIT_TEXT_HEIGHT_PERCENT = 0.09f;
	private static final float ENERGY_TEXT_BASELINE_OFFSET_PERCENT = 0.6f;
	private static final float ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT = 0.75f;
	private static final float ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT_ENERGY_BUDGET = 0.75f;
	private static final String ENERGY_TEXT_SIZE_REFERENCE_TEXT = "77777";
	private static final String ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT = "777777777777777";
	private Typeface energyTextTypeFace;

	private boolean showOuterCircle = true;

	/**
	 * Labels come from resources in initObjectsDrawing; amounts stay empty until
	 * setMacronutrientAmountStrings runs.
	 */
	private String strCarb = "";
	private String strProt = "";
	private String strFat = "";
	private String strCarbAmount = "";
	private String strProtAmount = "";
	private String strFatAmount = "";

	private boolean showStaticText = false;

	/**
	 * Layout values written during onDraw for the label column.
	 */
	float textSize = -1;
	float macronutrientBarWidth = -1;
	float macronutrinetBarX = -1;
	float labelX = -1;

	//*****************************
	//Carbohydrate
	Rect rctCarbHeader = new Rect();
	float carbY = -1;
	float carbBarY = -1;
	float carbBarHeight = -1;
	float carbAmountY = -1;

	//*****************************
	//Fat
	float fatLabelX = -1;
	float fatLabelY = -1;
	float fatLabelAmountY = -1;
	float fatBarY = -1;
	float fatBarHeight = -1;
	Rect rctProtHeader = new Rect();
	float protLabelY = -1;
	float protLabelAmountY = -1;
	float protBarY = -1;
	float protBarHeight = -1;
	Rect rctFatHeader = new Rect();

	/**
	 * Only its height is used: adjustEnergyTextSize stores the height of the centre text block
	 * here, and onDraw centres static text with it.
	 */
	RectF bounds = new RectF();

	/**
	 * Arrow outlines behind each label, rebuilt on every frame.
	 */
	private final Path arrowCarbPath = new Path();
	private final Path arrowProtPath = new Path();
	private final Path arrowFatPath = new Path();

	Typeface tfRobotoThin;

	/**
	 * Used when the view is inflated from layout XML.
	 */
	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initObjectsDrawing(context);
	}

	/**
	 * Constructor used for programmatically creating the view in java code.
	 */
	public PieChart(Context context) {
		super(context);
		// Touch-mode focus is set only on this programmatic path.
		this.setFocusableInTouchMode(true);
		initObjectsDrawing(context);
	}

	/**
	 * Builds every paint and loads the label strings. In the layout editor preview (isInEditMode)
	 * each paint gets a fixed primary colour; otherwise its colour is read from resources.
	 */
	private void initObjectsDrawing(Context context) {

		// If loading fails, the error is logged and energyTextTypeFace stays null, so the next
		// line falls back to the default typeface.
		try {
			energyTextTypeFace = Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf");
		} catch (Exception e) {
			LoggerFactory.getLogger(EnergyPieChart.class).error("Unable to load type face for energy pie chart.");
		}

		energyTextPaint.setTypeface(energyTextTypeFace == null ? Typeface.DEFAULT : energyTextTypeFace);
		energyTextPaint.setColor(getResources().getColor(R.color.piechart_text_color));
		energyTextPaint.setAntiAlias(true);
		energyTextPaint.setTextAlign(Align.CENTER);

		energyUnitTextPaint.setColor(getResources().getColor(R.color.piechart_text_color));
		energyUnitTextPaint.setAntiAlias(true);
		energyUnitTextPaint.setTextAlign(Align.CENTER);
		energyUnitTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		tfRobotoThin = Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf");

		backgroundFill.setStyle(Style.FILL);
		backgroundFill.setColor(Color.WHITE);
		backgroundFill.setAntiAlias(true);

		carbDFill.setStyle(Style.FILL);
		if (isInEditMode()) carbDFill.setColor(Color.RED);
		else carbDFill.setColor(context.getResources().getColor(R.color.piechart_carb_desired_fill_color));
		carbDFill.setAntiAlias(true);

		protDFill.setStyle(Style.FILL);
		if (isInEditMode()) protDFill.setColor(Color.BLUE);
		else protDFill.setColor(context.getResources().getColor(R.color.piechart_prot_desired_fill_color));
		protDFill.setAntiAlias(true);

		fatDFill.setStyle(Style.FILL);
		if (isInEditMode()) fatDFill.setColor(Color.YELLOW);
		else fatDFill.setColor(context.getResources().getColor(R.color.piechart_fat_desired_fill_color));
		fatDFill.setAntiAlias(true);

		// Stroke paints draw 1 px outlines.
		carbDPen.setStyle(Style.STROKE);
		if (isInEditMode()) carbDPen.setColor(Color.RED);
		else carbDPen.setColor(context.getResources().getColor(R.color.piechart_carb_desired_pen_color));
		carbDPen.setAntiAlias(true);
		carbDPen.setStrokeWidth(1);

		protDPen.setStyle(Style.STROKE);
		if (isInEditMode()) protDPen.setColor(Color.BLUE);
		else protDPen.setColor(context.getResources().getColor(R.color.piechart_prot_desired_pen_color));
		protDPen.setAntiAlias(true);
		protDPen.setStrokeWidth(1);

		fatDPen.setStyle(Style.STROKE);
		if (isInEditMode()) fatDPen.setColor(Color.YELLOW);
		else fatDPen.setColor(context.getResources().getColor(R.color.piechart_fat_desired_pen_color));
		fatDPen.setAntiAlias(true);
		fatDPen.setStrokeWidth(1);

		carbFill.setStyle(Style.FILL);
		if (isInEditMode()) carbFill.setColor(Color.RED);
		else carbFill.setColor(context.getResources().getColor(R.color.piechart_carb_fill_color));
		carbFill.setAntiAlias(true);

		protFill.setStyle(Style.FILL);
		if (isInEditMode()) protFill.setColor(Color.BLUE);
		else protFill.setColor(context.getResources().getColor(R.color.piechart_prot_fill_color));
		protFill.setAntiAlias(true);

		fatFill.setStyle(Style.FILL);
		if (isInEditMode()) fatFill.setColor(Color.YELLOW);
		else fatFill.setColor(context.getResources().getColor(R.color.piechart_fat_fill_color));
		fatFill.setAntiAlias(true);

		carbPen.setStyle(Style.STROKE);
		if (isInEditMode()) carbPen.setColor(Color.RED);
		else carbPen.setColor(context.getResources().getColor(R.color.piechart_carb_pen_color));
		carbPen.setAntiAlias(true);
		carbPen.setStrokeWidth(1);

		protPen.setStyle(Style.STROKE);
		if (isInEditMode()) protPen.setColor(Color.BLUE);
		else protPen.setColor(context.getResources().getColor(R.color.piechart_prot_pen_color));
		protPen.setAntiAlias(true);
		protPen.setStrokeWidth(1);

		fatPen.setStyle(Style.STROKE);
		if (isInEditMode()) fatPen.setColor(Color.YELLOW);
		else fatPen.setColor(context.getResources().getColor(R.color.piechart_fat_pen_color));
		fatPen.setAntiAlias(true);
		fatPen.setStrokeWidth(1);

		carbShadeFill.setStyle(Style.FILL);
		if (isInEditMode()) carbShadeFill.setColor(Color.RED);
		else carbShadeFill.setColor(context.getResources().getColor(R.color.piechart_carb_shade_fill_color));
		carbShadeFill.setAntiAlias(true);

		protShadeFill.setStyle(Style.FILL);
		if (isInEditMode()) protShadeFill.setColor(Color.BLUE);
		else protShadeFill.setColor(context.getResources().getColor(R.color.piechart_prot_shade_fill_color));
		protShadeFill.setAntiAlias(true);

		fatShadeFill.setStyle(Style.FILL);
		if (isInEditMode()) fatShadeFill.setColor(Color.YELLOW);
		else fatShadeFill.setColor(context.getResources().getColor(R.color.piechart_fat_shade_fill_color));
		fatShadeFill.setAntiAlias(true);

		// Long macronutrient names drawn as labels next to the arrows.
		strCarb = getResources().getString(R.string.carb_long);
		strProt = getResources().getString(R.string.prot_long);
		strFat = getResources().getString(R.string.fat_long);
	}

	/**
	 * Uses the sizes from both specs regardless of mode and reports them unchanged. The chart is a
	 * square whose side is the smaller padded dimension, anchored at the top-left padding.
	 * Example: 600x400 with 20 px padding gives 560 and 360, so the square spans (20,20) to
	 * (380,380).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int tempH = heightSize - getPaddingTop() - getPaddingBottom();
		int tempW = widthSize - getPaddingLeft() - getPaddingRight();
		int minimum = Math.min(tempW, tempH);

		float mHeight = minimum;
		float mWidth = minimum;
		float mX = getPaddingLeft();
		float mY = getPaddingTop();



		// Background covers the whole view, padding included.
		mBackground.left = 0;
		mBackground.top = 0;
		mBackground.right = widthSize;
		mBackground.bottom = heightSize;

		mOvalDOuter.left = mX;
		mOvalDOuter.top = mY;
		mOvalDOuter.right = mX + mWidth;
		mOvalDOuter.bottom = mY + mHeight;

		// Extends offset times the side outward on each side (9 px for a 360 px side); onDraw
		// fills it white to mask the arrows under the ring.
		mOvalBorder.left = mX - offset * mWidth;
		mOvalBorder.top = mY - offset * mWidth;
		mOvalBorder.right = mX + offset * mWidth + mWidth;
		mOvalBorder.bottom = mY + offset * mWidth + mWidth;

		mOvalDInner.left = mOvalDOuter.left + (thicknessD * mWidth);
		mOvalDInner.top = mOvalDOuter.top + (thicknessD * mHeight);
		mOvalDInner.right = mOvalDOuter.right - (thicknessD * mWidth);
		mOvalDInner.bottom = mOvalDOuter.bottom - (thicknessD * mHeight);

		// Left and top use gap times mWidth while bottom uses mHeight; the two are equal because
		// the area is square.
		mOvalOuter.left = mOvalDOuter.left + (gap * mWidth);
		mOvalOuter.top = mOvalDOuter.top + (gap * mWidth);
		mOvalOuter.right = mOvalDOuter.right - (gap * mWidth);
		mOvalOuter.bottom = mOvalDOuter.bottom - (gap * mHeight);

		mOvalInner.left = mOvalOuter.left + (thickness * mWidth);
		mOvalInner.top = mOvalOuter.top + (thickness * mWidth);
		mOvalInner.right = mOvalOuter.right - (thickness * mWidth);
		mOvalInner.bottom = mOvalOuter.bottom - (thickness * mHeight);

		// innerBounds is the hole inside the actual ring, where the centre text is placed and
		// sized.
		innerBounds.left = mOvalInner.left;
		innerBounds.top = mOvalInner.top;
		innerBounds.right = mOvalInner.right;
		innerBounds.bottom = mOvalInner.bottom;

		// Shade ring runs from shadeThickness outside the inner oval back to the inner oval.
		mOvalShadeOuter.left = mOvalInner.left - (shadeThickness * mWidth);
		mOvalShadeOuter.top = mOvalInner.top - (shadeThickness * mWidth);
		mOvalShadeOuter.right = mOvalInner.right + (shadeThickness * mWidth);
		mOvalShadeOuter.bottom = mOvalInner.bottom + (shadeThickness * mHeight);

		// Must follow the innerBounds assignment because text sizes are derived from innerBounds.
		adjustEnergyTextSize();

		energyTextPaint.getTextBounds(energyText, 0, energyText.length(), energyTextBounds);
		energyUnitTextPaint.getTextBounds(unitText, 0, unitText.length(), energyUnitBounds);
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		carbDesiredPath.reset();
		protDesiredPath.reset();
		fatDesiredPath.reset();
		carbPath.reset();
		protPath.reset();
		fatPath.reset();
		carbShadePath.reset();
		protShadePath.reset();
		fatShadePath.reset();

		// Angles use Android's convention (0 at three o'clock, clockwise), so 270 starts at twelve
		// o'clock. Example with 0.25/0.30/0.45: carb spans 270..360, prot starts at 360 (wrapped
		// to 0) for 108, and fat starts at 468, wrapped to 108, for 162.
		float carbDSwipe = mCarbDesired * 360;
		float protDSwipe = mProtDesired * 360;
		float fatDSwipe = mFatDesired * 360;
		float carbDAngle = 270;
		float protDAngle = carbDAngle + carbDSwipe;
		float fatDAngle = carbDAngle + carbDSwipe + protDSwipe;

		// Path.arcTo treats sweeps modulo 360, so a full 360 sweep would collapse. Clamping keeps
		// a 100% share drawn as an almost complete ring.
		if (mCarb >= 1f) mCarb = 0.999999f;
		if (mProt >= 1f) mProt = 0.999999f;
		if (mFat >= 1f) mFat = 0.999999f;

		float carbSwipe = mCarb * 360;
		float protSwipe = mProt * 360;
		float fatSwipe = mFat * 360;
		float carbAngle = 270;
		float protAngle = carbAngle + carbSwipe;
		float fatAngle = carbAngle + carbSwipe + protSwipe;

		// When the shares sum to at most 1, a start angle is below 630, so one subtraction brings
		// it into 0..360.
		if (protDAngle >= 360) protDAngle -= 360;
		if (fatDAngle >= 360) fatDAngle -= 360;
		if (protAngle >= 360) protAngle -= 360;
		if (fatAngle >= 360) fatAngle -= 360;

		// Each segment goes forward along the outer oval and back along the inner oval, then
		// closes, which forms a ring wedge. Near-zero sweeps are skipped so empty shares add
		// nothing.
		if (carbDSwipe > 0.00000001f) {
			carbDesiredPath.arcTo(mOvalDOuter, carbDAngle, carbDSwipe);
			carbDesiredPath.arcTo(mOvalDInner, carbDAngle + carbDSwipe, -carbDSwipe);
			carbDesiredPath.close();
		}

		if (protDSwipe > 0.00000001f) {
			protDesiredPath.arcTo(mOvalDOuter, protDAngle, protDSwipe);
			protDesiredPath.arcTo(mOvalDInner, protDAngle + protDSwipe, -protDSwipe);
			protDesiredPath.close();
		}

		if (fatDSwipe > 0.00000001f) {
			fatDesiredPath.arcTo(mOvalDOuter, fatDAngle, fatDSwipe);
			fatDesiredPath.arcTo(mOvalDInner, fatDAngle + fatDSwipe, -fatDSwipe);
			fatDesiredPath.close();
		}

		if (carbSwipe > 0.00000001f) {
			carbPath.arcTo(mOvalOuter, carbAngle, carbSwipe);
			carbPath.arcTo(mOvalInner, carbAngle + carbSwipe, -carbSwipe);
			carbPath.close();
		}

		if (protSwipe > 0.00000001f) {
			protPath.arcTo(mOvalOuter, protAngle, protSwipe);
			protPath.arcTo(mOvalInner, protAngle + protSwipe, -protSwipe);
			protPath.close();
		}

		if (fatSwipe > 0.00000001f) {
			fatPath.arcTo(mOvalOuter, fatAngle, fatSwipe);
			fatPath.arcTo(mOvalInner, fatAngle + fatSwipe, -fatSwipe);
			fatPath.close();
		}

		// Shade wedges share the actual ring's angles but start from the wider shade oval.
		if (carbSwipe > 0.00000001f) {
			carbShadePath.arcTo(mOvalShadeOuter, carbAngle, carbSwipe);
			carbShadePath.arcTo(mOvalInner, carbAngle + carbSwipe, -carbSwipe);
			carbShadePath.close();
		}

		if (protSwipe > 0.00000001f) {
			protShadePath.arcTo(mOvalShadeOuter, protAngle, protSwipe);
			protShadePath.arcTo(mOvalInner, protAngle + protSwipe, -protSwipe);
			protShadePath.close();
		}

		if (fatSwipe > 0.00000001f) {
			fatShadePath.arcTo(mOvalShadeOuter, fatAngle, fatSwipe);
			fatShadePath.arcTo(mOvalInner, fatAngle + fatSwipe, -fatSwipe);
			fatShadePath.close();
		}

		canvas.drawRect(mBackground, backgroundFill);

		// Recomputes the square from the canvas size using the same rule as onMeasure, for the bar
		// layout below.
		int widthSize = canvas.getWidth();
		int heightSize = canvas.getHeight();

		int tempH = heightSize - getPaddingTop() - getPaddingBottom();
		int tempW = widthSize - getPaddingLeft() - getPaddingRight();
		int minimum = Math.min(tempW, tempH);

		float mHeight = minimum;
		float mWidth = minimum;
		float mX = getPaddingLeft();
		float mY = getPaddingTop();

		// Each bar is 0.8 of 3/13 of the square height, with the protein bar centred vertically.
		// Example: side 360 and top padding 20 give barHeight ≈ 66.5 and a protein top ≈ 166.8.
		// Spacing of 5/3 barHeight (≈110.8) then puts carb at ≈ 56.0 and fat at ≈ 277.5.
		float y5th_num = 3;
		float y5th_denom = 13;

		float barSpaceHeight = mHeight;
		float barHeightRatio = 0.8f;
		float barHeight = barHeightRatio * (barSpaceHeight * y5th_num / y5th_denom);
		// Bars start at the horizontal centre of the square, under the ring, and are hidden there
		// by the white border oval drawn later.
		float barX = (mWidth / 2) + mX;
		float barProtY = barSpaceHeight / 2 - barHeight / 2 + mY;
		float barFatY = barProtY + (barHeight) + ((barHeight * 2) / 3);
		float barCarbY = barProtY - (barHeight) - ((barHeight * 2) / 3);

		paint.setTypeface(Typeface.DEFAULT);

		float Ydata = -1;
		float refFontHeight = -1;

		// Label text is 0.45 of barHeight (≈ 29.9 in the example above).
		textSize = 0.9f * (barHeight / 2);
		paint.setTextSize(textSize);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		// The height of "O" serves as a cap-height reference for placing label baselines.
		paint.getTextBounds("O", 0, 1, rctCarbHeader);
		refFontHeight = rctCarbHeader.height();

		paint.getTextBounds(strCarb, 0, strCarb.length(), rctCarbHeader);
		paint.getTextBounds(strProt, 0, strProt.length(), rctProtHeader);
		paint.getTextBounds(strFat, 0, strFat.length(), rctFatHeader);

		// Picks the widest of the three labels; on a tie the later comparison wins, which gives
		// the same width.
		if (rctCarbHeader.width() > rctProtHeader.width()) {
			if (rctCarbHeader.width() > rctFatHeader.width()) {
				labelX = rctCarbHeader.width();
			}
			else {
				labelX = rctFatHeader.width();
			}
		}
		else {
			if (rctProtHeader.width() > rctFatHeader.width()) {
				labelX = rctProtHeader.width();
			}
			else {
				labelX = rctFatHeader.width();
			}
		}

		// The label column is right-aligned to the right padding; labels are drawn left-aligned
		// from this x.
		labelX = widthSize - labelX - getPaddingRight();
		Ydata = barCarbY;
		// The baseline sits one reference height plus 5% of barHeight below the bar top, so the
		// label's top lines up near the top of the bar.
		carbY = Ydata + refFontHeight + (0.05f * barHeight);
		canvas.drawText(strCarb, labelX, carbY, paint);
		Ydata = barProtY;
		carbY = Ydata + refFontHeight + (0.05f * barHeight);
		canvas.drawText(strProt, labelX, carbY, paint);
		Ydata = barFatY;
		carbY = Ydata + refFontHeight + (0.05f * barHeight);
		canvas.drawText(strFat, labelX, carbY, paint);

		arrowCarbPath.reset();
		arrowProtPath.reset();
		arrowFatPath.reset();
		arrowCarbPath.moveTo(barX, barCarbY);
		// The arrow is a bar from barX to a point 0.3 barHeight before its tip, which ends
		// 2·offset·side (18 px for a 360 px side) left of the label column and points at its
		// label.
		arrowCarbPath.lineTo(labelX - (2 * mWidth * offset) - 0.3f * barHeight, barCarbY);
		arrowCarbPath.lineTo(labelX - (2 * mWidth * offset), barHeight / 2 + barCarbY);
		arrowCarbPath.lineTo(labelX - (2 * mWidth * offset) - 0.3f * barHeight, barCarbY + barHeight);
		arrowCarbPath.lineTo(barX, barCarbY + barHeight);
		arrowCarbPath.close();
		arrowProtPath.moveTo(barX, barProtY);
		arrowProtPath.lineTo(labelX - (2 * mWidth * offset) - 0.3f * barHeight, barProtY);
		arrowProtPath.lineTo(labelX - (2 * mWidth * offset), barHeight / 2 + barProtY);
		arrowProtPath.lineTo(labelX - (2 * mWidth * offset) - 0.3f * barHeight, barProtY + barHeight);
		arrowProtPath.lineTo(barX, barProtY + barHeight);
		arrowProtPath.close();
		arrowFatPath.moveTo(barX, barFatY);
		arrowFatPath.lineTo(labelX - (2 * mWidth * offset) - 0.3f * barHeight, barFatY);
		arrowFatPath.lineTo(labelX - (2 * mWidth * offset), barHeight / 2 + barFatY);
		arrowFatPath.lineTo(labelX - (2 * mWidth * offset) - 0.3f * barHeight, barFatY + barHeight);
		arrowFatPath.lineTo(barX, barFatY + barHeight);
		arrowFatPath.close();
		canvas.drawPath(arrowCarbPath, carbFill);
		canvas.drawPath(arrowProtPath, protFill);
		canvas.drawPath(arrowFatPath, fatFill);

		// Amounts use bold text with the baseline at 95% of the bar height, below each label.
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		Ydata = barCarbY;
		carbY = Ydata + (0.95f * barHeight);
		canvas.drawText(strCarbAmount, labelX, carbY, paint);
		Ydata = barProtY;
		carbY = Ydata + (0.95f * barHeight);
		canvas.drawText(strProtAmount, labelX, carbY, paint);
		Ydata = barFatY;
		carbY = Ydata + (0.95f * barHeight);
		canvas.drawText(strFatAmount, labelX, carbY, paint);

		// Fills the border oval white over the arrows' left ends before the rings are drawn.
		canvas.drawOval(mOvalBorder, backgroundFill);

		// The desired ring is painted first so the actual ring, drawn next on the inner band,
		// covers its inner part.
		if (showOuterCircle) {

			if (carbDSwipe > 0.00000001f) {
				canvas.drawPath(carbDesiredPath, carbDFill);
			}

			if (protDSwipe > 0.00000001f) {
				canvas.drawPath(protDesiredPath, protDFill);
			}

			if (fatDSwipe > 0.00000001f) {
				canvas.drawPath(fatDesiredPath, fatDFill);
			}
		}

		if (carbSwipe > 0.00000001f) {
			canvas.drawPath(carbPath, carbFill);

		}

		if (protSwipe > 0.00000001f) {
			canvas.drawPath(protPath, protFill);

		}

		if (fatSwipe > 0.00000001f) {
			canvas.drawPath(fatPath, fatFill);

		}

		// Static text takes precedence over the energy budget, which takes precedence over the
		// default energy plus unit.
		if (showStaticText) {
			String[] strings = unitText.split("\n");
			float x, y;

			// Text is centered on x
			x = innerBounds.left + innerBounds.width() / 2;

			// Text is vertically centered inside inner bounds
			y = innerBounds.top + (innerBounds.height() / 2) - (bounds.height() / 2) - energyUnitTextPaint.ascent();

			for (String string : strings) {
				canvas.drawText(string, x, y, energyUnitTextPaint);
				// Advances one line height (descent minus ascent) per line.
				y += energyUnitTextPaint.descent() - energyUnitTextPaint.ascent();
			}
		}
		else if (showEnergyBudget) {
			// Energy value over the budget text; both are centred horizontally at fixed fractions
			// of the inner height.
			canvas.drawText(energyText, innerBounds.left + (innerBounds.width() / 2), innerBounds.top
				+ (ENERGY_TEXT_BASELINE_OFFSET_PERCENT * innerBounds.height()), energyTextPaint);

			canvas.drawText(energyBudgetText, innerBounds.left + (innerBounds.width() / 2), innerBounds.top
				+ (ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT_ENERGY_BUDGET * innerBounds.height()), energyUnitTextPaint);
		}
		else {
			canvas.drawText(energyText, innerBounds.left + (innerBounds.width() / 2), innerBounds.top
				+ (ENERGY_TEXT_BASELINE_OFFSET_PERCENT * innerBounds.height()), energyTextPaint);

			canvas.drawText(unitText, innerBounds.left + (innerBounds.width() / 2), innerBounds.top
				+ (ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT * innerBounds.height()), energyUnitTextPaint);

		}

	}

	/**
	 * Sets multi-line centre text. Neither setter clears showStaticText, so static text stays in
	 * effect after later setEnergy calls.
	 */
	public void setStaticText(String text) {
		showStaticText = true;
		showEnergyBudget = false;
		unitText = text;

		adjustEnergyTextSize();
		invalidate();
	}

	/**
	 * Formats the energy with the unit's decimal count and wraps the unit name in brackets; unit
	 * must be non-null. Text is resized before invalidating.
	 */
	public void setEnergy(double energy, double energyBudget, UnitDataHolder unit, boolean showEnergyBudget, String energyBudgetText) {
		energyText = Utils.formatValue(energy, unit.getDecimals());
		unitText = "(" + unit.getName() + ")";
		this.energyBudgetText = energyBudgetText;
		this.showEnergyBudget = showEnergyBudget;
		adjustEnergyTextSize();
		invalidate();
	}

	/**
	 * Normalises the three values to shares. Example: fat 30, prot 20, carb 50 give 0.3, 0.2 and
	 * 0.5. A total below 1e-8 zeroes all shares, so no actual wedge is drawn.
	 */
	public void setDistributionByEnergy(float fat, float prot, float carb) {
		float total = fat + prot + carb;
		if (total < 0.00000001f) {
			mFat = 0.0f;
			mCarb = 0.0f;
			mProt = 0.0f;
		}
		else {
			mFat = fat / total;
			mCarb = carb / total;
			mProt = prot / total;
		}
		invalidate();
	}

	/**
	 * Same normalisation as above, applied to the desired ring.
	 */
	public void setDesiredDistributionByEnergy(float fat, float prot, float carb) {
		float total = fat + prot + carb;

		if (total < 0.00000001f) {
			mFatDesired = 0.0f;
			mCarbDesired = 0.0f;
			mProtDesired = 0.0f;
		}
		else {
			mFatDesired = fat / total;
			mCarbDesired = carb / total;
			mProtDesired = prot / total;
		}
		invalidate();
	}

	/**
	 * Sets the carbohydrate fraction of the chart
	 */
	public void setCarb(float mCarb) {
		this.mCarb = mCarb;
	}

	public void setProt(float mProt) {
		this.mProt = mProt;
	}

	public void setFat(float mFat) {
		this.mFat = mFat;
	}

	/**
	 * Changes the shared paint; the new colour appears on the next draw.
	 */
	public void setCarbFillColor(int carbFillColor) {
		carbFill.setColor(carbFillColor);
	}

	public void setProtFillColor(int protFillColor) {
		protFill.setColor(protFillColor);
	}

	public void setCarbPenColor(int carbPenColor) {
		carbPen.setColor(carbPenColor);
	}

	public void setProtPenColor(int protPenColor) {
		protPen.setColor(protPenColor);
	}

	public void setFatPenColor(int fatPenColor) {
		fatPen.setColor(fatPenColor);
	}

	public void setCarbShadeFillColor(int carbShadeFillColor) {
		carbShadeFill.setColor(carbShadeFillColor);
	}

	public void setProtShadeFillColor(int protShadeFillColor) {
		protShadeFill.setColor(protShadeFillColor);
	}

	/**
	 * Switching on gives an 8% gap and a 10% desired band; switching off puts the actual ring at
	 * the outer edge. Because only onMeasure reads gap and thicknessD, the change needs a new
	 * measure pass.
	 */
	public void setShowOuterCircle(boolean showOuterCircle) {
		if (showOuterCircle) {
			gap = 0.08f;
			thicknessD = 0.1f;
		}
		else {
			gap = 0.0f;
			thicknessD = 0.0f;
		}
		this.showOuterCircle = showOuterCircle;
	}

	/**
	 * Stores the strings without invalidating.
	 */
	public void setMacronutrientAmountStrings(String carb, String prot, String fat) {
		strCarbAmount = carb;
		strProtAmount = prot;
		strFatAmount = fat;
	}

	/**
	 * Measures at size 100 and scales linearly to a target. Example: with an inner height of 240
	 * and a reference height of 70 at size 100, size = 100·240·0.29/70 ≈ 99.4. Text longer than
	 * the reference is also capped by the padded width, 98% of the inner width for the value and
	 * 88% for the unit.
	 */
	private void adjustEnergyTextSize() {
		float currentSize;
		int i, N;
		float availableTextRoom;
		Rect bounds = new Rect();
		Rect bounds2 = new Rect();

		String referenceText = ENERGY_TEXT_SIZE_REFERENCE_TEXT;
		String referenceSubText = ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT;
		String subText;

		// In budget mode the budget text, not the unit, is the second line to fit.
		if (showEnergyBudget) {
			subText = energyBudgetText;
		}
		else {
			subText = unitText;
		}

		// Measure energy text as a basis for text labels
		energyTextPaint.setTextSize(100);
		energyTextPaint.setTextScaleX(1.0f);
		// N is negative for text shorter than the reference, so the loop is skipped and the
		// five-character reference is kept.
		N = energyText.length() - ENERGY_TEXT_SIZE_REFERENCE_TEXT.length();

		for (i = 0; i < N; i++) {
			// Pads the reference with its last character until it matches the energy text's
			// length.
			referenceText += ENERGY_TEXT_SIZE_REFERENCE_TEXT.substring(ENERGY_TEXT_SIZE_REFERENCE_TEXT.length() - 1);
		}

		energyTextPaint.getTextBounds(referenceText, 0, referenceText.length(), bounds);

		if (referenceText.length() > ENERGY_TEXT_SIZE_REFERENCE_TEXT.length()) {
			currentSize = 100 * ((innerBounds.height() * ENERGY_TEXT_HEIGHT_PERCENT) / bounds.height());

			availableTextRoom = innerBounds.width() - (2 * innerBounds.width() * ENERGY_TEXT_PADDING_PERCENT);

			energyTextPaint.setTextSize(Math.min(currentSize, 100 * (availableTextRoom / bounds.width())));
		}
		else {
			energyTextPaint.setTextSize(100 * ((innerBounds.height() * ENERGY_TEXT_HEIGHT_PERCENT) / bounds.height()));
		}

		// Measure energy units text, use full unit text width if no line breaks occur in unit text (\n)
		energyUnitTextPaint.setTextSize(100);
		energyUnitTextPaint.setTextScaleX(1.0f);

		// Multi-line text is fitted by its longest line in characters, limited by both the height
		// fraction and the padded width.
		String[] subTexts = subText.split("\n");

		if (subTexts.length > 1) {
			int maxLength = 0;
			int maxLengthIndex = 0;
			for (i = 0; i < subTexts.length; i++) {
				if (subTexts[i].length() > maxLength) {
					maxLength = subTexts[i].length();
					maxLengthIndex = i;
				}
			}

			energyUnitTextPaint.getTextBounds(subTexts[maxLengthIndex], 0, subTexts[maxLengthIndex].length(), bounds2);
			energyUnitTextPaint.setTextSize(Math.min(100 * ((innerBounds.height() * ENERGY_UNIT_TEXT_HEIGHT_PERCENT) / bounds2.height()), 100 * ((innerBounds.width() - (2 * innerBounds.width() * ENERGY_UNIT_TEXT_PADDING_PERCENT)) / bounds2.width())));

			energyUnitTextPaint.getTextBounds(ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT, 0, ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT.length(), bounds2);
			// Total height of the multi-line static text, used to center it vertically
			this.bounds.set(0, 0, 1, subTexts.length * (energyUnitTextPaint.descent() - energyUnitTextPaint.ascent()));
		}
		else {
			i = 0;
			// A single line uses the same reference-padding scheme as the energy text.
			N = subText.length() - ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT.length();
			for (i = 0; i < N; i++) {
				referenceSubText += ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT.substring(ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT.length() - 1);
			}

			energyUnitTextPaint.getTextBounds(referenceSubText, 0, referenceSubText.length(), bounds2);

			if (referenceSubText.length() > ENERGY_UNIT_TEXT_SIZE_REFERENCE_TEXT.length()) {
				currentSize = 100 * ((innerBounds.height() * ENERGY_UNIT_TEXT_HEIGHT_PERCENT) / bounds2.height());

				availableTextRoom = innerBounds.width() - (2 * innerBounds.width() * ENERGY_UNIT_TEXT_PADDING_PERCENT);

				energyUnitTextPaint.setTextSize((Math.min(currentSize, 100 * (availableTextRoom / bounds2.width()))));
			}
			else {
				energyUnitTextPaint.setTextSize(100 * ((innerBounds.height() * ENERGY_UNIT_TEXT_HEIGHT_PERCENT) / bounds2.height()));
			}
			// A single line's block height is one line height.
			this.bounds.set(0, 0, 1, energyUnitTextPaint.descent() - energyUnitTextPaint.ascent());
		}
	}
}
