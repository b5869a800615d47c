/*
 * Fills the whole view twice with radial-gradient paints, one centered above the middle and one
 * below it. onMeasure stores the spec sizes in width and height, and onDraw uses them as the
 * bounds of both rectangles.
 */
package com.fl.light.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 两层径向渐变绘制的View
 */

public class MyGradientView extends View {
    public Paint topPaint;
    public Paint bottomPaint;
    public RadialGradient topGradient;
    public RadialGradient bottomGradient;
    public int width;
    public int height;

    public MyGradientView(Context context) {
        this(context,null);
    }

    public MyGradientView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MyGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        topPaint=new Paint();
        topPaint.setAntiAlias(true);
        topPaint.setStyle(Paint.Style.FILL);
        bottomPaint=new Paint();
        bottomPaint.setAntiAlias(true);
        bottomPaint.setStyle(Paint.Style.FILL);
        // width and height are still 0 here, so the centers stay at (0,-200) and (0,200) with
        // radius 600. With black at both ends, each shader paints solid black.
        topGradient=new RadialGradient(width/2,height/2-200,600,Color.BLACK,Color.BLACK, Shader.TileMode.CLAMP);
        bottomGradient=new RadialGradient(width/2,height/2+200,600,Color.BLACK,Color.BLACK, Shader.TileMode.CLAMP);
        topPaint.setShader(topGradient);
        bottomPaint.setShader(bottomGradient);

    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0,0,width,height,topPaint);
        // This rectangle is drawn second, so the bottom layer covers the top one wherever it is
        // opaque.
        canvas.drawRect(0,0,width,height,bottomPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is taken whatever the mode, so under AT_MOST, as with wrap_content, the
        // view takes all the space offered.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        width=widthSize;
        height=heightSize;
        setMeasuredDimension(widthSize, heightSize);
    }
}
