package com.wang.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Stand-in for com.wang.avi.AVLoadingIndicatorView (AVLoadingIndicatorView library 2.x): a
 * loading indicator of three pulsing dots, animated while shown.
 */
public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The colour is always white and the AttributeSet is ignored, so layout attributes such as
        // indicatorName and indicatorColor have no effect, unlike in the library.
        paint.setColor(Color.WHITE);
        pulse.setDuration(750);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setInterpolator(new LinearInterpolator());
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    /**
     * The view appears at once; the library's show waits a short delay first and keeps the view up
     * for a minimum time.
     */
    public void show() {
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        if (!pulse.isStarted()) {
            pulse.start();
        }
    }

    public void hide() {
        animate().cancel();
        pulse.cancel();
        setVisibility(GONE);
    }

    /** Fades out, then hides. */
    public void smoothToHide() {
        animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        pulse.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = 0.8f * Math.min(w / 6f, h / 2f);
        float phase = (Float) pulse.getAnimatedValue();
        for (int i = 0; i < 3; i++) {
            float scale = 0.5f + 0.5f * (float) Math.abs(Math.sin(Math.PI * (phase + i / 3f)));
            float cx = getPaddingLeft() + w / 6f + i * w / 3f;
            canvas.drawCircle(cx, getPaddingTop() + h / 2f, radius * scale, paint);
        }
    }
}
