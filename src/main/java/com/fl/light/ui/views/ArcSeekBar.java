/*
 * Draws a 270 degree arc seek bar: a faint full-length track, a gradient progress stroke, an
 * optional tick ring and percent label, and a round thumb. The centre, radius, arc rectangle and
 * gradient are computed in onSizeChanged, so drawing and touch need the view to be laid out first.
 * A touch starts only on the ring and maps the finger's angle to 0..100. Every change, from code
 * or from the user, goes through changeProgress, which skips repeats and notifies the listener.
 */
package com.fl.light.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar bent into a 270 degree arc, open at the bottom; progress runs 0..100 clockwise from
 * the lower left end.
 */
public class ArcSeekBar extends View {

    /**
     * The callbacks mirror SeekBar's: start and stop bracket a drag begun on the ring, and each
     * progress change says whether the user made it.
     */
    public interface OnChangeListener {
        void onProgressChanged(ArcSeekBar bar, int progress, boolean fromUser);

        void onStartTrackingTouch(ArcSeekBar bar);

        void onStopTrackingTouch(ArcSeekBar bar);
    }

    /**
     * Angles are canvas degrees, clockwise from the positive x axis: 135 is lower left and 135 +
     * 270 = 405, i.e. 45, is lower right, which leaves a 90 degree gap at the bottom.
     */
    static final float START_ANGLE = 135f;
    static final float SWEEP_ANGLE = 270f;

    public int progress;
    public boolean showTick;
    public boolean showPercentText;
    public int startColor = Color.GRAY;
    public int endColor = Color.WHITE;
    public int thumbColor = Color.WHITE;
    public OnChangeListener listener;
    /**
     * True only between an ACTION_DOWN that hit the ring and the next up or cancel; moves change
     * progress only while it is set.
     */
    public boolean tracking;
    public float centerX;
    public float centerY;
    public float radius;
    /**
     * Eight dp in pixels; it sets the stroke, the thumb radius, the ring margin and the touch
     * tolerance.
     */
    public final float strokeWidth;
    public final RectF arcRect = new RectF();
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 8 * density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        tickPaint.setStrokeWidth(density);
        tickPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setShowTick(boolean showTick) {
        this.showTick = showTick;
        invalidate();
    }

    public void setShowPercentText(boolean showPercentText) {
        this.showPercentText = showPercentText;
        invalidate();
    }

    public void setProgressColor(int startColor, int endColor, int thumbColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.thumbColor = thumbColor;
        // The shader is rebuilt because a SweepGradient fixes its colours when it is constructed.
        updateShader();
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    // Like SeekBar.setProgress: clamped to 0..100, and the listener hears a change with fromUser false.
    public void setProgress(int progress) {
        // E.g. 150 becomes 100 and -5 becomes 0.
        changeProgress(Math.max(0, Math.min(100, progress)), false);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    void changeProgress(int value, boolean fromUser) {
        // A repeated value returns here, so it causes no redraw and no callback, as when a drag
        // stays within one percent step.
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, value, fromUser);
        }
    }

    // The gradient runs from the start colour at the arc's start to the end colour at its end, and
    // back across the gap so the round cap at the start keeps the start colour.
    void updateShader() {
        // Stops are fractions of a full turn: the end colour sits at 270 / 360 = 0.75, and the
        // colour fades back to the start colour by 1.0.
        SweepGradient gradient = new SweepGradient(centerX, centerY, new int[] {startColor, endColor, startColor},
                new float[] {0f, SWEEP_ANGLE / 360f, 1f});
        Matrix matrix = new Matrix();
        // A SweepGradient begins at 0 degrees, so rotating it by 135 about the centre lines stop 0
        // up with the arc's start.
        matrix.setRotate(START_ANGLE, centerX, centerY);
        gradient.setLocalMatrix(matrix);
        progressPaint.setShader(gradient);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // E.g. a 300 x 200 px view at density 2 has stroke 16, centre (150, 100) and radius 100 -
        // 24 = 76.
        centerX = w / 2f;
        centerY = h / 2f;
        // Room is left for the thumb, whose radius is the stroke width.
        radius = Math.min(w, h) / 2f - strokeWidth * 1.5f;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // E.g. progress 50 sweeps 135 degrees and ends at 270, straight up.
        float sweep = SWEEP_ANGLE * progress / 100f;
        // The full track is drawn first, then the progress stroke is drawn over it from the same
        // start angle.
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, backgroundPaint);
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        if (showTick) {
            // One tick each 10%, just inside the arc.
            for (int i = 0; i <= 10; i++) {
                double a = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / 10f);
                // Ticks span 1.5 to 1 stroke widths inside the arc's centre line, so they clear
                // the stroke's inner edge, which lies half a width in.
                float inner = radius - strokeWidth * 1.5f;
                float outer = radius - strokeWidth;
                canvas.drawLine(centerX + inner * (float) Math.cos(a), centerY + inner * (float) Math.sin(a),
                        centerX + outer * (float) Math.cos(a), centerY + outer * (float) Math.sin(a), tickPaint);
            }
        }
        // The thumb sits on the arc's centre line at the progress end, and its radius equals the
        // stroke width.
        double a = Math.toRadians(START_ANGLE + sweep);
        thumbPaint.setColor(thumbColor);
        canvas.drawCircle(centerX + radius * (float) Math.cos(a), centerY + radius * (float) Math.sin(a),
                strokeWidth, thumbPaint);
        if (showPercentText) {
            // Shifting the baseline by half of ascent plus descent centres the text vertically on
            // centerY, since ascent is negative.
            canvas.drawText(progress + "%", centerX, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch within two stroke widths of the arc's line grabs it.
                if (Math.abs(Math.hypot(dx, dy) - radius) > strokeWidth * 2) {
                    // Returning false on the down event means the view takes no part in this
                    // gesture, so its later events do not come here.
                    return false;
                }
                tracking = true;
                // A scrolling parent must not take the drag; a detached bar has no parent.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // Claiming the down event is what lets this gesture's move, up and cancel events
                // reach the view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // Angle from the arc's start, clockwise; a touch in the gap goes to the nearer end.
                    float angle = ((float) Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE + 720f) % 360f;
                    // Adding 720 keeps the value positive, since atan2 gives -180..180. A touch
                    // straight right gives (0 - 135 + 720) % 360 = 225. A touch straight down
                    // gives 315, which is more than 270 but not past the gap's midpoint of 315, so
                    // it snaps to 270.
                    if (angle > SWEEP_ANGLE) {
                        angle = angle > SWEEP_ANGLE + (360f - SWEEP_ANGLE) / 2 ? 0f : SWEEP_ANGLE;
                    }
                    // The angle is rounded as a share of the 270 degree sweep; e.g. 225 gives 83
                    // and 135 gives 50.
                    changeProgress(Math.round(angle * 100 / SWEEP_ANGLE), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stop is reported only for a drag that reported a start.
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        // Other actions, such as a second pointer, go to View's default handling.
        return super.onTouchEvent(event);
    }
}
