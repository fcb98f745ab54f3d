package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import uk.brinerix.template.R;

/**
 * Stand-in for the rating bar widget (com.iarcuschin.simpleratingbar, which no registry here
 * serves): a row of stars, drawn as plain squares, filled up to the rating. A touch sets the
 * rating to the star under it (0 left of the first), in whole stars; every change is told to the
 * listener, with fromUser for touches. Layout attributes: simpleRatingBarStars (5) and
 * simpleRatingBarRating (0), in stubs/res (the app's R holds every resource).
 */
public class SimpleRatingBar extends View {

    /** Told of every rating change. */
    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float starSize;
    private final float gap;
    private int numberOfStars = 5;
    private float rating;
    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        starSize = 24 * density;
        gap = 4 * density;
        filledPaint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        emptyPaint.setColor(Color.LTGRAY);
        if (attrs != null) {
            TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.SimpleRatingBar, defStyleAttr, 0);
            numberOfStars = Math.max(1, values.getInt(R.styleable.SimpleRatingBar_simpleRatingBarStars, numberOfStars));
            rating = clamp(values.getFloat(R.styleable.SimpleRatingBar_simpleRatingBarRating, rating));
            values.recycle();
        }
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    private void setRating(float value, boolean fromUser) {
        float clamped = clamp(value);
        if (clamped == rating) {
            return;
        }
        rating = clamped;
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    private float clamp(float value) {
        return Math.max(0, Math.min(numberOfStars, value));
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (numberOfStars * starSize + (numberOfStars - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop();
        for (int star = 0; star < numberOfStars; star++) {
            float left = getPaddingLeft() + star * (starSize + gap);
            canvas.drawRect(left, top, left + starSize, top + starSize, emptyPaint);
            float filled = Math.max(0, Math.min(1, rating - star));
            if (filled > 0) {
                canvas.drawRect(left, top, left + starSize * filled, top + starSize, filledPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setRating(ratingAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
                setRating(ratingAt(event.getX()), true);
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float ratingAt(float x) {
        float offset = x - getPaddingLeft();
        return offset <= 0 ? 0 : (float) Math.ceil(offset / (starSize + gap));
    }
}
