/*
 * Clips the children's drawing to a rounded rectangle the size of the view; the path is rebuilt on
 * each draw, so it follows size changes.
 */
package com.sellatia.plugin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children are clipped to rounded corners of 8dp.
 */
public class CornersRelativeLayout extends RelativeLayout {
    /**
     * Reused across draws and reset before each use.
     */
    private final Path path = new Path();

    public CornersRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // 8dp in pixels: at density 2.0 the radius is 16px.
        float radius = 8 * getResources().getDisplayMetrics().density;
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // save and restore keep the clip to the children's drawing; the layout's own background is
        // drawn before dispatchDraw and stays unclipped.
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
