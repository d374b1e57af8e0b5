package pl.valsavio.mojlicznik.utils.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView's item with the item's view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final OnItemClickListener listener;
    /**
     * Created on the first intercepted event, from the RecyclerView's context.
     */
    private GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The context is not used: some callers build this before they have one (it may be null).
     * The gesture detector is created from the RecyclerView's context on the first touch.
     */
    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent report the tap; false would
                    // suppress every click.
                    return true;
                }
            });
            // Without double-tap detection every quick tap counts; a second tap soon after the
            // first would otherwise be taken as a double tap and not reported.
            gestureDetector.setOnDoubleTapListener(null);
        }
        // Every event that reaches here goes to the detector, so it keeps its state; it answers
        // true only for the up event of a single tap.
        boolean singleTap = gestureDetector.onTouchEvent(e);
        // A tap on the space between items finds no child and reports nothing.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (singleTap && child != null && listener != null) {
            int position = recyclerView.getChildAdapterPosition(child);
            // An item being removed or not yet laid out has no adapter position.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
                // Returning true takes the gesture from the item views, which get a cancel, so
                // they do not also act on the tap.
                return true;
            }
        }
        // All other events reach the RecyclerView and its items unchanged.
        return false;
    }

    /**
     * Nothing is left to handle: the only intercepted event is the final up, already reported.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
