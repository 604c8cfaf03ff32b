/*
 * Takes the width it is offered and sets the height to width / RATIO, ignoring the height spec and
 * the image's own size.
 */
package com.sellatia.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width at a fixed width to height ratio (1, a square).
 */
public class RatioImageView extends ImageView {
    private static final float RATIO = 1f;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // super.onMeasure is never called; with width 300 the height is 300, and a RATIO of 2
        // would give 150.
        setMeasuredDimension(width, (int) (width / RATIO));
    }
}
