/*
 * Draws two draggable range handles, each a thin vertical bar with a bitmap marker, and snaps them
 * to x positions held in the public wrapper lists. Touches go from onTouchEvent into a
 * GestureDetectorCompat: onDown picks the handle under the finger, onScroll and onFling move it
 * within limits, and the ACTION_UP branch calls onUp to order, space and snap both handles and
 * post the result on two event buses. Drawing and touch code share the handle positions in
 * xRangeLeft and xRangeRight. The value 3000 marks unplaced handles, which draw places on the data
 * once the lists are filled; reset returns to that state.
 */
package pl.valsavio.mojlicznik.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Events;

public class MarkersView extends View implements GestureDetector.OnGestureListener {

    /**
     * Candidate x positions for the left handle; draw falls back to index 0 and onUp picks the
     * nearest one.
     */
    public final List<ValsavioChart.Wrapper> leftHandleSnapDimensions = new ArrayList<>();
    public final List<ValsavioChart.Wrapper> rightHandleSnapDimensions = new ArrayList<>();
    public final List<ValsavioChart.Wrapper> allSnapDimensions = new ArrayList<>();
    /**
     * Its width is the minimum gap kept between the two handles, both while dragging and after
     * release.
     */
    public final RectF bar = new RectF();
    Bitmap markerRight;
    Bitmap markerLeft;
    Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    /**
     * X of the left bar's left edge in view pixels; 3000 in both positions marks handles that draw
     * has yet to snap onto the data.
     */
    float xRangeLeft = 3000;
    float xRangeRight = 3000;
    RectF rangeBarLeft = new RectF();
    RectF rangeBarRight = new RectF();
    /**
     * Scaled width of the left marker, set on each draw and used as the hit and edge margin for
     * both handles; it is 0 before the first draw, so no handle can be grabbed until then.
     */
    int markerWidth;
    /**
     * Set by onDown and cleared on ACTION_UP, so one gesture keeps moving the same handle.
     */
    boolean leftRangeBarTouched = false;
    boolean rightRangeBarTouched = false;
    GestureDetectorCompat gestureDetectorCompat;
    int lightGreenColor;
    int primaryColor;
    float labelsPadding;

    public MarkersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerLeft = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.marker_left);
        markerRight = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.marker_right);

        handlePaint.setStrokeWidth(2.5F);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        this.gestureDetectorCompat = new GestureDetectorCompat(context, this);

        lightGreenColor = ContextCompat.getColor(context, R.color.tariff_day_color);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);

        // The default text size of a plain TextView scales the space reserved below the bars; e.g.
        // 42 px text gives 75.6 px padding, and draw divides that by 14 for 5.4 px wide bars.
        TextView dummyTextView = new TextView(context);
        labelsPadding = dummyTextView.getTextSize() * 1.8F;

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Nothing is drawn or placed until snap positions exist, so after reset the view stays
        // blank.
        if (allSnapDimensions.isEmpty()) {
            return;
        }

        float rangeBarSize = labelsPadding / 14;

        handlePaint.setColor(lightGreenColor);
        rangeBarLeft.set(xRangeLeft, 0, xRangeLeft + rangeBarSize, getHeight() - labelsPadding);
        canvas.drawRect(rangeBarLeft, handlePaint);
        markerWidth = markerLeft.getScaledWidth(markerLeft.getDensity());
        // The left marker sits left of its bar, ending at the bar's right edge, while the right
        // marker starts at its bar and extends right; onDown hit-tests against this layout.
        canvas.drawBitmap(markerLeft, xRangeLeft - markerWidth + rangeBarSize, 0, handlePaint);
        handlePaint.setColor(primaryColor);
        rangeBarRight.set(xRangeRight, 0, xRangeRight + rangeBarSize, getHeight() - labelsPadding);
        canvas.drawRect(rangeBarRight, handlePaint);
        canvas.drawBitmap(markerRight, xRangeRight, 0, handlePaint);

        // 3000 marks markers that have not been placed yet; snap them to the first/last non-empty data
        if (xRangeLeft == 3000 && xRangeRight == 3000) {

            // Walking down from the last index, each wrapper with a positive zone overwrites
            // leftWrap, so it ends as the lowest-index wrapper with data, or index 0 if none has
            // any. Both handle lists must be non-empty here, as get is called unchecked.
            ValsavioChart.Wrapper leftWrap = leftHandleSnapDimensions.get(0);
            for (int i = leftHandleSnapDimensions.size() - 1; i >= 0; i--) {
                ValsavioChart.Wrapper currentLeft = leftHandleSnapDimensions.get(i);
                for (double zone : currentLeft.mainChart.getZones()) {
                    if (zone > 0) {
                        leftWrap = currentLeft;
                        break;
                    }
                }

            }
            xRangeLeft = leftWrap.value;

            // The forward walk mirrors this: rightWrap ends as the highest-index wrapper with a
            // positive zone, or the last one.
            ValsavioChart.Wrapper rightWrap = rightHandleSnapDimensions.get(rightHandleSnapDimensions.size() - 1);
            for (int i = 0; i < rightHandleSnapDimensions.size(); i++) {
                ValsavioChart.Wrapper currentRight = rightHandleSnapDimensions.get(i);
                for (double zone : currentRight.mainChart.getZones()) {
                    if (zone > 0) {
                        rightWrap = currentRight;
                        break;
                    }
                }

            }
            xRangeRight = rightWrap.value;

            // This pass painted the markers at 3000; invalidate repaints them at the snapped
            // positions, and with the sentinel gone this placement does not repeat.
            invalidate();
            BusProvider.get().post(new Events.MarkersUpdated(leftWrap, rightWrap, allSnapDimensions));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        gestureDetectorCompat.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onUp();
                leftRangeBarTouched = false;
                rightRangeBarTouched = false;
            }

            invalidate();
        }
        // Returning true keeps the view receiving the rest of each gesture.
        return true;
    }

    private void onUp() {
        Log.e("MarkersView", "xRangeLeft=" + xRangeLeft + ",xRangeRight=" + xRangeRight);

        // Handles may be dragged past each other, so they are swapped to keep left before right.
        if (xRangeLeft > xRangeRight) {
            float temp = xRangeRight;
            xRangeRight = xRangeLeft;
            xRangeLeft = temp;
        }

        // A gap below bar.width() pulls the left handle back; e.g. right at 200 with a 30 px bar
        // puts left at 170.
        if (Math.abs(xRangeLeft - xRangeRight) < bar.width()) {
            xRangeLeft = xRangeRight - bar.width();
        }

        Log.e("MarkersView", "xRangeLeft2=" + xRangeLeft + ",xRangeRight2=" + xRangeRight);

        rangeBarLeft.offsetTo(xRangeLeft, 0);
        rangeBarRight.offsetTo(xRangeRight, 0);

        float closest = Float.MAX_VALUE;
        float currentDist;

        ValsavioChart.Wrapper leftWrapper = null;
        ValsavioChart.Wrapper rightWrapper = null;

        // Both handles snap, so the update always carries both ends, whichever was dragged. The
        // left handle is measured from its bar's left edge, the right one below from its bar's
        // centre.
        for (ValsavioChart.Wrapper wrapper : leftHandleSnapDimensions) {
            float currentCenter = wrapper.value;

            // The nearest value wins and ties keep the earlier wrapper; e.g. values 10, 50, 90
            // with the bar at 62 give distances 52, 12, 28 and pick 50.
            currentDist = Math.abs(currentCenter - rangeBarLeft.left);
            if (currentDist < closest) {
                closest = currentDist;
                leftWrapper = wrapper;
            }
        }

        // With an empty list the wrapper stays null, the position is left unsnapped and the null
        // is still sent in the update.
        if (leftWrapper != null) {
            xRangeLeft = leftWrapper.value;
            rangeBarLeft.offset(xRangeLeft, 0);
        }

        closest = Float.MAX_VALUE;

        for (ValsavioChart.Wrapper wrapper : rightHandleSnapDimensions) {
            float currentCenter = wrapper.value;

            currentDist = Math.abs(currentCenter - rangeBarRight.centerX());
            if (currentDist < closest) {
                closest = currentDist;
                rightWrapper = wrapper;
            }
        }

        if (rightWrapper != null) {
            xRangeRight = rightWrapper.value;
            rangeBarRight.offset(xRangeRight, 0);
        }

        EventBus.getDefault().post(new Ranges(xRangeLeft, xRangeRight));
        // Unlike the automatic placement in draw, this update is posted sticky, so subscribers
        // registering later still receive it.
        BusProvider.get().postSticky(new Events.MarkersUpdated(leftWrapper, rightWrapper, allSnapDimensions));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A handle is grabbed only when the touch lies on its marker's side of the bar within one
        // marker width; e.g. left at 300 with 40 px markers accepts x from 261 to 299. Flags
        // already set stay until ACTION_UP.
        float distanceLeft = Math.abs(e.getX() - xRangeLeft);
        float distanceRight = Math.abs(e.getX() - xRangeRight);

        if (!leftRangeBarTouched && !rightRangeBarTouched) {
            leftRangeBarTouched = e.getX() < xRangeLeft && distanceLeft < markerWidth;
            rightRangeBarTouched = e.getX() > xRangeRight && distanceRight < markerWidth;
        }

        invalidate();
        // Returning true lets the detector go on to deliver scroll and fling events.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return setRangeBarsPosition(e2);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling moves the handle to the finger's last x, the same as a scroll step.
        return setRangeBarsPosition(e2);
    }

    private boolean setRangeBarsPosition(MotionEvent e2) {
        // A move that would break the minimum gap or push the marker past a view edge is ignored,
        // leaving the handle at its last valid x.
        if (leftRangeBarTouched &&
                e2.getX() <= xRangeRight - bar.width() &&
                (e2.getX() - markerWidth >= 0)) {
            xRangeLeft = e2.getX();
        } else if (rightRangeBarTouched &&
                e2.getX() >= xRangeLeft + bar.width() &&
                e2.getX() + markerWidth <= getWidth()) {
            xRangeRight = e2.getX();
        }

        invalidate();
        return true;
    }

    /**
     * Restores the unplaced state and empties all snap lists, so nothing is drawn until they are
     * refilled, after which draw places the handles again.
     */
    public void reset() {
        xRangeLeft = 3000;
        xRangeRight = 3000;

        rangeBarLeft.offsetTo(xRangeLeft, 0);
        rangeBarRight.offsetTo(xRangeRight, 0);

        allSnapDimensions.clear();
        rightHandleSnapDimensions.clear();
        leftHandleSnapDimensions.clear();

        invalidate();
    }

}
