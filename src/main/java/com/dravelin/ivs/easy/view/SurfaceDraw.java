/*
 * Draws a green face rectangle on a transparent SurfaceView kept above the rest of the window, so
 * it overlays a camera preview. Each drawFace call locks the surface and wipes the previous frame.
 * If a face is present, it maps the face coordinates onto the canvas, mirroring them horizontally
 * when asked, and draws them as a rectangle outline. The frame-to-canvas factor comes from
 * setScale when that was given a positive value; otherwise it is derived from the canvas size
 * against a 480×640 frame.
 */
package com.dravelin.ivs.easy.view;

import app.core.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravelin.ivs.alg.FaceQuality;
import com.dravelin.ivs.alg.FaceType;

public class SurfaceDraw extends SurfaceView {
    private static String TAG = SurfaceDraw.class.getSimpleName();
    protected SurfaceHolder holder;

    private Paint rectPaint;
    private Paint pointPaint;
    private float density;
    private float scale;


    public SurfaceDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SurfaceDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SurfaceDraw(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        holder = getHolder();
        // A transparent surface format placed on top of the window lets the views underneath stay
        // visible wherever nothing is drawn.
        holder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);//置于窗口最上层
        //rect
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(Color.GREEN);
        //point
        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.GREEN);

        // Screen density is kept so the stroke width below works out to 2 dp on any screen.
        density = ScreenUtils.getScreenDensity(context);

    }

    /**
     * The preview-to-view scale; once set, drawFace uses it instead of guessing from a 480x640
     * frame.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    //isHorizontalReverse为true时水平镜像绘制人脸框
    public void drawFace(FaceQuality face, boolean isHorizontalReverse) {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT);
                // drawColor with a transparent colour blends over the old pixels and leaves the
                // previous rectangle in place. Painting the whole canvas in CLEAR mode erases it,
                // and SRC mode is then restored before the outline is drawn.
                rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(rectPaint);
                rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                //
                //  人脸框
                //
                //设置矩形的线宽
                rectPaint.setStrokeWidth(2 * density);
                //设置非填充
                rectPaint.setStyle(Paint.Style.STROKE);
                rectPaint.setAntiAlias(true);
                //
                // has face
                //
                if (face.faceType != FaceType.HS_FACE_TYPE_NULL) {
                    //
                    // 480→640
                    //
                    float scaleX = canvas.getWidth() / 480.0f;
                    float scaleY = canvas.getHeight() / 640.0f;
                    //
                    //横屏
                    //
                    if (canvas.getWidth() > canvas.getHeight()) {
                        scaleX = canvas.getWidth() / 640.0f;
                        scaleY = canvas.getHeight() / 480.0f;
                    }
                    // The scale field starts at 0, so the guessed factors apply until setScale is
                    // called with a positive value, which then scales both axes equally.
                    if (scale > 0) {
                        scaleX = scaleY = scale;
                    }
                    //
                    //  人脸框计算
                    //
                    float faceLeft = face.x * scaleX;
                    float faceTop = face.y * scaleY;
                    float faceRight = face.width * scaleX + faceLeft;
                    float faceBottom = face.height * scaleY + faceTop;
                    if (isHorizontalReverse) {
                        //
                        //水平镜像注意人脸框坐标数据的翻转
                        //
                        faceLeft = canvas.getWidth() - (face.width + face.x) * scaleX;
                        faceRight = canvas.getWidth() - face.x * scaleX;
                    }
                    canvas.drawRect(faceLeft, faceTop, faceRight, faceBottom, rectPaint);
                }
            }
            holder.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            // If drawing throws after the lock succeeded, the canvas is still posted here so the
            // surface is not left locked for later calls.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

}
