/*
 * Draws a check mark that grows along its own path. startTickAnim animates a fraction from 0 to 1
 * over 500 ms, and each update redraws the view, so onDraw strokes only that fraction of the mark.
 * The shape and the stroke width scale with the view's current size.
 */
package com.dravelin.ivs.easy.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * 动作通过的对勾动画
 */
public class HookAnimationView extends View {
    private Paint mTickPaint;
    private float mProgress = 0f; // 对勾已画出的比例 0-1
    private ValueAnimator mTickAnimator;

    public HookAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickPaint.setColor(Color.GREEN);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 对勾从左端逐渐画出
     */
    public void startTickAnim() {
        // Cancelling the old animator on a repeated call keeps two animators from writing
        // mProgress at once.
        if (mTickAnimator != null) {
            mTickAnimator.cancel();
        }
        mTickAnimator = ValueAnimator.ofFloat(0f, 1f);
        mTickAnimator.setDuration(500);
        mTickAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                // invalidate triggers onDraw, which then uses the new fraction.
                invalidate();
            }
        });
        mTickAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // For a 120x96 view the stroke is 96 / 12 = 8 px wide.
        mTickPaint.setStrokeWidth(Math.min(w, h) / 12f);
        Path tick = new Path();
        // Points are fractions of the size. For a 100x100 view the mark runs from (25,50) down to
        // (45,70) and then up to (75,30).
        tick.moveTo(w * 0.25f, h * 0.5f);
        tick.lineTo(w * 0.45f, h * 0.7f);
        tick.lineTo(w * 0.75f, h * 0.3f);
        PathMeasure measure = new PathMeasure(tick, false);
        Path drawn = new Path();
        // Copies only the first mProgress of the length into drawn. At 0 nothing is drawn, and at
        // 1 the whole mark is drawn.
        measure.getSegment(0, measure.getLength() * mProgress, drawn, true);
        canvas.drawPath(drawn, mTickPaint);
    }
}
