/*
 * Draws a RecyclerView's children as if they sit on a drum that turns about the vertical axis, so
 * each item tilts and recedes the farther its center lies from the view's center along x. The
 * constructors run init to fix the geometry, and onLayout records the view's bounds. drawChild
 * reads both to build a Camera transform for each child before handing the child to the normal
 * drawing path.
 */
package com.fl.light.ui.views.wh;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.fl.light.R;

public class WheelRecyclerView extends RecyclerView {
    public int visibleCount;
    public int itemHeight;
    public float anglePerItem;
    public float radius;
    public Camera camera;
    public Matrix matrix;
    public Rect bounds;

    public WheelRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public WheelRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public WheelRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public final boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        Rect rect = new Rect(
                child.getLeft(),
                child.getTop(),
                child.getRight(),
                child.getBottom());
        float fullRotate = (rect.exactCenterX() - centerX);
        // Each itemHeight of horizontal offset adds anglePerItem degrees, and the next line clamps
        // the result to ±90. With itemHeight 100 and anglePerItem 180/7, a child 100 px right of
        // center turns about 25.7°.
        float rotate = anglePerItem * fullRotate / itemHeight;
        rotate = Math.abs(rotate) < 90 ? rotate : Math.signum(rotate) * 90;
        // Moves the child from its flat offset to its projected place on the drum,
        // radius·sin(rotate). In the example above this is 100 − 222.8·0.434 ≈ 3.3 px back toward
        // the center.
        float translateX = fullRotate - radius * (float) Math.sin(Math.toRadians(rotate));

        int saveCount = canvas.save();
        canvas.translate(-translateX, 0);
        camera.save();
        // Pushes the child away by the drum's depth at that angle before rotating: 222.8·(1 − cos
        // 25.7°) ≈ 22 px in the example.
        camera.translate(0, 0, (float) (radius * (1 - Math.cos(Math.toRadians(rotate)))));
        camera.rotateY(rotate);
        camera.getMatrix(matrix);
        camera.restore();
        float targetX, targetY;
        targetX = rect.exactCenterX();
        targetY = centerY;
        // Shifting to the origin first and back afterwards makes the rotation turn about the
        // child's own center rather than the canvas origin.
        matrix.preTranslate(-targetX, -targetY);
        matrix.postTranslate(targetX, targetY);
        canvas.concat(matrix);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        return result;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // drawChild reads bounds, so they are set on every layout pass, in this view's own
        // coordinates as its children's are.
        bounds.set(0, 0, r - l, b - t);
    }

    public final void init(Context context) {
        camera = new Camera();
        matrix = new Matrix();
        bounds = new Rect();
        visibleCount = 3;
        itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.wheel_item_height);
        // Splits 180° over visibleCount·2+1 slots, which gives 180/7 ≈ 25.7° for three. radius is
        // then the arc length of one item over that angle: itemHeight·7/π ≈ 2.23·itemHeight.
        anglePerItem = (float) 180 / (visibleCount * 2 + 1);
        radius = (float) (itemHeight * 180.0 / (anglePerItem * Math.PI));
        camera.setLocation(0, 0, -4.0f * 8);
    }

}
