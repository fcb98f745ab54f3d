package com.brightcove.player.view;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the video player SDK's render surface (packages com.brightcove.player.*, which no
 * registry here serves): a plain view that takes the video size it is given, within what its
 * parent allows. Nothing is drawn on it.
 */
public class RenderView extends View {

    private int videoWidth;
    private int videoHeight;

    public RenderView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            setMeasuredDimension(resolveSize(videoWidth, widthMeasureSpec),
                    resolveSize(videoHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
