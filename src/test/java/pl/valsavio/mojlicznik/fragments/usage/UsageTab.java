package pl.valsavio.mojlicznik.fragments.usage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.utils.BusProvider;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the usage tab of the main screen, its pages, and a drawn frame of a view. */
final class UsageTab {

    private UsageTab() {
    }

    /** Logs in and selects the usage tab. */
    static MainActivity open() {
        MainActivity main = Portal.logIn();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The view of the usage page (or other fragment) of this type. */
    static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        return fragment(activity, type).getView();
    }

    static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment found = Portal.fragment(activity.getSupportFragmentManager(), type);
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The texts of the item views of a list, in order. */
    static List<String> items(View list, int id) {
        RecyclerView recycler = (RecyclerView) list;
        // An exact width and an unbounded height lay out every item as a child; with a bounded
        // height only the visible items would exist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The chart reply now shown (the last sticky ChartData). */
    static Response shown() {
        // The last sticky ChartData is the reply the usage pages show.
        return BusProvider.get().getStickyEvent(ChartData.class).getResponse();
    }

    /** A finger put down at (x, y), moved to (toX, toY) and lifted. */
    static void drag(View view, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 20 ms apart, each a quarter of the way: for example, y 300 to 260 gives 290,
        // 280, 270 and 260. Equal ends make a tap.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        // The main looper is idled so that work posted by the touch runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One frame of a view: the texts and the filled rectangles it draws, with their colours. */
    static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<RectF> rects = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        final List<Float> circles = new ArrayList<>();

        Drawn(View view) {
            // The view must already be laid out: Bitmap.createBitmap throws when the width or
            // height is 0.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
            // The looper is idled after the draw because drawing can post further work, such as a
            // popup.
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            // A copy is stored because the view may reuse one RectF for every bar.
            rects.add(new RectF(rect));
            colors.add(paint.getColor());
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            // Only the y of each circle is kept.
            circles.add(y);
        }

        /**
         * Bitmaps are neither recorded nor drawn.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        }

        /** The rectangles drawn in this colour. */
        List<RectF> rects(int color) {
            List<RectF> found = new ArrayList<>();
            for (int i = 0; i < rects.size(); i++) {
                // Integer is compared with int here, so == unboxes and compares the values.
                if (colors.get(i) == color) {
                    found.add(rects.get(i));
                }
            }
            return found;
        }
    }
}
