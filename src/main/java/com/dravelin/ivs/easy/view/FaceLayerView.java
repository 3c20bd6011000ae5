/*
 * Paints a full-view background colour, erases an oval hole in it and, above that hole, fills a
 * circle segment in a hint colour. Callers hand in the hole and hint rectangles through
 * drawHollowRect and drawHintRect. Those methods and updateBgColor only store state and post a
 * redraw, so they can be called off the UI thread. onDraw then paints everything in one pass.
 * Until a rectangle is set, its shape is simply skipped.
 */
package com.dravelin.ivs.easy.view;

import app.core.ResourceLookup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 外层显示层，背景色、中间镂空椭圆的实现
 */
public class FaceLayerView extends View {
    private Paint mColorPaint; // 颜色画笔
    private RectF mHollowRect; // 镂空区域的矩形
    private RectF mHintRect; // 提示信息的矩形

    private Paint mClearPaint; // 镂空画笔
    private Path mHintPath;
    private Paint mHintPaint;

    public FaceLayerView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FaceLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FaceLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // 背景色
        mColorPaint = new Paint();
        // The background colour is read from a colour resource looked up by name; updateBgColor
        // can replace it later.
        mColorPaint.setColor(getResources().getColor(ResourceLookup.getResourceId(context, "color", "viewBgColor")));
        mColorPaint.setStyle(Paint.Style.FILL);

        mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mClearPaint.setColor(Color.TRANSPARENT);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mBitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitPaint.setFilterBitmap(true);
        mBitPaint.setDither(true);

        mHintPaint = new Paint();
        mHintPaint.setColor(getResources().getColor(ResourceLookup.getResourceId(context, "color", "hintBgColor")));
        mHintPaint.setStyle(Paint.Style.FILL);

        mHintPath = new Path();

        // The drawable is cast to BitmapDrawable, and mFaceRect is only created when a bitmap
        // comes back, covering the whole image from (0,0) to its width and height.
        mFaceMask = ((BitmapDrawable) getResources().getDrawable(ResourceLookup.getResourceId(context, "drawable", "htjc_face_mask"))).getBitmap();
        mDestRect = new RectF();
        if (mFaceMask != null) {
            mFaceRect = new Rect(0, 0, mFaceMask.getWidth(), mFaceMask.getHeight());
        }
    }

    private RectF mDestRect; // 图片显示区域

    private Bitmap mFaceMask; //蒙版
    private Rect mFaceRect;
    private Paint mBitPaint; // 图片画笔

    public void drawHollowRect(RectF rect) {
        // The rectangle is kept by reference, not copied, and is only read on the next draw.
        mHollowRect = rect;
        postInvalidate();
    }

    public void drawHintRect(RectF rect) {
        mHintRect = rect;
        postInvalidate();
    }

    public void updateBgColor(int bgColor) {
        mColorPaint.setColor(bgColor);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //当bg使用
        canvas.drawColor(mColorPaint.getColor());

        //cut hollow rect
        if (mHollowRect != null) {
            // CLEAR mode erases the pixels under the oval to full transparency, so whatever lies
            // behind this view shows through the hole.
            canvas.drawOval(mHollowRect, mClearPaint);
        }

        if (mHintRect != null) {
            // The path is reused across frames, so it must be reset or arcs from earlier draws
            // would pile up.
            mHintPath.reset();
            // Angles run clockwise from 3 o'clock, so starting at -150° and sweeping 120° traces
            // the top of the oval from about 8 o'clock to 4 o'clock. Closing the path then joins
            // the two ends with a chord, giving a filled segment.
            mHintPath.addArc(mHintRect, -150, 120);
            mHintPath.close();
            canvas.drawPath(mHintPath, mHintPaint);
        }
    }

}
