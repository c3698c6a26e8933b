/*
 * Stand-in for io.sule.gaugelibrary.GaugeView (the gauge library that draws the splash and
 * dashboard dial), which no package registry serves. A plain dial from 0 to 8: the dashboard
 * shows rpm / 1000 and the splash sweeps 0 to 6. setTargetValue moves the shown value towards the
 * target a little on every frame, and onDraw draws it as an arc with the value as text.
 */
package io.sule.gaugelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class GaugeView extends View {

    private static final float MAX_VALUE = 8f;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    // Share of the remaining distance to the target covered on each frame.
    private static final float STEP = 0.2f;

    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    private float mValue;
    private volatile float mTargetValue;

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setColor(Color.DKGRAY);
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The value the dial moves to; it may be called from any thread.
     */
    public void setTargetValue(float value) {
        mTargetValue = value;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float target = mTargetValue;
        mValue += (target - mValue) * STEP;
        if (Math.abs(target - mValue) < 0.01f) {
            mValue = target;
        } else {
            postInvalidateOnAnimation();
        }

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mOval.set(left + stroke, top + stroke, left + size - stroke, top + size - stroke);
        mScalePaint.setStrokeWidth(stroke);
        mValuePaint.setStrokeWidth(stroke);
        mTextPaint.setTextSize(size / 5f);

        float fraction = Math.max(0f, Math.min(1f, mValue / MAX_VALUE));
        canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE, false, mScalePaint);
        canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE * fraction, false, mValuePaint);
        canvas.drawText(String.format(Locale.US, "%.1f", mValue), mOval.centerX(),
                mOval.centerY() + mTextPaint.getTextSize() / 3f, mTextPaint);
    }
}
