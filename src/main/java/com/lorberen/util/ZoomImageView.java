/*
 * An ImageView that sends every touch to a ScaleGestureDetector and applies each pinch step to a
 * single Matrix it keeps. Until the first pinch the view keeps the scale type set in its layout.
 * The first step copies the matrix that scale type produced and switches to MATRIX, so every later
 * step builds on the picture as currently shown.
 */
package com.lorberen.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture grows or shrinks with a two-finger pinch, around the point between the fingers.
 */
public class ZoomImageView extends ImageView {
    /**
     * Holds the picture's total transform across pinches; each step is multiplied into it and none
     * resets it.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector detector;

    public ZoomImageView(Context context) {
        // Delegates, so code-built and layout-built views set up the detector the same way.
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (getScaleType() != ScaleType.MATRIX) { //从当前的适配位置开始缩放
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Scale factors compound: a pinch step of 1.5 followed by one of 2 leaves the
                // picture at 3 times its starting size, with the point between the fingers held
                // still.
                matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning true claims the whole gesture, so the following move and up events reach the
        // detector; no click is handled.
        return true;
    }
}
