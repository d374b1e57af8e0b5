package pl.valsavio.mojlicznik;

import android.app.Application;

import pl.valsavio.mojlicznik.utils.Utils;

/**
 * Application class named in the manifest. It keeps itself in a static field, so code without a
 * context of its own (Utils' shared preferences) can still reach one.
 */
public class ValsavioApp extends Application {

    /**
     * Set in onCreate, before any activity is created; null only before the application starts.
     */
    public static ValsavioApp me;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before Utils.init, so anything init reaches through me already finds the
        // context.
        me = this;
        // Fills the month names that Utils.getTitleDateString and translateMonthName read;
        // nothing else calls it.
        Utils.init(this);
    }
}
