/*
 * Runs a callback and swallows any Throwable it throws, reporting it to Firebase Crashlytics as a
 * non-fatal exception, so no error reaches the caller.
 */
package pl.valsavio.mojlicznik.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Safety {

    public interface Fn {
        void run();
    }

    public static void doRun(Fn fn) {
        try {
            fn.run();
        } catch (Throwable t) {
            t.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * printStack only controls the local stack trace, and the Crashlytics report is sent either
     * way.
     */
    public static void doRun(Fn fn, boolean printStack) {
        try {
            fn.run();
        } catch (Throwable t) {
            if (printStack) {
                t.printStackTrace();
            }

            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
