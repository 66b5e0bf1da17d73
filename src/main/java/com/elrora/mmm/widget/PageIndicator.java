/*
 * Draws a horizontal row of page dots and highlights the current page, following a ViewPager
 * through the listener callbacks. onPageScrollStateChanged, onPageScrolled and onPageSelected
 * update the current page, the scroll page and the scroll offset, and each then calls invalidate
 * so that onDraw repaints. When the pager is idle, one dot is filled with the current-page color.
 * While it is scrolling, that color cross-fades between the scroll page and the next dot in
 * proportion to the offset. onMeasure sizes the view to fit pageCount dots unless an exact size is
 * imposed.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

public class PageIndicator extends View implements ViewPager.OnPageChangeListener
{
	/**
	 * Radius in pixels; dot centres are 3 × radius = 18 px apart, so dots are 12 px across with 6
	 * px gaps.
	 */
	private static final float CIRCLE_RADIUS = 6.0f;
	private static final float STROKE_WIDTH = 1.5f;

	private final Paint pageFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPageFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The configured alphas are saved because onDraw overwrites each paint's alpha during
	 * cross-fades and must restore it every frame.
	 */
	private int defaultFillColorAlpha;
	private int currentPageFillColorAlpha;

	private int pageCount;
	private int currentPage;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	private float scrollPageOffset;
	/**
	 * Left page of an in-progress scroll; during a scroll it, not currentPage, decides which dots
	 * fade.
	 */
	private int scrollPage;

	public PageIndicator(final Context context)
	{
		super(context);
		init(context);
	}

	public PageIndicator(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PageIndicator(final Context context, final AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
		if(isInEditMode())
		{
			return;
		}
		init(context);
	}

	private void init(final Context context)
	{
		Resources res = context.getResources();

		pageFillPaint.setStyle(Style.FILL);
		if(isInEditMode())
		{
			pageFillPaint.setColor(Color.GRAY);
		}else
		{
			pageFillPaint.setColor(res.getColor(R.color.page_indicator_fill_color));
		}

		strokePaint.setStyle(Style.STROKE);
		if(isInEditMode())
		{
			strokePaint.setColor(Color.GREEN);
		}
		else
		{
			strokePaint.setColor(res.getColor(R.color.page_indicator_stroke_color));
		}
		strokePaint.setStrokeWidth(STROKE_WIDTH);

		currentPageFillPaint.setStyle(Style.FILL);
		if(isInEditMode())
		{
			currentPageFillPaint.setColor(Color.BLACK);
		}
		else
		{
			currentPageFillPaint.setColor(res.getColor(R.color.page_indicator_current_fill_color));
		}

		this.defaultFillColorAlpha = pageFillPaint.getAlpha();
		this.currentPageFillColorAlpha = currentPageFillPaint.getAlpha();
	}

	public void setCurrentpage(int currentPage)
	{
		this.currentPage = currentPage;
		// Resetting scrollPage as well keeps a later non-idle draw from fading around a stale
		// page.
		this.scrollPage = currentPage;
		invalidate();
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	public void setPageCount(int pageCount)
	{
		this.pageCount = pageCount;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		if (this.pageCount == 0)
		{
			return;
		}

		// An out-of-range page is clamped through setCurrentpage, which invalidates; this pass
		// draws nothing and the next one paints the corrected page.
		if (currentPage >= pageCount)
		{
			setCurrentpage(pageCount - 1);
		}
		else if (currentPage < 0)
		{
			setCurrentpage(0);
		}
		else
		{
			int paddingLeft = getPaddingLeft();
			float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
			// Centres the row in the padded area: a 100 px wide view with no padding and 3 pages
			// gives 0 + 6 + 50 − 27 = 29, so the dots sit at x = 29, 47 and 65.
			float leftOffset = (paddingLeft +
				CIRCLE_RADIUS +
				(getWidth() - paddingLeft - getPaddingRight()) / 2.0f) -
				(pageCount * CIRCLE_RADIUS * 3.0f) / 2.0f;
			float fillRadius = CIRCLE_RADIUS;

			// With a 1.5 px stroke the fill radius becomes 5.25, so the stroke ring drawn at full
			// radius sits just outside the fill.
			if (strokePaint.getStrokeWidth() > 0)
			{
				fillRadius -= strokePaint.getStrokeWidth() / 2.0f;
			}

			pageFillPaint.setAlpha(defaultFillColorAlpha);

			if (scrollState == ViewPager.SCROLL_STATE_IDLE)
			{
				currentPageFillPaint.setAlpha(currentPageFillColorAlpha);
				for(int i=0; i<pageCount; i++)
				{
					if (pageFillPaint.getAlpha() > 0)
					{
						canvas.drawCircle(
							leftOffset + i * CIRCLE_RADIUS * 3.0f,
							cy, fillRadius, pageFillPaint);
					}

					if (fillRadius != CIRCLE_RADIUS)
					{
						canvas.drawCircle(
							leftOffset + i * CIRCLE_RADIUS * 3.0f,
							cy, CIRCLE_RADIUS, strokePaint);
					}
				}
				canvas.drawCircle(
					leftOffset + currentPage * CIRCLE_RADIUS * 3.0f,
					cy, CIRCLE_RADIUS, currentPageFillPaint);
			}
			else
			{
				// Skips scrollPage and scrollPage + 1, which are drawn separately below with
				// cross-faded alphas.
				for(int i=0; i<scrollPage; i++)
				{
					if (pageFillPaint.getAlpha() > 0) {
						canvas.drawCircle(
							leftOffset + i * CIRCLE_RADIUS * 3.0f,
							cy, fillRadius, pageFillPaint);
					}

					if (fillRadius != CIRCLE_RADIUS)
					{
						canvas.drawCircle(
							leftOffset + i * CIRCLE_RADIUS * 3.0f,
							cy, CIRCLE_RADIUS, strokePaint);
					}
				}

				for(int i=scrollPage+2; i<pageCount; i++)
				{
					if (pageFillPaint.getAlpha() > 0) {
						canvas.drawCircle(
							leftOffset + i * CIRCLE_RADIUS * 3.0f,
							cy, fillRadius, pageFillPaint);
					}

					if (fillRadius != CIRCLE_RADIUS)
					{
						canvas.drawCircle(
							leftOffset + i * CIRCLE_RADIUS * 3.0f,
							cy, CIRCLE_RADIUS, strokePaint);
					}
				}

				// As the offset goes from 0 to 1, the scroll page shifts from the current color to
				// the normal fill; at offset 0.25 the current fill is 75 % of its alpha and the
				// normal fill 25 %.
				pageFillPaint.setAlpha((int) (scrollPageOffset * defaultFillColorAlpha));
				currentPageFillPaint.setAlpha((int) ((1 - scrollPageOffset) * currentPageFillColorAlpha));

				if (pageFillPaint.getAlpha() > 0) {
					canvas.drawCircle(
						leftOffset + scrollPage * CIRCLE_RADIUS * 3.0f,
						cy, fillRadius, pageFillPaint);
				}

				if (fillRadius != CIRCLE_RADIUS)
				{
					canvas.drawCircle(
						leftOffset + scrollPage * CIRCLE_RADIUS * 3.0f,
						cy, CIRCLE_RADIUS, strokePaint);
				}

				canvas.drawCircle(
					leftOffset + (scrollPage) * CIRCLE_RADIUS * 3.0f,
					cy, CIRCLE_RADIUS, currentPageFillPaint);

				// The next dot exists only when the scroll page is not the last page; it receives
				// the complementary alphas, so the highlight moves across as the offset grows.
				if((scrollPage + 1) < pageCount)
				{
					pageFillPaint.setAlpha((int) ((1 - scrollPageOffset) * defaultFillColorAlpha));
					currentPageFillPaint.setAlpha((int) (scrollPageOffset * currentPageFillColorAlpha));

					if (pageFillPaint.getAlpha() > 0)
					{
						canvas.drawCircle(
							leftOffset + (scrollPage+1) * CIRCLE_RADIUS * 3.0f,
							cy, fillRadius, pageFillPaint);
					}

					if (fillRadius != CIRCLE_RADIUS)
					{
						canvas.drawCircle(
							leftOffset + (scrollPage+1) * CIRCLE_RADIUS * 3.0f,
							cy, CIRCLE_RADIUS, strokePaint);
					}

					canvas.drawCircle(
						leftOffset + (scrollPage+1) * CIRCLE_RADIUS * 3.0f,
						cy, CIRCLE_RADIUS, currentPageFillPaint);
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		scrollState = state;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// currentPage follows the position only while idle; during a drag, onPageSelected sets it.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE)
		{
			currentPage = position;
		}

		scrollPage = position;
		scrollPageOffset = positionOffset;

		invalidate();
	}

	@Override
	public void onPageSelected(int position)
	{
		currentPage = position;
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(final int measureSpec)
	{
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		int result;

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		}
		else
		{
			// Width of pageCount dots plus the gaps between them, padding and 1 px: 3 pages give
			// 36 + 12 + 1 = 49 px before padding.
			result = (int) (getPaddingLeft() +
				getPaddingRight() + (pageCount * 2.0f * CIRCLE_RADIUS) +
				(pageCount - 1) * CIRCLE_RADIUS + 1);
			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(final int measureSpec)
	{
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		int result;

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		}
		else
		{
			// One dot diameter plus padding and 1 px, giving 13 px with no padding.
			result = (int)(2.0f * CIRCLE_RADIUS + getPaddingTop() + getPaddingBottom() + 1);
			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
}
