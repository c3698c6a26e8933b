/*
 * Draws WAVE_COUNT sine curves inside the view's padding and advances one shared phase by
 * PHASE_STEP after each frame. The single Path and Paint are reused for every wave of every frame.
 */
package com.sollatec.smartobd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A "working" indicator: draws sine waves whose phase moves on every frame. It animates by itself
 * while it is shown, since each drawn frame asks for the next one; hidden, it is not drawn and so
 * it stops.
 */
public class WaveFormView extends View {

    private static final int WAVE_COUNT = 3;
    private static final float PHASE_STEP = 0.15f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mPhase = 0;

    public WaveFormView(Context context) {
        super(context);
        init();
    }

    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels wide.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // This also guards the divisions by width below.
        if (width <= 0 || height <= 0) {
            return;
        }
        float centerY = getPaddingTop() + height / 2f;
        for (int wave = 0; wave < WAVE_COUNT; wave++) {
            // Each further wave is flatter, fainter and a little behind the one before.
            float amplitude = (height / 2f) * (1f - wave * 0.3f);
            float phase = mPhase - wave * 0.8f;
            mPaint.setAlpha(255 - wave * 70);
            mPath.reset();
            // A point is placed every 4 px; the last one is the last multiple of 4 that is not
            // past the width.
            for (int x = 0; x <= width; x += 4) {
                // Two periods across the width; the ends are pinned to the centre line.
                double angle = 4 * Math.PI * x / width + phase;
                float envelope = (float) Math.sin(Math.PI * x / width);
                float y = centerY + (float) (amplitude * envelope * Math.sin(angle));
                if (x == 0) {
                    mPath.moveTo(getPaddingLeft() + x, y);
                } else {
                    mPath.lineTo(getPaddingLeft() + x, y);
                }
            }
            canvas.drawPath(mPath, mPaint);
        }
        // Wrapped at 2π so the float stays small; at 0.15 rad a frame, a full cycle takes about 42
        // frames.
        mPhase = (mPhase + PHASE_STEP) % (float) (2 * Math.PI);
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
