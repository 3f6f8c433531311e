/*
 * Draws a bitmap warped onto the four points that PolygonView supplies, so the image follows the
 * polygon's shape. setCurrentBitmap stores the bitmap and asks for a redraw; onDraw builds a
 * perspective matrix from the bitmap's corners to those points.
 */
package com.renlevel.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

public class PolygonBitmapView extends PolygonView {

    private Paint mPaint;
    private Bitmap currentBitmap;

    public PolygonBitmapView(Context context) {
        super(context);
        mPaint = new Paint();
    }

    public PolygonBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    public PolygonBitmapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
    }

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public void setCurrentBitmap(Bitmap currentBitmap) {
        // invalidate only schedules a redraw, so the bitmap assigned after it still reaches the
        // next onDraw.
        invalidate();
        this.currentBitmap = currentBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Matrix matrix = new Matrix();
        // With no bitmap nothing is drawn; the source corners run top-left, top-right,
        // bottom-right, bottom-left, and the destination holds four x,y pairs in that order.
        if (currentBitmap != null) {
            // Map the bitmap's corners onto the polygon's four points
            matrix.setPolyToPoly(new float[] {
                    0, 0, currentBitmap.getWidth(),
                    0, currentBitmap.getWidth(), currentBitmap.getHeight(),
                    0, currentBitmap.getHeight()
            }, 0, getFloatArrayofPoints(), 0, 4);
            canvas.drawBitmap(currentBitmap, matrix, mPaint);
        }
    }
}
