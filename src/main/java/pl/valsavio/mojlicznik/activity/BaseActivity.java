package pl.valsavio.mojlicznik.activity;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import de.greenrobot.event.EventBusException;

import pl.valsavio.mojlicznik.utils.BusProvider;

/**
 * Common base of the app's activities: orientation, soft keyboard state, progress views and the
 * EventBus registration of the activity's onEvent methods.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The share of the window height the hidden part must exceed to count as a keyboard; system
     * bars alone stay below it.
     */
    private static final float KEYBOARD_MIN_RATIO = 0.15f;

    /**
     * True when the resources are in landscape, so layouts from layout-land are in use. Set in
     * onCreate before the subclasses' own onCreate code reads it.
     */
    protected boolean landscape;

    private boolean keyboardVisible = false;
    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // EventBus 2.4 throws on a class with no public onEvent method (DatePickerActivity,
        // RegisterActivity); such an activity simply receives no events.
        try {
            BusProvider.safeRegister(this);
        } catch (EventBusException e) {
            Log.d(BaseActivity.class.getSimpleName(), "Not registered on the bus: " + e.getMessage());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclasses have set their content view by now.
        contentView = findViewById(android.R.id.content);
        // Without a content view there is nothing to watch, and keyboardVisible stays false.
        if (contentView == null) {
            return;
        }
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard covers the bottom of the window: the visible frame ends well above
                // the bottom of the root view.
                Rect visibleFrame = new Rect();
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int rootHeight = contentView.getRootView().getHeight();
                // With a 2000 px root, the hidden strip must exceed 300 px to count as a keyboard.
                // The rootHeight > 0 test skips passes before the first layout.
                boolean visible = rootHeight > 0 && rootHeight - visibleFrame.bottom > rootHeight * KEYBOARD_MIN_RATIO;
                // Posting only on a change keeps the many layout passes from flooding the bus with
                // the same state.
                if (visible != keyboardVisible) {
                    keyboardVisible = visible;
                    BusProvider.get().post(new KeyboardVisibility(visible));
                }
            }
        };
        // Removed in onDestroy, since the listener holds contentView and, through it, this
        // activity.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    @Override
    protected void onDestroy() {
        // Off the bus before super.onDestroy, so no event reaches the activity while it is torn
        // down.
        BusProvider.safeUnregister(this);
        if (contentView != null && keyboardListener != null) {
            ViewTreeObserver observer = contentView.getViewTreeObserver();
            // Removing from an observer that is no longer alive throws, so a dead one is left
            // alone; its listeners go with it.
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(keyboardListener);
            }
        }
        super.onDestroy();
    }

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * The last state the layout listener saw; false until a layout shows a keyboard.
     */
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    /**
     * Shows the progress view with this id; a layout without it is left alone.
     */
    public void showProgress(int viewId) {
        View progress = findViewById(viewId);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress(int viewId) {
        View progress = findViewById(viewId);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Index of the page shown; an activity without pages is always on page 0.
     */
    public int currentItem() {
        return 0;
    }

    /**
     * Number of pages the activity shows; 0 for an activity without a pager.
     */
    public int pages() {
        return 0;
    }
}
