/*
 * Extends the platform text view with two options read from XML attributes. One is a typeface
 * chosen by an integer (1 thin, 2 bold, anything else light) and loaded from the app's font
 * assets. The other is a fit mode that rescales the text size during measurement so the text spans
 * half the display width. The constructors read both attributes before calling intiTypeFace, since
 * that method reads typeFace; the one-argument constructor keeps the defaults, light and no
 * fitting.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import org.slf4j.LoggerFactory;

public class TextView extends android.widget.TextView {
    /**
     * When true, onMeasure resizes the text; off by default.
     */
    boolean fit = false;
    int typeFace = 3;
	Paint paintObject=new Paint();	// to recalculate correct size font
	/**
	 * Reused across measure passes to hold the display size.
	 */
	private final Point displaySize = new Point();
	
	public TextView(Context context) {
		super(context);
		intiTypeFace(context);
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TextView,
                0, 0);
        
        // Recycling in finally releases the TypedArray even if reading an attribute throws.
        try {
            this.fit = a.getBoolean(R.styleable.TextView_setTextToBox, false);
            this.typeFace = a.getInteger(R.styleable.TextView_set_roboto_type, 3);
        } finally {
            a.recycle();
        }
        intiTypeFace(context);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TextView,
                0, 0);
        
        try {
            this.fit = a.getBoolean(R.styleable.TextView_setTextToBox, false);
            this.typeFace = a.getInteger(R.styleable.TextView_set_roboto_type, 3);
        } finally {
            a.recycle();
        }
        intiTypeFace(context);
	}
	
	/**
	 * Takes effect on the next measure pass, as only onMeasure reads the flag.
	 */
	public void setTextToBox(boolean value) {
		this.fit = value;
	}
	
	private void intiTypeFace(Context context) {
		// A missing or unreadable font asset is logged, and the view keeps its current typeface.
		try {
			if (typeFace==1) {
		        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf"));
			} else if (typeFace==2) {
			    this.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf"));
			} else {
                // ligth is default.
		        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
		    }
		} catch (Exception e) {
			LoggerFactory.getLogger(TextView.class).error("Unable to load roboto thin type face.", e);
		}
    }

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (fit) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getSize(displaySize);

			// Target width is half the display width minus the horizontal padding
			float width = displaySize.x * 0.5f - getPaddingLeft() - getPaddingRight();
			
			String text = getText().toString();
			// Text is measured at a reference size of 10 px, then scaled by the ratio of target
			// width to measured width. Example: a 1080 px display with 20 px padding on each side
			// gives width 500; if the text measures 250 px at size 10, percentage is 2, so the
			// size becomes twice 10 px expressed in sp.
			float currteSize=10.0f;
			paintObject.setTypeface(this.getTypeface()); 
			paintObject.setTextSize(currteSize);
			float textWidth = paintObject.measureText(text);
			// desired width of textview, width of text
			float percentage= width/textWidth;
			// Skips resizing for empty text, where textWidth is 0 and the ratio is meaningless,
			// and when the padding leaves no positive width.
			if (textWidth>0.0f && percentage>0.0f) {
				// convert to sp
				currteSize=Utils.pixelsToSp(getContext(), currteSize);
				currteSize*=percentage;
				setTextSize(currteSize);
			}
			LoggerFactory.getLogger(TextView.class).error("TEXT '{}'", text);
			LoggerFactory.getLogger(TextView.class).error("width of textview={} ", width);
			LoggerFactory.getLogger(TextView.class).error("width of text={} ", textWidth);
			LoggerFactory.getLogger(TextView.class).error("percentage={} ", percentage);
		}
	}
}
