/*
 * Base Android view for widgets that keep their own x/y position, a fixed size that does not
 * scale, and an update flag. Subclasses read and write these protected fields directly, and
 * forceWidget sets the flag to true. Nothing in this class sets the flag to false, so clearing it
 * after an update is left to subclasses.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractWidget extends View {

    /**
     * Starts true, so a newly built widget already counts as needing an update.
     */
    protected boolean updated = true;

    /*x-position of the widget*/
    protected float xPosition;

    /*y-position of the widget*/
    protected float yPosition;

    /*Constant width i.e. not scaling*/
    protected int constantWidth;

    /*Constant height i.e. not scaling*/
    protected int constantHeight;

    public AbstractWidget(Context context) {
        super(context);
    }

    public AbstractWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getxPosition() {
        return xPosition;
    }

    public void setxPosition(float xPosition) {
        this.xPosition = xPosition;
    }

    public float getyPosition() {
        return yPosition;
    }

    public void setyPosition(float yPosition) {
        this.yPosition = yPosition;
    }

    public int getConstantWidth() {
        return constantWidth;
    }

    public void setConstantWidth(int constantWidth) {
        this.constantWidth = constantWidth;
    }

    public int getConstantHeight() {
        return constantHeight;
    }

    public void setConstantHeight(int constantHeight) {
        this.constantHeight = constantHeight;
    }

    /**
     * Mark the widget as needing an update
     */
    public void forceWidget() {
        // Only sets the flag; it does not invalidate or redraw the view itself.
        updated = true;
    }

}
