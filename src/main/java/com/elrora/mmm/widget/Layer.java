package com.elrora.mmm.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.elrora.mmm.listener.InitializedListener;

/**
 * Overlay of widgets that a ContourWidget measures, lays out and draws by hand on its own canvas;
 * the layer is never attached to a window. Each widget is placed at its own x and y position, in
 * the host's coordinates, after it has been told to initialize. Invisible widgets are not drawn.
 */
public class Layer extends ViewGroup {

    public Layer(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * A detached widget gets no pre-draw callback from a window, so the layer calls it once the
     * widget has its place.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            AbstractWidget widget = (AbstractWidget) getChildAt(i);
            if (widget instanceof InitializedListener) {
                ((InitializedListener) widget).onInitialized();
            }
            int x = (int) widget.getxPosition();
            int y = (int) widget.getyPosition();
            widget.layout(x, y, x + widget.getMeasuredWidth(), y + widget.getMeasuredHeight());
            if (widget instanceof ViewTreeObserver.OnPreDrawListener) {
                ((ViewTreeObserver.OnPreDrawListener) widget).onPreDraw();
            }
        }
    }
}
