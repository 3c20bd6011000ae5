/*
 * Draws a circular progress indicator: a full ring in ringColor, with an arc in progressColor over
 * it. The arc starts at 12 o'clock and sweeps clockwise in proportion to progress over
 * maxProgress. Each setter stores its value and posts a redraw, and onDraw rebuilds both shapes
 * from the current fields. A single Paint is shared by both drawing steps.
 */
package com.dravelin.ivs.easy.view;

import app.core.ResourceLookup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度条
 */
public class RoundProgressBarView extends View {
    private Context context;

    /**
     * 画笔对象
     */
    private Paint mPaint;
    //圆环的颜色
    private int ringColor;
    //圆环的宽度
    private int ringWidth;
    //圆环进度的颜色
    private int progressColor;
    //当前进度
    private int progress;

    private int maxProgress;

    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so -90 makes the arc begin at 12
     * o'clock.
     */
    private int startAngle = -90;

    private int width;

    public RoundProgressBarView(Context context) {
        this(context, null);
    }

    public RoundProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBarView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // These hard-coded values stay in effect if the resource lookup below throws, since the
        // catch only prints the trace.
        ringWidth = 10;
        progress = 0;
        maxProgress = 100;
        ringColor = 0xFFdddddd;
        progressColor = 0xFF4484e7;

        try {
            //从资源中获取解析界面定义的值
            Resources resources = context.getResources();//得到应用的资源
            ringColor = resources.getColor(ResourceLookup.getResourceId(context, "color", "progressNormalColor"));
            progressColor = resources.getColor(ResourceLookup.getResourceId(context, "color", "progressLoopingColor"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        setPaint();
    }

    /**
     * 初始化画笔一些属性
     */
    private void setPaint() {
        // The one paint is shared by drawOuterCircle and drawProgress; each sets style, colour and
        // stroke width itself before drawing, so neither depends on the other's settings.
        mPaint = new Paint();
        //抗锯齿
        mPaint.setAntiAlias(true);
    }

    /**
     * 绘制进度
     * 注意：使用canvas的方法画弧，角度，以及角度的值从哪里开始画起；
     *
     * @param canvas
     * @param centerX
     * @param centerY
     */
    private void drawProgress(Canvas canvas, int centerX, int centerY) {
        // The radius is shrunk by half the stroke so the stroke, centred on the circle, ends at
        // the view edge. Example: width 200 and ringWidth 10 give radius 95, with the stroke
        // spanning 90 to 100 from the centre.
        int radius = getWidth() / 2 - ringWidth / 2;
        mPaint.setColor(progressColor);
        mPaint.setStrokeWidth(ringWidth);
        mPaint.setStyle(Paint.Style.STROKE);//描边
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX
                + radius, centerY + radius);
        // Example: progress 25 of 100 gives 90°, an arc from 12 o'clock to 3 o'clock. maxProgress
        // must be positive for this to be a finite angle.
        float sweep = (float) (progress * 360.0 / maxProgress);
        //RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint
        canvas.drawArc(oval, startAngle, sweep, false, mPaint);
    }

    /**
     * 外层的封闭的圆圈
     *
     * @param canvas
     * @param centerX
     * @param centerY
     */
    private void drawOuterCircle(Canvas canvas, int centerX, int centerY) {
        int radius = getWidth() / 2 - ringWidth / 2;
        mPaint.setStyle(Paint.Style.STROKE);
        //设置画笔的颜色
        mPaint.setColor(ringColor);
        //设置圆环的宽度
        mPaint.setStrokeWidth(ringWidth);
        //圆心坐标和半径
        canvas.drawCircle(centerX, centerY, radius, mPaint);
    }

    private int dip2px(int value) {
        //px = dp * (dpi / 160)
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = this.getMeasuredWidth();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both centre coordinates come from the width, so the ring sits in the top width-by-width
        // square of the view.
        int center = getWidth() / 2;
        drawOuterCircle(canvas, center, center);
        drawProgress(canvas, center, center);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped to 0..maxProgress before storing. Example: 150 with a
        // max of 100 is stored as 100, and -5 is stored as 0.
        if (progress < 0) {
            progress = 0;
        } else if (progress > maxProgress) {
            progress = maxProgress;
        }
        this.progress = progress;
        postInvalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        postInvalidate();
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
        postInvalidate();
    }

    public void setRingWidth(int ringWidth) {
        this.ringWidth = ringWidth;
        postInvalidate();
    }

    public void setMaxProgress(int maxProgress) {
        // The stored progress is not re-clamped here, so a progress above a newly lowered maximum
        // draws more than a full turn.
        this.maxProgress = maxProgress;
        postInvalidate();

    }





}
