/*
 * Reports a caught throwable to Firebase Crashlytics as a non-fatal event and ignores any failure
 * in the reporting itself.
 */
package nu.ixvolin.mylibrary;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashUtils {
    public static void logException(Throwable throwable){
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception | Error ignore) {}
    }
}
