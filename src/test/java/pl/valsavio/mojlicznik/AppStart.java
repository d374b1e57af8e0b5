package pl.valsavio.mojlicznik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pl.valsavio.mojlicznik.activity.LoginActivity;

/**
 * The start (README): Robolectric is the app's host here. Starts the portal server's replacement
 * (stubs/portal) and points the app at it, then launches the launcher activity, writes a
 * PNG of its screen to target/start.png and prints the screen's visible texts. Not a test: the test
 * command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Marked as a test only so that RobolectricTestRunner hosts the app with native graphics.
     */
    @Test
    public void start() throws Exception {
        // Started first: the app reads mojlicznik.baseUrl when its Urls class loads, so the
        // property must be set before the activity exists.
        System.out.println("Portal replacement at " + Portal.start().baseUrl());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Measured and laid out by hand at 1080 by 1920 so that draw has a size, the same size as
        // the bitmap below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; the file is overwritten on each run.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + ", screen in target/start.png");
        printTexts(screen);
    }

    /**
     * Depth first, in child order; a group that is not visible hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead; String.valueOf turns a missing hint into
            // "null", which is dropped below.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.isEmpty() && !"null".equals(shown)) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
