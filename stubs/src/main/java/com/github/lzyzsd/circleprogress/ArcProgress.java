package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for com.github.lzyzsd.circleprogress.ArcProgress (CircleProgress library): a 270-degree
 * arc filled in proportion to the progress (0-100), with the percentage in its middle.
 */
public class ArcProgress extends View {
    private static final int MAX = 100;
    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Here attrs and defStyleAttr only reach View, while the library reads its arc_ attributes
     * (progress, max, colours, stroke width, angle, text) from them, so settings in a layout have
     * no effect on this stub.
     */
    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** As the library does, progress above the maximum wraps around. */
    public void setProgress(int progress) {
        this.progress = progress > MAX ? progress % MAX : progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = Math.max(2f, size / 10f);
        arcPaint.setStrokeWidth(stroke);
        bounds.set(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f);
        float start = 270f - ARC_ANGLE / 2f;
        arcPaint.setColor(Color.rgb(204, 204, 204));
        canvas.drawArc(bounds, start, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.rgb(76, 175, 80));
        canvas.drawArc(bounds, start, ARC_ANGLE * progress / MAX, false, arcPaint);
        textPaint.setTextSize(size / 4f);
        float baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", size / 2f, baseline, textPaint);
    }
}
