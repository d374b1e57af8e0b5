/*
 * ScrollView whose touch interception can be switched off, so it does not scroll while disabled.
 * mDisableScrolling starts true, so the view ignores scroll gestures until setScrollEnabled(true)
 * is called.
 */
package pl.valsavio.mojlicznik.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class StoppableScrollView extends ScrollView{

    private final String TAG = "StoppableScrollView";
    private boolean mDisableScrolling = true;

    public StoppableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoppableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoppableScrollView(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled){
        Log.d(TAG,"Scroll Enabled "+enabled);
        mDisableScrolling = !enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves gestures that start on child views with those children instead of
        // turning them into a scroll.
        if (mDisableScrolling) return false;
        return super.onInterceptTouchEvent(ev);
    }
}
