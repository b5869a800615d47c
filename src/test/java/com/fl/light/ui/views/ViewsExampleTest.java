package com.fl.light.ui.views;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fl.light.ui.views.wh.WheelRecyclerView;
import com.fl.light.ui.views.wh.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: each of the app's own controls built in a Robolectric context and drawn
 * to a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsExampleTest {

    static Bitmap draw(View view) {
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void eachViewDraws() {
        Context context = RuntimeEnvironment.getApplication();
        MyAFView bars = new MyAFView(context, null);
        bars.count = 20;
        ArcSeekBar arc = new ArcSeekBar(context);
        arc.setProgress(60);
        View[] views = {new MaskFilterView(context), bars, new MyGradientView(context), arc,
                new NoScrollViewPager(context), new WheelRecyclerView(context), new WheelView(context)};
        for (View view : views) {
            draw(view);
        }
        // The mask's blurred white circle, the gradient's black fill and the arc's bar show.
        // The mask centres its circle from the previous measure pass, here at the origin.
        assertTrue(draw(views[0]).getPixel(10, 10) != 0);
        assertTrue(draw(views[2]).getPixel(100, 100) != 0);
        Bitmap arcBitmap = draw(arc);
        boolean drawn = false;
        for (int x = 0; x < 200 && !drawn; x += 4) {
            for (int y = 0; y < 200 && !drawn; y += 4) {
                drawn = arcBitmap.getPixel(x, y) != 0;
            }
        }
        assertTrue(drawn);
    }
}
