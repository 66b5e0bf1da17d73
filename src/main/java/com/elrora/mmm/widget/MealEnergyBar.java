/*
 * Draws a horizontal bar split into carbohydrate, protein and fat segments in proportion to their
 * share of energy, framed by a rounded outline. Callers pass energies to setDistributionByEnergy,
 * which stores the carbohydrate and protein fractions and asks for a redraw. onDraw then lays the
 * three segments from left to right, with fat filling whatever width is left.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

public class MealEnergyBar extends View {

	// ------------------------------------------------------------------

	private float mCarb = 0;
	private float mProt = 0;

	private final Paint backgroundFill = new Paint();

	private final Paint carbFill = new Paint();
	private final Paint protFill = new Paint();
	private final Paint fatFill = new Paint();

	private final Paint linePen = new Paint();

	private final RectF backgroundRect = new RectF();

	private final RectF carbRect = new RectF();
	private final RectF protRect = new RectF();
	private final RectF fatRect = new RectF();

	private final RectF strokeRect = new RectF();

	/**
	 * Starts true, so a bar drawn before any data shows only the background and outline.
	 */
	private boolean isEmpty = true;

	private static final float CORNERRADIUS_IN_DP = 4.0f;

	// ------------------------------------------------------------------

	public MealEnergyBar(Context context) {
		super(context);
		this.setFocusableInTouchMode(true);
		initObjectsDrawing(context);
	}

	// ------------------------------------------------------------------

	public MealEnergyBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initObjectsDrawing(context);
	}

	// ------------------------------------------------------------------

	private void initObjectsDrawing(Context context) {
		backgroundFill.setStyle(Paint.Style.FILL);

		// In the layout editor app resources may not resolve, so fixed colours are used there.
		if (this.isInEditMode()) {
			backgroundFill.setColor(Color.GRAY);
		} else {
			backgroundFill.setColor(context.getResources().getColor(R.color.meal_energy_bar_fill_color));
		}

		backgroundFill.setAntiAlias(true);

		carbFill.setStyle(Paint.Style.FILL);

		if (this.isInEditMode()) {
			carbFill.setColor(Color.RED);
		} else {
			carbFill.setColor(context.getResources().getColor(R.color.piechart_carb_fill_color));
		}

		carbFill.setAntiAlias(true);

		protFill.setStyle(Paint.Style.FILL);

		if (this.isInEditMode()) {
			protFill.setColor(Color.BLUE);
		} else {
			protFill.setColor(context.getResources().getColor(R.color.piechart_prot_fill_color));
		}

		protFill.setAntiAlias(true);

		fatFill.setStyle(Paint.Style.FILL);

		if (this.isInEditMode()) {
			fatFill.setColor(Color.YELLOW);
		} else {
			fatFill.setColor(context.getResources().getColor(R.color.piechart_fat_fill_color));
		}

		fatFill.setAntiAlias(true);

		linePen.setStyle(Paint.Style.STROKE);
		// Only a starting value; onDraw sets the width again from the screen density each time.
		linePen.setStrokeWidth(3f);

		if (this.isInEditMode()) {
			linePen.setColor(Color.YELLOW);
		} else {
			linePen.setColor(context.getResources().getColor(R.color.add_button_area_background_color));
		}

		linePen.setAntiAlias(true);
	}

	// ------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float viewWidth = getWidth();
		float viewHeight = getHeight();

		// With a density of 2.0 the radius is 8 px and the stroke 8 × 5/12 ≈ 3.33 px.
		float cornerRadius = CORNERRADIUS_IN_DP * Resources.getSystem().getDisplayMetrics().density;
		float strokeWidth = (cornerRadius * (5f / 12f));

		linePen.setStrokeWidth(strokeWidth);

		if (isEmpty) {
			backgroundRect.set(0, 0, viewWidth, viewHeight);
			// Outset by half the stroke width, so the stroke, which is centred on this rectangle,
			// has its inner edge exactly on the view bounds.
			strokeRect.set(-strokeWidth / 2f, -strokeWidth / 2f, viewWidth + strokeWidth / 2f, viewHeight + strokeWidth / 2f);
			canvas.drawRect(backgroundRect, backgroundFill);
			canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, linePen);
		} else {
			// With mCarb 0.5, mProt 0.2 and a width of 200, carbohydrate spans 0–100, protein
			// 100–140 and fat 140–200.
			carbRect.set(0, 0, mCarb * viewWidth, viewHeight);
			protRect.set(mCarb * viewWidth, 0, (mCarb + mProt) * viewWidth, viewHeight);
			fatRect.set((mCarb + mProt) * viewWidth, 0, viewWidth, viewHeight);
			canvas.drawRect(carbRect, carbFill);
			canvas.drawRect(protRect, protFill);
			canvas.drawRect(fatRect, fatFill);
			strokeRect.set(-strokeWidth / 2f, -strokeWidth / 2f, viewWidth + strokeWidth / 2f, viewHeight + strokeWidth / 2f);
			canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, linePen);
		}
	}

	// ------------------------------------------------------------------

	public void setDistributionByEnergy(float energyFat, float energyProt, float energyCarb) {
		float sum = energyFat + energyProt + energyCarb;
		// A total below 1e-8 counts as empty; the stored fractions are then left as they were but
		// are not drawn.
		isEmpty = sum < 1e-8f;

		if (!isEmpty) {
			// E.g. fat 90, protein 40 and carbohydrate 70 give a sum of 200, mCarb 0.35 and mProt
			// 0.2, leaving 0.45 for fat.
			mCarb = energyCarb / sum;
			mProt = energyProt / sum;
		}

		// Schedules onDraw so the new split appears.
		invalidate();
	}
}
