/*
 * Holds a row of bars whose heights are random and scaled between a floor and the view's mid line.
 * onSizeChanged records the mid line and gives the paint a linear gradient. setStrength turns a
 * strength into a floor, builds a random rise-and-fall profile and writes it into the bars, then
 * asks for a redraw. Because the floor and heights scale with midHeight, they stay 0 until a size
 * has been set. onDraw adds nothing beyond View's own drawing.
 */
package com.fl.light.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.fl.light.bean.AfFLBean;

import java.util.ArrayList;
import java.util.Arrays;

public class MyAFView extends View {
    public Paint paint;
    public int startColor;
    public int endColor;
    public final boolean animated = true;
    public int midHeight;
    public int gradientEndX;
    public ArrayList<AfFLBean> beans;// 前景数据
    public int count;// 柱子个数
    public int offsetX;// 柱子偏移位置
    public int level = 0;
    public double minStrength = 0;
    public ArrayList<Double> values = new ArrayList<>();

    public int[] colors={
            Color.rgb(150,0,255),
            Color.rgb(255,0,255),
            Color.rgb(255,255,0),
            Color.rgb(0,255,0),
            Color.rgb(255,0,255)
    };

    public MyAFView(Context context) {
        super(context);
        init(context, null);
    }

    public MyAFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyAFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        paint = new Paint();
        // 前景数据
        beans = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double  x=Math.random();
            // Random values below 0.9 are raised to 0.9, so each bar starts at 90 to 100 percent
            // of midHeight.
            if(x<0.9){
                x=0.9;
            }
            beans.add(new AfFLBean(false,midHeight*x));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = getWidth();// 总宽
        int height = getHeight();// 总高
        this.midHeight = height / 2;// 中线
        // The gradient ends one bar width plus offsetX from the left. For width 1000, count 10 and
        // offsetX 0 it runs from (0,0) to (100, midHeight), and MIRROR repeats it back and forth
        // across the rest of the view.
        gradientEndX = width / count + this.offsetX;
        // 渐变
        paint.setShader(new LinearGradient(0, 0,
                gradientEndX, this.midHeight, startColor, endColor,
                Shader.TileMode.MIRROR));

    }

    /**
     * A higher strength gives a lower floor. For example, midHeight 200 and strength 8 give level 8
     * and minStrength 60.
     */
    public void  setStrength(int strength){
        // Each lower strength band raises the floor toward midHeight, from 10 percent at 10 or
        // more to 95 percent at 2 or less. Every band sets level to at least 3.
        if(strength>=10){
            this.level=10;
            this.minStrength=this.midHeight*0.1;

        }else if(strength<10&&strength>=9){
            this.level=9;
            this.minStrength=this.midHeight*0.2;
        }else if(strength<9&&strength>=8){
            this.level=8;
            this.minStrength=this.midHeight*0.3;
        }else if(strength<8&&strength>=7){
            this.level=7;
            this.minStrength=this.midHeight*0.4;
        } else if(strength<7&&strength>=6){
            this.level=7;
            this.minStrength=this.midHeight*0.5;
        }else if(strength<6&&strength>=5){
            this.level=6;
            this.minStrength=this.midHeight*0.6;
        }else if(strength<5&&strength>=4){
            this.level=5;
            this.minStrength=this.midHeight*0.7;
        }else if(strength<4&&strength>=3){
            this.level=5;
            this.minStrength=this.midHeight*0.8;
        }else if(strength<3&&strength>=2){
            this.level=4;
            this.minStrength=this.midHeight*0.9;
        } else if(strength<=2){
            this.level=3;
            this.minStrength=this.midHeight*0.95;
        }
        ArrayList<Double> levelValues = new ArrayList<>();
        if (this.level > 0) {
            int total = 10;
            // 随机数据个数，至少为3
            int count = (int) (Math.random() * total);
            count = count < 3 ? 3 : count;
            double[] doubleArray = new double[count];
            // 数据随机
            for (int i = 0; i < doubleArray.length; i++) {
                doubleArray[i] = Math.random();
            }
            // 产生水平拟合数据
            Arrays.sort(doubleArray);
            // The ascending copy followed by the descending copy gives 2*count values that rise to
            // the largest sample, hold it twice in the middle and fall again, e.g.
            // 0.2,0.5,0.8,0.8,0.5,0.2.
            for (int i = 0; i < doubleArray.length; i++) {
                levelValues.add(doubleArray[i]);
            }
            // 排序数据上下翻转
            for (int i = doubleArray.length - 1; i >= 0; i--) {
                levelValues.add(doubleArray[i]);
            }
        }
        values = levelValues;

        // 数据拟合
        for (int i = 0; i < values.size(); i++) {

            // If there are fewer bars than values, get throws and that index is skipped. Bars past
            // the end of values keep their earlier strength and isShow.
            try {
                // Maps each value from [0,1) onto [minStrength, midHeight). With midHeight 200,
                // floor 60 and value 0.5 the bar is 60+0.5*140 = 130.
                beans.get(i).strength = minStrength+ values.get(i) * (midHeight - minStrength);
                beans.get(i).isShow=true;
            } catch (Exception e) {
            }

        }


        invalidate();
    }
}
