/*
 * Draws a rectangular outline inset by the view's padding, then lays out and draws child Layer
 * views on top of it. A pre-draw listener rebuilds the contour path before every frame and seeds
 * the layer size once. onDraw fills the path, calls drawContent for subclasses, strokes the path,
 * then lays out and draws every layer. onMeasure passes the view's own measured size to each layer
 * with UNSPECIFIED mode.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public abstract class ContourWidget extends AbstractWidget implements ViewTreeObserver.OnPreDrawListener
{
	/**
	 * Rebuilt in createContour before each draw; it is used for both fill and stroke and is
	 * exposed through getIntersectionContour.
	 */
	protected Path contour = new Path();
	private RectF contourBounds = new RectF();
	/**
	 * Layer size used by layoutLayers on every draw; both being zero means unset, and onPreDraw
	 * then copies the view size in.
	 */
	protected int layerHeight;
	protected int layerWidth;
	protected Paint contourPaint = new Paint();
	protected Paint fillPaint = new Paint();
	protected int contourColor = 0;
	protected int fillColor = 0;
	protected float contourWidth = 2;
	protected float offsetAngle;
	protected List<Layer> layers = new ArrayList<>();
	float left, top, right, bottom;
	private ViewTreeObserver vto;

	public ContourWidget(Context context)
	{
		super(context);
		init();
	}

	public ContourWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ContourWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	protected void init()
	{
		// Registered during construction; onAttachedToWindow registers again because the observer
		// can change on attach.
		vto = getViewTreeObserver();
		vto.addOnPreDrawListener(this);
		updateAttributes();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		vto = getViewTreeObserver();
		// Removing first keeps a single registration, so onPreDraw does not run twice per frame.
		vto.removeOnPreDrawListener(this);
		vto.addOnPreDrawListener(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		getViewTreeObserver().removeOnPreDrawListener(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Copies the color and width fields into the paints; setContourColor, setFillColor and
	 * setContourWidth take effect only after this call.
	 */
	public void updateAttributes()
	{
		contourPaint.setStyle(Paint.Style.STROKE);
		contourPaint.setColor(contourColor);
		contourPaint.setAntiAlias(true);
		contourPaint.setStrokeWidth(contourWidth);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The stroke is drawn after drawContent so the outline stays above the content, and the
		// layers are drawn last so they sit on top.
		canvas.drawPath(contour, fillPaint);
		drawContent(canvas);
		canvas.drawPath(contour, contourPaint);

		// TODO: why do we have to do the below?
		layoutLayers(layerWidth, layerHeight);
		drawLayers(canvas);

	}

	protected void drawContent(Canvas canvas)
	{
	}

	public float getContourWidth()
	{
		return contourWidth;
	}

	public void setContourWidth(float contourWidth)
	{
		this.contourWidth = contourWidth;
	}

	public int getFillColor()
	{
		return fillColor;
	}

	public void setFillColor(int fillColor)
	{
		this.fillColor = fillColor;
	}

	/**
	 * Updates the paint immediately but does not invalidate, so the change shows on the next
	 * redraw.
	 */
	public void updateFillColor(int fillColor)
	{
		fillPaint.setColor(fillColor);
		setFillColor(fillColor);
	}

	public int getContourColor()
	{
		return contourColor;
	}

	public void setContourColor(int contourColor)
	{
		this.contourColor = contourColor;
	}

	public int getLayersCount()
	{
		return layers.size();
	}

	public int addToLayer(AbstractWidget widget)
	{
		return ContourWidget.this.addToLayer(0, widget, true);
	}

	/**
	 * An index in range reuses that layer. Otherwise a new layer is appended when createLayer is
	 * set, and the method returns the new layer's position rather than the requested index: with 2
	 * layers, index 5 or -1 both return 2.
	 */
	public int addToLayer(int index, AbstractWidget widget, boolean createLayer)
	{
		final Layer layer;

		if((layers.size() - 1 >= index) && (index >= 0))
		{
			layer = layers.get(index);
		}
		else
		{
			if(!createLayer)
			{
				throw new ArrayIndexOutOfBoundsException("The layer with index " + index + " is not presented");
			}

			layers.add(layer = new Layer(getContext()));

			index = layers.size() - 1;
		}

		layer.addView(widget);

		return index;
	}

	protected void createContour()
	{
		// For example, a width of 100 with padding of 10 on each side gives left 10 and right 90.
		contourBounds.left = getPaddingLeft();
		contourBounds.top = getPaddingTop();
		contourBounds.right = getWidth() - getPaddingRight();
		contourBounds.bottom = getHeight() - getPaddingBottom();
		contour.reset();
		contour.addRect(contourBounds, Path.Direction.CCW);
	}

	protected void measureLayers(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Keeps only the sizes and replaces the mode with UNSPECIFIED, so layers can measure their
		// children freely.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int msWidth = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);
		int msHeight = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

		for(Layer layer : layers)
		{
			layer.measure(msWidth, msHeight);
		}
	}

	protected void drawLayers(Canvas canvas)
	{
		for(Layer layer : layers)
		{
			layer.draw(canvas);
		}
	}

	protected void layoutLayers(int width, int height)
	{
			for(Layer layer : layers)
			{
				layer.layout(0, 0, width, height);
			}
	}

	protected void layoutLayer(int index)
	{
		Layer layer = layers.get(index);
		layer.layout(0, 0, getWidth(), getHeight());
	}

	protected void forceLayerToRelayout(int index)
	{
		Layer layer = layers.get(index);
		int layerSize = layer.getWidth();
		// If the layer already matches the view width, layerWidth grows by one; otherwise it
		// returns to the view width. For example, with a width of 300, the first call sets 301 and
		// the next sets 300. The next layoutLayers in onDraw then passes bounds that differ from
		// the layer's current ones.
		if(layerSize == getWidth())
		{
			layerWidth += 1;
		}
		else
		{
			layerWidth = getWidth();
		}
	}

	protected void drawLayer(int index)
	{
		Layer layer = layers.get(index);
		layer.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Layers are measured after this view, using its final measured size.
		final int msWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		final int msHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		measureLayers(msWidth, msHeight);
	}

	@Override
	public boolean onPreDraw()
	{
		// Rebuilt before every frame so the path follows size and padding changes; returning true
		// lets drawing continue.
		createContour();

		if(layerHeight == 0 && layerWidth == 0)
		{
			layerHeight = getHeight();
			layerWidth = getWidth();
		}

		return true;
	}

	protected Path getIntersectionContour()
	{
		return contour;
	}


}
