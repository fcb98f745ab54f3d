package com.santalu.aspectratioimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.brinerix.template.R;

/**
 * Stand-in for the aspect-ratio image view widget (com.santalu.aspectratioimageview, which no
 * registry here serves): an ImageView whose height follows its measured width times the ratio
 * (height over width) of the layout attribute aspectRatioImageRatio, in stubs/res (the app's R
 * holds every resource). With no ratio it measures as an ImageView.
 */
public class AspectRatioImageView extends ImageView {

    private float ratio;

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
            ratio = values.getFloat(R.styleable.AspectRatioImageView_aspectRatioImageRatio, 0);
            values.recycle();
        }
    }

    /**
     * The width over the height (1.78 for 16:9, as the app's layouts give it); 0 when none is set.
     */
    public float getAspectRatio() {
        return ratio > 0 ? 1 / ratio : 0;
    }

    /**
     * Sets the width over the height; the height then follows the measured width. 0 or less: none.
     */
    public void setAspectRatio(float aspectRatio) {
        ratio = aspectRatio > 0 ? 1 / aspectRatio : 0;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width * ratio));
        }
    }
}
