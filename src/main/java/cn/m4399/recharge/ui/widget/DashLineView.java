/*
 * Draws one horizontal dashed line across the view's full width at its vertical middle. The paint
 * (1 dp stroke, colour from resources, 6 px dash and 4 px gap) is built once, and the path is
 * reused and reset on each draw.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 自定义虚线View
 *
 */
public class DashLineView extends View {

    private Paint mPaint;

    private Path path;

    /**
     * Only the (Context, AttributeSet) constructor exists, which is the one layout inflation
     * calls.
     */
    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(ResourceUtils.getColorId("m4399_rec_color_dash_line")));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ResourceUtils.dipToPx(1));
        // Intervals are in pixels: 6 drawn, 4 skipped, starting at phase 0.
        mPaint.setPathEffect(new DashPathEffect(new float[]{6.0f, 4.0f}, 0));
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer middle, e.g. a height of 9 gives y = 4.
        int y = getHeight() / 2;
        path.reset();
        path.moveTo(0, y);
        path.lineTo(getWidth(), y);
        canvas.drawPath(path, mPaint);
    }
}
