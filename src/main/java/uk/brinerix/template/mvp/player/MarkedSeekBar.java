/*
 * Marks ad breaks on a seek bar's track. setMarkersPositions keeps only the positions from 0 to
 * 100 and asks for a redraw; onDraw draws the bar, then a small rectangle for each kept position,
 * centred on the track's height.
 */
package uk.brinerix.template.mvp.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.brinerix.template.R;

/**
 * The player's seek bar, with the ad breaks marked on its track: each marker is a short bar at
 * its position, given in percent of the video's length (0 to 100).
 */
public class MarkedSeekBar extends AppCompatSeekBar {

    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty rather than null, so onDraw can read it without a check.
     */
    private List<Integer> markersPositions = Collections.emptyList();

    public MarkedSeekBar(Context context) {
        super(context);
        init(context);
    }

    public MarkedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MarkedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        markerPaint.setColor(ContextCompat.getColor(context, R.color.seek_bar_ad_marker));
    }

    public List<Integer> getMarkersPositions() {
        return markersPositions;
    }

    /**
     * A null list clears the markers; positions outside 0 to 100 are left out.
     */
    public void setMarkersPositions(List<Integer> markersPositions) {
        // A new list replaces the old one; for example, [10, -5, null, 120, 50] keeps [10, 50].
        List<Integer> positions = new ArrayList<>();
        if (markersPositions != null) {
            for (Integer position : markersPositions) {
                if (position != null && position >= 0 && position <= 100) {
                    positions.add(position);
                }
            }
        }
        this.markersPositions = positions;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The bar is drawn first, so the markers lie over its track and thumb.
        super.onDraw(canvas);
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the width is zero and nothing is drawn.
        if (markersPositions.isEmpty() || trackWidth <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp; at density 2 a marker is 6 px wide and 8 px tall.
        float halfMarkerWidth = MARKER_WIDTH_DP * density / 2f;
        float halfMarkerHeight = MARKER_HEIGHT_DP * density / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int position : markersPositions) {
            // With paddingLeft 16, trackWidth 400 and position 25, centerX = 16 + 400 * 25 / 100 =
            // 116.
            float centerX = getPaddingLeft() + trackWidth * position / 100f;
            canvas.drawRect(centerX - halfMarkerWidth, centerY - halfMarkerHeight,
                    centerX + halfMarkerWidth, centerY + halfMarkerHeight, markerPaint);
        }
    }

    private static final float MARKER_WIDTH_DP = 3f;
    private static final float MARKER_HEIGHT_DP = 4f;
}
