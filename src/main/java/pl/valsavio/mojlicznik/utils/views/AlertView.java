package pl.valsavio.mojlicznik.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.utils.AddTextWatcher;
import pl.valsavio.mojlicznik.utils.AlertBarMoved;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.RemoveTextWatcher;

/**
 * The alert threshold bar drawn over a ValsavioChart: a horizontal line at the height of
 * alertValue in the chart's vertical scale. The line can be dragged up and down; while it moves,
 * the value under it is posted as AlertBarMoved, so the alert field follows the bar.
 */
public class AlertView extends View {

    /**
     * The threshold in chart units. The chart reads it to widen its scale when the threshold is at
     * or above the data.
     */
    float alertValue;
    /**
     * Set by the chart to the max of its scale; -1 until the chart has computed one, and while it
     * is -1 no bar is drawn.
     */
    float max = -1;
    /**
     * Set by the chart to the x where its axis starts; the bar starts there too.
     */
    float startXAxis;
    /**
     * Asks the chart to redraw this view after its next draw, once the chart's scale is known.
     */
    boolean fromReset;
    /**
     * Set by the chart. While it is null, hasScale is false, so the bar is neither drawn nor
     * dragged.
     */
    ValsavioChart valsavioChart;

    /**
     * Fixed at construction. The grab distance, stroke width and handle radius all scale from it.
     */
    final float labelsPadding;
    Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * True from a down near the bar until up or cancel. It sends moves to moveTo and thickens the
     * bar.
     */
    boolean dragging = false;
    /**
     * Distance from the touch to the bar when the drag started, so the bar does not jump to the
     * finger.
     */
    float grabOffset;
    /**
     * Reused buffers, so offset lookups during draw and drag allocate nothing.
     */
    private final int[] chartLocation = new int[2];
    private final int[] ownLocation = new int[2];

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same padding as the chart's, taken from a throwaway TextView's default text size.
        labelsPadding = (new TextView(context)).getTextSize() * 1.8f;
        barPaint.setColor(ContextCompat.getColor(context, R.color.alert_btn_color));
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Called by the chart when it loads a new response. The threshold is kept, since the alert
     * field still shows it; the scale is forgotten until the chart has drawn again.
     */
    public void reset() {
        dragging = false;
        // -1 makes hasScale false until the chart sets a new max.
        max = -1;
        startXAxis = 0;
        fromReset = true;
        invalidate();
    }

    /**
     * Moves the bar to a typed threshold. A decimal comma is accepted; text that is not a number
     * gives 0. The chart's scale is computed again, because a threshold at or above the data
     * widens it.
     */
    public void updateAlertBar(String text) {
        alertValue = parseValue(text);
        if (valsavioChart != null) {
            valsavioChart.max = -1;
            // With this set, the chart redraws this view once the new scale is known.
            fromReset = true;
            valsavioChart.invalidate();
        }
        invalidate();
    }

    private static float parseValue(String text) {
        // For example, " 3,5 " becomes "3.5".
        String number = StringUtils.replace(StringUtils.trimToEmpty(text), ",", ".");
        try {
            float value = Float.parseFloat(number);
            // parseFloat accepts "NaN" and "Infinity" without an error. These and negatives become
            // 0, so the bar stays on the scale.
            if (Float.isNaN(value) || Float.isInfinite(value) || value < 0) {
                return 0f;
            }
            return value;
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout preview has no chart to read a scale from.
        if (isInEditMode() || !hasScale()) {
            return;
        }
        float y = valueToY(alertValue);
        // The bar is drawn in this view's coordinates; the offset moves the chart's axis start
        // into them.
        float left = startXAxis + chartOffsetX();
        float right = getWidth();
        // For example, a padding of 48 px gives a stroke of about 3.4 px and a handle radius of
        // 9.6 px.
        float strokeWidth = labelsPadding / 14;
        // A dragged bar is drawn thicker.
        barPaint.setStrokeWidth(dragging ? strokeWidth * 2 : strokeWidth);
        canvas.drawLine(left, y, right, y, barPaint);
        // The handle sits at the right end of the bar.
        float radius = labelsPadding / 5;
        canvas.drawCircle(right - radius, y, dragging ? radius * 1.3f : radius, barPaint);
    }

    /**
     * Only a touch near the bar starts a drag; any other touch is not taken, so it reaches the
     * chart below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without a scale a touch cannot be mapped to a value, so it is left to the chart.
                if (!hasScale()) {
                    return false;
                }
                float barY = valueToY(alertValue);
                // The grab zone reaches one label padding above and below the bar.
                if (Math.abs(event.getY() - barY) > labelsPadding) {
                    return false;
                }
                dragging = true;
                grabOffset = event.getY() - barY;
                // Keeps the pager and the scroll view from taking the drag over.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // This is matched by AddTextWatcher on up or cancel. Every AlertBarMoved of the
                // drag is posted between the two.
                BusProvider.get().post(new RemoveTextWatcher());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                moveTo(event.getY() - grabOffset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                // A cancel keeps the last moved value and ignores the cancel's coordinates.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveTo(event.getY() - grabOffset);
                }
                dragging = false;
                BusProvider.get().post(new AddTextWatcher());
                invalidate();
                return true;
        }
        // Other actions, such as a second pointer, are consumed only during a drag.
        return dragging;
    }

    /**
     * Sets the threshold to the value at y, kept between 0 and the top of the chart's scale, and
     * posts it.
     */
    private void moveTo(float y) {
        if (!hasScale()) {
            return;
        }
        float value = yToValue(y);
        // The bar cannot be dragged above the scale's top or below 0.
        float top = (float) valsavioChart.niceScale.getNiceMax();
        if (value > top) {
            value = top;
        }
        if (value < 0) {
            value = 0;
        }
        alertValue = value;
        invalidate();
        BusProvider.get().post(new AlertBarMoved(value));
    }

    private boolean hasScale() {
        // !(max > 0) also rejects NaN, which max <= 0 would let through.
        if (valsavioChart == null || valsavioChart.niceScale == null || !(max > 0)
                || valsavioChart.getVisibility() != VISIBLE) {
            return false;
        }
        try {
            double range = valsavioChart.niceScale.getNiceMax() - valsavioChart.niceScale.getNiceMin();
            // These checks keep valueToY and yToValue from dividing by zero.
            return range > 0 && !Double.isInfinite(range) && pixelsForRange() > 0;
        } catch (NumberFormatException e) {
            // A scale over an empty range holds NaN, which NiceScale's rounding cannot parse.
            return false;
        }
    }

    /**
     * The chart's grid puts niceMin on its baseline (one label padding above its bottom) and
     * niceMax lastLabelHeight above that. For example, a 0..10 scale over 300 px puts 4 at 120 px
     * above the baseline, where the chart draws the top of a bar of 4.
     */
    private float pixelsForRange() {
        // Until lastLabelHeight is positive, the full height above the baseline is used.
        return valsavioChart.lastLabelHeight > 0 ? valsavioChart.lastLabelHeight : baseline();
    }

    private float baseline() {
        return valsavioChart.getHeight() - valsavioChart.labelsPadding;
    }

    private float valueToY(float value) {
        NiceScale niceScale = valsavioChart.niceScale;
        double niceMin = niceScale.getNiceMin();
        double range = niceScale.getNiceMax() - niceMin;
        // For example, with a baseline at 340 and a 0..10 scale over 300 px, value 4 gives 340 -
        // 120 = 220, plus the offset.
        return (float) (baseline() - (value - niceMin) * pixelsForRange() / range) + chartOffsetY();
    }

    private float yToValue(float y) {
        NiceScale niceScale = valsavioChart.niceScale;
        double niceMin = niceScale.getNiceMin();
        double range = niceScale.getNiceMax() - niceMin;
        // The inverse of valueToY: with the same scale, y 220 gives back 4.
        return (float) (niceMin + (baseline() - (y - chartOffsetY())) * range / pixelsForRange());
    }

    /**
     * The chart's position relative to this view; 0 when this view lies exactly over it.
     */
    private float chartOffsetY() {
        valsavioChart.getLocationInWindow(chartLocation);
        getLocationInWindow(ownLocation);
        // Both locations are read fresh each time, because either view can move after layout.
        return chartLocation[1] - ownLocation[1];
    }

    private float chartOffsetX() {
        valsavioChart.getLocationInWindow(chartLocation);
        getLocationInWindow(ownLocation);
        return chartLocation[0] - ownLocation[0];
    }
}
