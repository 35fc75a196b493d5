package com.lorberen.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie of three arcs (still to do, done, wrong), each given as a start angle and a sweep in degrees
 * and drawn in its own colour.
 */
public class MyCustomView extends View {
    private static final int[] COLOURS = {0xFF7EC3CA, 0xFF8BC34A, 0xFFF06060};
    private final int[][] arcs = new int[3][2];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public MyCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanDoArc(int start, int sweep) {
        setArc(0, start, sweep);
    }

    public void setDoneArc(int start, int sweep) {
        setArc(1, start, sweep);
    }

    public void setWrongArc(int start, int sweep) {
        setArc(2, start, sweep);
    }

    private void setArc(int i, int start, int sweep) {
        arcs[i][0] = start;
        arcs[i][1] = sweep;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        oval.set(0, 0, size, size);
        for (int i = 0; i < arcs.length; i++) {
            paint.setColor(COLOURS[i]);
            canvas.drawArc(oval, arcs[i][0], arcs[i][1], true, paint);
        }
    }
}
