/*
 * Draws a ring chart of energy against a budget: the consumed share fills the ring clockwise from
 * the top in one colour and the rest in another, with value text, unit text and a goal image
 * inside. Each setEnergy overload stores texts and numbers, resizes the text paints through
 * adjustEnergyTextSize and invalidates. onSizeChanged lays out the square ring and inner disc and
 * resizes the text again, and onDraw places everything from those bounds.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import org.slf4j.LoggerFactory;

public class EnergyPieChart extends View {

	// Constants
	// ---------------------------------------------------------------------------------------------
	private static final float RING_THICKNESS_PERCENT = 0.1475f;
	/**
	 * These fractions are of the inner disc's height. Without a budget the image spans the top
	 * 35%, the energy text is centred at 52% and the unit baseline sits at 76%; with a budget that
	 * baseline moves to 78%.
	 */
	private static final float GOAL_IMAGE_TOP_OFFSET_PERCENT = 0;
	private static final float GOAL_IMAGE_BOTTOM_OFFSET_PERCENT = 0.35f;
	private static final float ENERGY_TEXT_CENTER_OFFSET_PERCENT = 0.52f;
	private static final float ENERGY_TEXT_CENTER_OFFSET_PERCENT_ENERGY_BUDGET = 0.52f;
	private static final float ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT = 0.76f;
	private static final float ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT_ENERGY_BUDGET = 0.78f;
	/**
	 * Target heights for the unit text (9%) and the energy text (29%), which adjustEnergyTextSize
	 * scales each paint to reach.
	 */
	private static final float ENERGY_UNIT_TEXT_HEIGHT_PERCENT = 0.09f;
	private static final float ENERGY_TEXT_HEIGHT_PERCENT = 0.29f;
	private static final float ENERGY_TEXT_PADDING_PIXELS = 12f;
	/**
	 * Reference string for energy text sizing; longer energy texts make adjustEnergyTextSize pad
	 * it with its last character and also fit by width.
	 */
	private static final String ENERGY_TEXT_SIZE_REFERENCE_TEXT = "77777";
	
	// Private Properties
	// ---------------------------------------------------------------------------------------------
	private double energyBudget = 2000f;
	private double energy = 1725f;
	private UnitDataHolder energyUnit = null;
	private String energyText = "1725";
	private String unitText = "(kcal)";
	private String energyBudgetText = "2000 kcal";
	
	private boolean showEnergyBudget = false;

	/**
	 * Set in onSizeChanged: the square around the ring, the disc inside it, and a one-pixel-wide
	 * strip across the ring at the top centre.
	 */
	private final RectF outerBounds = new RectF();
	private final RectF innerBounds = new RectF();
	private final RectF emptyEnergyRect = new RectF();
	private final RectF imageRect = new RectF();

	private final Rect energyTextBounds = new Rect();
	private final Rect energyUnitBounds = new Rect();
	private final Rect budgetBounds = new Rect();

	private final Paint energyBudgetPaint = new Paint();
	private final Paint energyPaint = new Paint();
	private final Paint energyTextPaint = new Paint();
	private final Paint energyUnitTextPaint = new Paint();

	private final Path energyBudgetPath = new Path();
	private final Path energyPath = new Path();

	private Bitmap image;

	private float ringThicknessPixels = 10f;

	private Typeface energyTextTypeFace;

	// Constructors
	// ---------------------------------------------------------------------------------------------
	public EnergyPieChart(Context context) {
		super(context);
		init(context);
	}

	public EnergyPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EnergyPieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	// Public Methods
	// ---------------------------------------------------------------------------------------------
	public void setEnergy(double energy, double energyBudget, UnitDataHolder energyUnit, boolean showEnergyBudget) {
		// With a null unit the value gets no decimals and the unit name is empty, so unitText
		// becomes "()".
		energyText = Utils.formatValue(energy, (energyUnit != null) ? energyUnit.getDecimals() : 0);
		unitText = "(" + ((energyUnit != null) ? energyUnit.getName() : "") + ")";
		energyBudgetText = Utils.formatValue(energyBudget, (energyUnit != null) ? energyUnit.getDecimals() : 0) + " " + ((energyUnit != null) ? energyUnit.getName() : "");
		this.energy = energy;
		this.energyBudget = energyBudget;
		this.showEnergyBudget = showEnergyBudget;
		this.energyUnit = energyUnit;

		// Runs after every field is set because it reads showEnergyBudget, energyBudgetText,
		// unitText and energyText; the measuring follows it because bounds depend on the new
		// sizes.
		adjustEnergyTextSize();

		// Measure the new text.
		energyTextPaint.getTextBounds(energyText, 0, energyText.length(), energyTextBounds);
		energyUnitTextPaint.getTextBounds(unitText, 0, unitText.length(), energyUnitBounds);
		energyUnitTextPaint.getTextBounds(energyBudgetText, 0, energyBudgetText.length(), budgetBounds);

		invalidate();
	}

	public void setEnergy(double energy, double energyBudget, UnitDataHolder energyUnit, String unitText) {
		// Shows energy as a percentage of the budget, followed by the unit name. For example, 1725
		// of 2000 gives 86.25 formatted with the unit's decimals, and a zero budget shows 100.
		energyText = Utils.formatValue(!DataUtils.doubleEquals(energyBudget, 0.0) ? 100.0*energy/energyBudget : 100.0, (energyUnit != null) ? energyUnit.getDecimals() : 0) 
				+ " " + ((energyUnit != null) ? energyUnit.getName() : "");
		this.unitText = (unitText == null) ? "" : unitText;
		energyBudgetText = "";
		this.energy = energy;
		this.energyBudget = energyBudget;
		this.showEnergyBudget = false;
		this.energyUnit = energyUnit;

		adjustEnergyTextSize();

		// Measure the new text.
		energyTextPaint.getTextBounds(energyText, 0, energyText.length(), energyTextBounds);
		energyUnitTextPaint.getTextBounds(this.unitText, 0, this.unitText.length(), energyUnitBounds);
		energyUnitTextPaint.getTextBounds(energyBudgetText, 0, energyBudgetText.length(), budgetBounds);

		invalidate();
	}

	public void setEnergy(double energy) {
		// Reuses the unit from the last full setEnergy call for decimals; the unit and budget
		// texts stay as they were.
		energyText = Utils.formatValue(energy, (energyUnit != null) ? energyUnit.getDecimals() : 0);
		this.energy = energy;

		adjustEnergyTextSize();

		invalidate();
	}

	public double getEnergy() {
		return energy;
	}

	public double getEnergyBudget() {
		return energyBudget;
	}

	// Overrides
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final float hPadding = getPaddingLeft() + getPaddingRight();
		final float vPadding = getPaddingTop() + getPaddingBottom();

		final float totalWidth = w - hPadding;
		final float totalHeight = h - vPadding;

		// The ring is the largest square inside the padding, centred in the leftover space. For
		// example, 400 by 300 with no padding gives a 300 px square at left 50, a 44.25 px ring
		// and a 211.5 px inner disc.
		final float outerDiameter = Math.min(totalWidth, totalHeight);

		ringThicknessPixels = RING_THICKNESS_PERCENT * outerDiameter;

		outerBounds.set(0, 0, outerDiameter, outerDiameter);
		outerBounds.offsetTo(getPaddingLeft() + (totalWidth-outerDiameter)/2f, getPaddingTop() + (totalHeight-outerDiameter)/2f);

		innerBounds.set(outerBounds);
		innerBounds.inset(ringThicknessPixels, ringThicknessPixels);

		emptyEnergyRect.set(outerBounds.left + outerBounds.width()/2f, outerBounds.top, outerBounds.left + outerBounds.width()/2f + 1, innerBounds.top);

		// Text sizes scale with innerBounds, so they are recomputed here; calls made before the
		// first layout size the text against an empty disc.
		adjustEnergyTextSize();

		energyTextPaint.getTextBounds(energyText, 0, energyText.length(), energyTextBounds);
		energyUnitTextPaint.getTextBounds(unitText, 0, unitText.length(), energyUnitBounds);
		energyUnitTextPaint.getTextBounds(energyBudgetText, 0, energyBudgetText.length(), budgetBounds);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float energyBudgetPerc = 1.0f;
		if (!DataUtils.doubleEquals(energyBudget, 0.0)) {
			energyBudgetPerc = Math.min(1.0f, (float) (energy/energyBudget));
		}

		// The share is energy/budget capped at 1, and a zero budget counts as full. The clamp
		// means zero or negative energy still draws a 0.1-degree sliver and a full budget leaves a
		// 0.01-degree gap; 1725 of 2000 gives 0.8625, or 310.5 degrees.
		final float energyAngle = Math.min(359.99f, Math.max(0.1f, 360f*energyBudgetPerc));

		energyBudgetPath.reset();
		energyPath.reset();

		if (energyAngle < 0.00000001) {
			energyBudgetPath.arcTo(outerBounds, -90, 360);
			energyBudgetPath.lineTo(outerBounds.left + outerBounds.width()/2f, innerBounds.top);
			energyBudgetPath.arcTo(innerBounds, 270, -360);
			energyBudgetPath.close();

			energyPath.addRect(emptyEnergyRect, Path.Direction.CW);
		}
		else {
			// The energy segment runs along the outer arc clockwise from the top (-90) and back
			// along the inner arc. The budget segment covers the rest, e.g. from 220.5 for 49.5
			// degrees.
			energyPath.arcTo(outerBounds, -90, energyAngle);
			energyPath.arcTo(innerBounds, -90+energyAngle, -energyAngle);
			energyPath.close();

			energyBudgetPath.arcTo(outerBounds, -90+energyAngle, 360-energyAngle);
			energyBudgetPath.arcTo(innerBounds, -90, energyAngle-360);
			energyBudgetPath.close();
		}

		// Draw the budget and energy rings.
		canvas.drawPath(energyBudgetPath, energyBudgetPaint);
		canvas.drawPath(energyPath, energyPaint);

		// Text is centred horizontally by the paint's alignment. Adding (descent - ascent)/2 -
		// descent puts the text's vertical middle, not its baseline, at 52% of the inner height.
		if (showEnergyBudget)
		{
			// Energy value text.
			canvas.drawText(energyText,
					innerBounds.left + innerBounds.width()/2f,
					innerBounds.top + ((energyTextPaint.descent()-energyTextPaint.ascent())/2f-energyTextPaint.descent()) + ENERGY_TEXT_CENTER_OFFSET_PERCENT_ENERGY_BUDGET*innerBounds.height(),
					energyTextPaint);

			// The image spans the unit paint's line height around the 78% baseline, widened by 1%
			// of inner height each way; its width follows the bitmap's aspect ratio.
			imageRect.top = innerBounds.top + energyUnitTextPaint.ascent() + (ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT_ENERGY_BUDGET - 0.01f)*innerBounds.height();
			imageRect.bottom = innerBounds.top + energyUnitTextPaint.descent() + (ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT_ENERGY_BUDGET + 0.01f)*innerBounds.height();

			final float imageWidth = imageRect.height()*(float) image.getWidth()/(float) image.getHeight();

			// Energy budget value and unit
			canvas.drawText(energyBudgetText, innerBounds.left + innerBounds.width()/2f + imageWidth/2f,
					innerBounds.top + ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT_ENERGY_BUDGET*innerBounds.height(),
					energyUnitTextPaint);

			// The budget text is centred half an image width right of the middle, so its left edge
			// is at centre + imageWidth/2 - textWidth/2. The image ends exactly there, which keeps
			// the image and text pair centred.
			imageRect.left = innerBounds.left + innerBounds.width()/2 + imageWidth/2f - budgetBounds.width()/2f - imageWidth;
			imageRect.right = imageRect.left + imageWidth;

			// Goal image.
			canvas.drawBitmap(image, null, imageRect, null);
		}
		else {
			// Energy value text.
			canvas.drawText(energyText,
					innerBounds.left + innerBounds.width()/2f,
					innerBounds.top + ((energyTextPaint.descent()-energyTextPaint.ascent())/2f-energyTextPaint.descent()) + ENERGY_TEXT_CENTER_OFFSET_PERCENT*innerBounds.height(),
					energyTextPaint);

			// Energy unit.
			String[] texts = unitText.split("\n");
			// Multi-line unit text is stacked one line height (descent - ascent) apart, starting
			// at the 76% baseline.
			if (texts.length > 1) {
				float unitTextPosX = innerBounds.left + innerBounds.width()/2;
				float unitTextPosY = innerBounds.top + ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT*innerBounds.height();

				for (String s : texts) {
					canvas.drawText(s, unitTextPosX, unitTextPosY, energyUnitTextPaint);

					unitTextPosY += energyUnitTextPaint.descent() - energyUnitTextPaint.ascent();
				}
			}
			else {
				canvas.drawText(unitText,
						innerBounds.left + innerBounds.width()/2f,
						innerBounds.top + ENERGY_UNIT_TEXT_BASELINE_OFFSET_PERCENT*innerBounds.height(),
						energyUnitTextPaint);
			}

			// Goal image.
			imageRect.top = innerBounds.top + GOAL_IMAGE_TOP_OFFSET_PERCENT*innerBounds.height();
			// Without a budget the goal image fills the top 35% of the disc, centred at its
			// aspect-ratio width.
			imageRect.bottom = innerBounds.top + GOAL_IMAGE_BOTTOM_OFFSET_PERCENT*innerBounds.height();

			final float imageWidth = imageRect.height()*(float) image.getWidth()/(float) image.getHeight();

			imageRect.left = innerBounds.left + innerBounds.width()/2f - imageWidth/2f;
			imageRect.right = innerBounds.left+innerBounds.width()/2f + imageWidth/2f;

			canvas.drawBitmap(image, null, imageRect, null);
		}
	}

	// Private Methods
	// ---------------------------------------------------------------------------------------------
	private void init(Context context) {
		try {
			// If the font asset fails to load, the error is logged and the energy text falls back
			// to Typeface.DEFAULT below.
			energyTextTypeFace = Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf");
		} catch (Exception e) {
			LoggerFactory.getLogger(EnergyPieChart.class).error("Unable to load type face for energy pie chart.");
		}

		energyBudgetPaint.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			energyBudgetPaint.setColor(Color.LTGRAY);
		} else {
			energyBudgetPaint.setColor(context.getResources().getColor(R.color.energy_pie_chart_energy_budget_color));
		}
		energyBudgetPaint.setAntiAlias(true);

		energyPaint.setStyle(Paint.Style.FILL);
		if (isInEditMode()) {
			energyPaint.setColor(Color.BLUE);
		} else {
			energyPaint.setColor(context.getResources().getColor(R.color.energy_pie_chart_energy_color));
		}
		energyPaint.setAntiAlias(true);

		energyTextPaint.setTypeface(energyTextTypeFace != null ? energyTextTypeFace : Typeface.DEFAULT);
		if (isInEditMode()) {
			energyTextPaint.setColor(Color.BLACK);
		} else {
			energyTextPaint.setColor(context.getResources().getColor(R.color.piechart_text_color));
		}
		energyTextPaint.setAntiAlias(true);
		energyTextPaint.setTextAlign(Paint.Align.CENTER);

		if (isInEditMode()) {
			energyUnitTextPaint.setColor(Color.BLACK);
		} else {
			energyUnitTextPaint.setColor(context.getResources().getColor(R.color.piechart_text_color));
		}
		energyUnitTextPaint.setAntiAlias(true);
		energyUnitTextPaint.setTextAlign(Paint.Align.CENTER);
		energyUnitTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		image = BitmapFactory.decodeResource(getResources(), R.drawable.general_symbol_goal_diagrams, null);
	}

	private void adjustEnergyTextSize() {
		String maxStr = ENERGY_TEXT_SIZE_REFERENCE_TEXT;
		final Rect bounds = new Rect();
		String unitStr = showEnergyBudget ? energyBudgetText : unitText;

		// Each paint is first measured at size 100 and then set to target/measured*100, which
		// relies on text extents scaling in proportion to size.
		energyTextPaint.setTextSize(100);
		energyTextPaint.setTextScaleX(1.0f);

		// Since ENERGY_TEXT_SIZE_REFERENCE_TEXT is already included from start we must subtract it from the length.
		for (int i = 0, N = (energyText.length()-ENERGY_TEXT_SIZE_REFERENCE_TEXT.length()); i < N;  i++) {
			maxStr += ENERGY_TEXT_SIZE_REFERENCE_TEXT.substring(ENERGY_TEXT_SIZE_REFERENCE_TEXT.length()-1);
		}

		energyTextPaint.getTextBounds(maxStr, 0, maxStr.length(), bounds);
		// When the padded string is longer than the reference, the size is the smaller of the one
		// fitting 29% of inner height and the one fitting the inner width minus padding; otherwise
		// height alone decides.
		if (maxStr.length() > ENERGY_TEXT_SIZE_REFERENCE_TEXT.length()) {
			energyTextPaint.setTextSize(Math.min((innerBounds.height()*ENERGY_TEXT_HEIGHT_PERCENT/bounds.height())*100, ((innerBounds.width()-ENERGY_TEXT_PADDING_PIXELS)/bounds.width())*100));
		}
		else {
			energyTextPaint.setTextSize((innerBounds.height()*ENERGY_TEXT_HEIGHT_PERCENT/bounds.height())*100);
		}


		energyUnitTextPaint.setTextSize(100);
		energyUnitTextPaint.setTextScaleX(1.0f);

		// Unit sizing uses the budget text when the budget row is shown. With several lines, the
		// line with the most characters (the first one on a tie) is sized so its height is 9% of
		// the inner height.
		final String[] texts = unitStr.split("\n");
		if (texts.length > 1) {
			int maxLen = 0;
			int maxLenIndex = 0;

			for (int i = 0; i < texts.length; ++i) {
				if (texts[i].length() > maxLen) {
					maxLen = texts[i].length();
					maxLenIndex = i;
				}
			}

			energyUnitTextPaint.getTextBounds(texts[maxLenIndex], 0, texts[maxLenIndex].length(), bounds);
			energyUnitTextPaint.setTextSize((innerBounds.height()*ENERGY_UNIT_TEXT_HEIGHT_PERCENT/bounds.height())*100);
		}
		else {
			energyUnitTextPaint.getTextBounds(unitStr, 0, unitStr.length(), bounds);
			energyUnitTextPaint.setTextSize((innerBounds.height()*ENERGY_UNIT_TEXT_HEIGHT_PERCENT/bounds.height())*100);		
		}		
	}
}
