package com.fl.light.ui.views;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

    // Measured and laid out twice at x, y in its parent, as a layout pass may do, then drawn.
    static Bitmap draw(View view, int x, int y) {
        for (int pass = 0; pass < 2; pass++) {
            view.forceLayout();
            int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
            view.measure(size, size);
            view.layout(x, y, x + 200, y + 200);
        }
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
        MyAFView plainBars = new MyAFView(context);
        plainBars.count = 20;
        View[] views = {new MaskFilterView(context), bars, new MyGradientView(context), arc,
                new NoScrollViewPager(context), new WheelRecyclerView(context), new WheelView(context), plainBars};
        for (View view : views) {
            draw(view, 0, 0);
        }
        // The mask's blurred white circle in the middle, the gradient's black fill and the arc's
        // bar show.
        assertTrue(draw(views[0], 0, 0).getPixel(100, 100) != 0);
        assertTrue(draw(views[2], 0, 0).getPixel(100, 100) != 0);
        Bitmap arcBitmap = draw(arc, 0, 0);
        boolean drawn = false;
        for (int x = 0; x < 200 && !drawn; x += 4) {
            for (int y = 0; y < 200 && !drawn; y += 4) {
                drawn = arcBitmap.getPixel(x, y) != 0;
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void viewsAwayFromTheParentOriginDrawAsAtIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The mask's circle stays in the middle of the view.
        assertTrue(draw(new MaskFilterView(context), 200, 200).getPixel(100, 100) != 0);
        // The wheel turns its items about its own middle.
        WheelRecyclerView wheel = new WheelRecyclerView(context);
        wheel.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        wheel.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(50, 120));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.itemView.setBackgroundColor(position % 2 == 0 ? Color.RED : Color.BLUE);
            }

            @Override
            public int getItemCount() {
                return 9;
            }
        });
        assertTrue(draw(wheel, 0, 0).sameAs(draw(wheel, 60, 40)));
    }
}
