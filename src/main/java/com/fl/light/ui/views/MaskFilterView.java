/*
 * Draws one filled circle at the view's center with a blurred edge, plus a white ring around it
 * while checked. The setters store color, radius, blur style or checked state and then call
 * invalidate, and onDraw reads those fields on every pass. The center comes from the measured size
 * in onMeasure, so it follows the size from the last measure pass.
 */
package com.fl.light.ui.views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 屏幕蒙板View.
 */
public class MaskFilterView extends View {
    /**
     * Blur extent in pixels, used for every BlurMaskFilter built in initPaints and setBlurType.
     */
    public final int blurRadius = 30;// 模糊半径
    public int color = Color.WHITE;// 颜色
    public int radius =50; // 半径——宽度
    public int centerX;// 圆心X
    public int centerY;// 圆心Y
    public boolean checked = false;
    public Paint maskPaint;
    public Paint strokePaint;

    public MaskFilterView(Context context) {
        super(context);
        initPaints();
    }

    public MaskFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * 初始化画笔
     */
    public final void initPaints() {
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // Draws this view in software so the BlurMaskFilter on maskPaint takes effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        maskPaint.setColor(color);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10);
        strokePaint.setColor(Color.parseColor("#ffffff"));
        // SOLID keeps the inside of the circle opaque and blurs only outward; setBlurType can swap
        // this later.
        maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The color is reapplied on each pass, so setColor only has to store the field and
        // invalidate.
        maskPaint.setColor(color);
        canvas.drawCircle(centerX, centerY, radius, maskPaint);
        if(checked){
            // The stroke is centered on radius+5 and is 10 wide, so with radius 50 the ring covers
            // 50 to 60 and meets the edge of the filled circle.
            canvas.drawCircle(centerX, centerY, radius+5, strokePaint);

        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This runs before super.onMeasure, so it uses the size from the previous measure pass.
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        // Passing widthMeasureSpec for both dimensions makes the measured height follow the width
        // spec.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setBlurType(int type) {
        // Values 0 to 3 pick INNER, NORMAL, SOLID and OUTER; any other value keeps the current
        // filter but still redraws.
        if (type == 0) {
            maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.INNER));
        } else if (type == 1) {
            maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        } else if (type == 2) {
            maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));
        } else if (type == 3) {
            maskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER));
        }
        invalidate();
    }

    public void setChecked(boolean checked){
        this.checked=checked;
        invalidate();
    }

    /**
     * 改变mask颜色
     *
     * @param color
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /**
     * 改变mask半径
     *
     * @param width
     */
    public void setWidth(int width) {
        this.radius = width;
        invalidate();
    }

    /**
     * 获得当前颜色
     */
    public int getColor() {
        return color;
    }

}
