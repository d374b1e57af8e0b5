/*
 * Click listener that passes a click on to onSingleClick only when more than one second of uptime
 * has passed since the previous click.
 */
package pl.valsavio.mojlicznik.utils.views;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;
    private long mLastClickTime;

    public abstract void onSingleClick(View v);

    /////////////////////////////////// implementation //////////////////////////////////////////////
    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        // The time is updated even for ignored clicks, so taps repeated faster than once a second
        // keep being dropped.
        long elapsedTime = currentClickTime - mLastClickTime;
        mLastClickTime = currentClickTime;

        // if click was too soon
        if (elapsedTime <= MIN_CLICK_INTERVAL)
            return;

        onSingleClick(v);
    }

}
