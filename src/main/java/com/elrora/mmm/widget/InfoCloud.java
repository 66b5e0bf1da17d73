/*
 * Draws a callout cloud: a rounded rectangle of stacked text lines with a tail toward an anchor
 * point, placed and flipped to stay inside parent bounds. Callers set the texts and the anchor
 * through update, setTexts and setParentBounds. Then measureUnspecified or onMeasure builds one
 * TextView per text inside nested LinearLayouts and sizes the view to them, plus padding and the
 * tail. onInitialized then picks above or below the anchor, and calls calculateCloud to fill the
 * outline points and the screen position. createContour turns those points into the outline path,
 * and the vDirection and flipped fields are shared by the outline, the text offset in layout and
 * the position.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.InitializedListener;

public class InfoCloud extends ContourWidget implements InitializedListener {

	/**
	 * Anchor the tail points at, in the same coordinates as parentBounds; onInitialized compares
	 * pointToY against zero and parentBounds.bottom.
	 */
	private float pointToX;
	private float pointToY;
	
	private CharSequence[] texts;
	private int padding;
	
	private LinearLayout layout;
	private LinearLayout outerLayout;
	/**
	 * Set by setTexts and cleared by measureUnspecified, so the text views are rebuilt and
	 * remeasured there only after texts change through setTexts.
	 */
	private boolean updated;
	
	/**
	 * When true, onInitialized prefers placing the cloud above the anchor and falls back to below
	 * only when it would cross y 0.
	 */
	private boolean isReversed;
	private float leftMostXCoord;
	
	/**
	 * Outline points of the cloud. A is the tail's tip, B and G the ends
	 * of the tail's base, C top right, D bottom right, E bottom left, F top left.
	 */
	private final PointF A = new PointF();
	private final PointF B = new PointF();
	private final PointF C = new PointF();
	private final PointF D = new PointF();
	private final PointF E = new PointF();
	private final PointF F = new PointF();
	private final PointF G = new PointF();
	
	/**
	 * 1 places the cloud below the anchor with the tail band on top; -1 places it above, mirrors
	 * the outline vertically and raises the position by the height. onInitialized sets flipped to
	 * 1 whenever it sets this to 1, and to 0 whenever it sets this to -1.
	 */
	private int vDirection = 1;
	private int flipped = 0;
	/**
	 * Matches the 5 px radius of the 10x10 ovals used for each corner in drawCloudOnPath; it also
	 * pushes the text down and keeps B and G off the corners.
	 */
	private final int cornersRadius = 5;
	/**
	 * Height of the tail band; it is added to the measured height and used as the y of the
	 * outline's top edge.
	 */
	private final int tailLength = 12;
	
	private Path intersectionPath;
	
	private int textSize = 10;
	private int textColor = Color.BLACK;
	/**
	 * Scales y by -1 and leaves x unchanged; drawCloudOnPath follows it with a translate by the
	 * view height to bring the mirrored outline back into view.
	 */
	private final float[] mirrorY = {
		1, 0,  0,
		0, -1, 0,
		0, 0,   1
	};
	
	/**
	 * Null until setParentBounds is called; while null, onInitialized keeps the current direction
	 * and passes 0 for both horizontal limits.
	 */
	private Rect parentBounds;

	public InfoCloud(Context context) {
		super(context);
		intersectionPath = new Path();
	}

	public InfoCloud(Context context, AttributeSet attrs) {
		super(context, attrs);
		intersectionPath = new Path();
	}
	
	/**
	 * Fills the outline points in view coordinates and returns the view's top left corner in
	 * parent coordinates. The tail base half width is tailLength * tan(30°), about 6.93. offset is
	 * where the tail tip sits inside the view: normally the middle, but moved so the view's edges
	 * stay within minX and maxX. For width 100, anchorX 380 and maxX 400, offset starts at 50; 380
	 * + 50 exceeds 400 by 30, so offset becomes 80 and the view spans x 300 to 400. A maxX of 0
	 * turns off the right-hand checks.
	 */
	public Pair<Float, Float> calculateCloud(int minX, int maxX, float anchorX, float anchorY, int width, int height) {
		
		double opposite = tailLength;
		double angle = Math.PI / 6;//30 degrees
        double adjacent = (1.0 / Math.tan(angle));
        double halfCloudWidth = opposite / adjacent;
        
        float offset = width / 2;
        
        if(anchorX - offset < minX)
        	offset = anchorX - minX;
        else if(anchorX + offset > maxX && maxX != 0)
        	offset += (anchorX + offset - maxX);
        
        //x, y
        A.set(offset, 0);  

        float bX, bY;
        // Near the right limit, the tail's right base corner is pinned just inside the top right
        // corner radius instead of following the tip.
        if(anchorX + halfCloudWidth > maxX && maxX != 0) {
	        bX = width - cornersRadius; 
	        bY = tailLength;           
        }
        else {
		    bX = (float)(offset + halfCloudWidth); 
		    bY = tailLength;
        }
        B.set(bX, bY);  
        
        C.set(width, bY); 
        D.set(width, height);
        E.set(0, height);
        
        //calculate placement of left point
        F.set(0, tailLength);
        
        float gX, gY;
        // The same clamp on the left: when the base would start within cornersRadius of minX, its
        // left corner is pinned at x 5. This check has no minX != 0 guard, so it also applies with
        // no parent bounds.
        if(anchorX - halfCloudWidth < minX + cornersRadius) {
	        gX = cornersRadius; 
	        gY = tailLength;           
        }
        else {
		    gX = (float)(offset - halfCloudWidth); 
		    gY = tailLength;
        }
        G.set(gX, gY);  
        
        
        float px = anchorX - offset;
        float py = anchorY;
        
        // When placed above, the view's top must sit one full height higher, so the bottom edge,
        // where the mirrored tail band lies, meets the anchor.
        if(vDirection == -1)
        	py -= height;
        
        leftMostXCoord = px;

		return new Pair<Float, Float>(px, py);
	}
	
	/**
	 * Unlike setTexts, this does not set updated, so measureUnspecified will not rebuild the text
	 * views after this call alone; null texts keep the previous ones.
	 */
	public void update(float infoCloudPointerX, float infoCloudPointerY, String... texts) {
		
		pointToX = infoCloudPointerX;
		pointToY = infoCloudPointerY;
		
		if (texts != null)
			this.texts = texts;
	}
	
	@Override
	protected void createContour() {
		// Both paths are reset before rebuilding, because the drawing methods only append to them.
		contour.reset();
		intersectionPath.reset();
		drawCloudOnPath(contour);
		drawIntersectionOnPath(intersectionPath);
	}
	
	/**
	 * Traces the body clockwise from B: along the top to C, down to D, across to E, up to F and
	 * along the top to G. Each corner is rounded with a 90 degree arc of radius 5, and close joins
	 * G back to B. For vDirection -1 the path is mirrored about y 0 and shifted down by getHeight,
	 * so the top band of tailLength moves to the bottom.
	 */
	private void drawCloudOnPath(Path p) {
		
		p.moveTo(B.x, B.y);
		
		RectF oval = new RectF();
		oval.left = C.x - 10;
		oval.right = C.x;
		oval.top = C.y;
		oval.bottom = C.y + 10;
		
		p.lineTo(C.x - 5, C.y);
		p.arcTo(oval, 270, 90); //arcTo(arc bound rect, start angle, angle delta)
		
		oval = new RectF();
		oval.left = D.x - 10;
		oval.right = D.x;
		oval.top = D.y - 10;
		oval.bottom = D.y;
		
		p.lineTo(D.x, D.y - 5);
		p.arcTo(oval, 0, 90);
		
		p.lineTo(E.x + 5, E.y);
		oval = new RectF();
		oval.left = E.x;
		oval.right = E.x + 10;
		oval.top = E.y - 10;
		oval.bottom = E.y;
		p.arcTo(oval, 90, 90); 
		
		p.lineTo(F.x, F.y + 5);
		oval = new RectF();
		oval.left = F.x;
		oval.right = F.x + 10;
		oval.top = F.y;
		oval.bottom = F.y + 10;
		p.arcTo(oval, 180, 90); 
		
		p.lineTo(G.x, G.y);
		
		p.close();
		
		if (vDirection < 0) {

			Matrix ident = new Matrix();
			Matrix m2 = new Matrix();
			m2.setValues(mirrorY);
			
			Matrix m1 = new Matrix();
			m1.postConcat(m2);
			
			p.transform(ident);
			p.transform(m1);
			
			ident.setTranslate(0, getHeight());
			p.transform(ident);
		}
	}
	
	/**
	 * A square-cornered rectangle covering the whole view, returned by getIntersectionContour.
	 */
	private void drawIntersectionOnPath(Path p) {
		
		RectF oval = new RectF(0, 0, getWidth(), getHeight());
		p.addRoundRect(oval, 0, 0, Path.Direction.CW);
	}

	/**
	 * Text views are rebuilt first so the inner layouts measure the current texts; the final size
	 * adds padding on both sides and the tail height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		buildViewForMeasuring();
		
		int measuredWidth = calculateLayoutWidth(widthSpecSize, widthSpecMode);
		int measuredHeight = calculateLayoutHeight(heightSpecSize, heightSpecMode);

		setMeasuredDimension(measuredWidth + padding * 2, measuredHeight + tailLength); 
	}
	
	private void createItemsLayout() {
		
		// outerLayout is created once, and the vertical layout is added to it only here, when that
		// layout is first created.
		if (outerLayout == null) {
			outerLayout = new LinearLayout(getContext());
		}
		
		if (layout == null) {
			layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			AbsListView.LayoutParams aslvLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(aslvLayoutParams);
		}
		
		outerLayout.addView(layout);
	}
	
	private void buildViewForMeasuring() {
		
		// Later passes reuse the layout and only drop the old text views.
		if (layout != null) {
			layout.removeAllViews();
		} else {
			createItemsLayout();
		}
		
		if (texts != null) {
			
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// One TextView per text, without font padding, sized in dip and centred horizontally
			// in the vertical layout.
			for (final CharSequence content : texts) {
				
				TextView view = new TextView(getContext());
				view.setLayoutParams(lp);
				view.setTextColor(textColor);
				view.setIncludeFontPadding(false);
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				view.setText(content);
				layout.addView(view);
			}
			setMeasuredDimension(0, 0);
		}
		
	}
	
	/**
	 * First measures the layouts unconstrained to learn their natural width, which is used unless
	 * constantWidth is non-zero. An EXACTLY spec wins outright. Otherwise the width is at least
	 * the suggested minimum and no more than an AT_MOST size. The layout is then measured again at
	 * exactly that width so its text wraps to it.
	 */
	private int calculateLayoutWidth(int widthSpecSize, int widthSpecMode) {
		outerLayout.measure(
				MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.UNSPECIFIED), 
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		int layoutWidth = constantWidth;
        if(layoutWidth == 0) {
        	layoutWidth = outerLayout.getMeasuredWidth();
        }

        if (widthSpecMode == MeasureSpec.EXACTLY) {
        	
            layoutWidth = widthSpecSize;
        } else {

        	layoutWidth = Math.max(layoutWidth, getSuggestedMinimumWidth());

        	if (widthSpecMode == MeasureSpec.AT_MOST && widthSpecSize < layoutWidth)
            	layoutWidth = widthSpecSize;

        }
        
        outerLayout.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        
        return layoutWidth;
	}
	
	/**
	 * The same steps for height, except that padding is added once when the spec is not EXACTLY,
	 * and there is no fixed-height override.
	 */
	private int calculateLayoutHeight(int heightSpecSize, int heightSpecMode) {
		
		outerLayout.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
				MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.UNSPECIFIED));
		
		int layoutHeight = outerLayout.getMeasuredHeight();
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            layoutHeight = heightSpecSize;

        } else {
        	layoutHeight = Math.max(layoutHeight, getSuggestedMinimumHeight());
        	
        	if (heightSpecMode == MeasureSpec.AT_MOST && heightSpecSize < layoutHeight)
        		layoutHeight = heightSpecSize;

        	layoutHeight += padding;
        }
        
        outerLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY));
        
        return layoutHeight;
	}
	
	@Override
	protected void drawContent(Canvas canvas) {
		outerLayout.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layout(right - left, bottom - top);
	}
	
	/**
	 * Text is inset by padding on the left and right. With the tail on top (flipped 1) it starts
	 * at 12 + 5 + 1 = 18 px, otherwise at 5 + 1 = 6 px, clearing the rounded corner.
	 */
	private void layout(int width, int height) {
		int marginTop = flipped == 1 ? tailLength + cornersRadius + 1 : cornersRadius + 1;
		layout.layout(padding, marginTop, width - padding, height);
	}
	
	public void setParentBounds(int left, int top, int right, int bottom) {
		
		if (parentBounds == null) {
			parentBounds = new Rect();
		}
		
		parentBounds.set(left, top, right, bottom);
	}

	public float getPointToX() {
		return pointToX;
	}
	
	public void setPointToX(float pointToX) {
		this.pointToX = pointToX;
	}
	
	public float getPointToY() {
		return pointToY;
	}

	public void setPointToY(float pointToY) {
		this.pointToY = pointToY;
	}

	public CharSequence[] getTexts() {
		return texts;
	}

	public void setTexts(CharSequence... texts) {
		updated = true;
		this.texts = texts;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	@Override
	protected void init() {
		super.init();
		padding = Utils.toPixels(5, getResources());
	}
	
	@Override
	public void onInitialized() {
		
		// With no parent bounds both limits stay 0, so calculateCloud skips its right-hand clamps
		// while the left ones still apply against x 0.
		int maxX = 0, minX = 0;
        final int widgetHeight = getMeasuredHeight();
        final int widgetWidth = getMeasuredWidth();
        
        if (parentBounds != null) {
	        maxX = parentBounds.right;
	        minX = parentBounds.left;
	        
	        // Reversed: stay above unless the cloud and tail would cross y 0, then go below.
	        // Otherwise: stay below unless they would pass parentBounds.bottom, then go above. For
	        // pointToY 50 and height 60, 50 - 60 - 12 < 0, so a reversed cloud goes below.
	        if(isReversed) {
		        if(pointToY - widgetHeight - tailLength < 0) {
		        	vDirection = 1;
		        	flipped = 1;
		        }
		        else {
		        	vDirection = -1;
		        	flipped = 0;
		        }
	        } else {
		        if(pointToY + widgetHeight + tailLength > parentBounds.bottom) {
		        	vDirection = -1;
		        	flipped = 0;
		        }
		        else {
		        	vDirection = 1;
		        	flipped = 1;
		        }
	        }
        }
        final Pair<Float, Float> point = calculateCloud(minX, maxX, pointToX, pointToY, widgetWidth, widgetHeight);
        
        // xPosition and yPosition come from the superclass and receive the top left corner
        // computed from the measured size, so the view needs to be measured before this runs.
        this.xPosition = point.first.floatValue();
        this.yPosition = point.second.floatValue();
	}
	
	@Override
	protected Path getIntersectionContour() {
		return intersectionPath;
	}

	public void measureUnspecified() {
		
		// Does nothing unless setTexts ran since the last pass; forceLayout marks the view so the
		// next layout pass re-runs onLayout with the new size.
		if (updated) {
			
			buildViewForMeasuring();
			forceLayout();
			measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			updated = false;
		}
	}
	
	@Override
	public boolean onPreDraw() {
		
		return super.onPreDraw();
	}

	public boolean isReversed() {
		return isReversed;
	}

	public void setReversed(boolean isReversed) {
		this.isReversed = isReversed;
	}

	public float getLeftMostXCoord() {
		return leftMostXCoord;
	}

	public void setLeftMostXCoord(float leftMostXCoord) {
		this.leftMostXCoord = leftMostXCoord;
	}

}
