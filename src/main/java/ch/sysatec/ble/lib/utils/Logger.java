package ch.sysatec.ble.lib.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Logging facade used by the library. The traces go to the Android log under
 * {@link #TAG}.
 */
public final class Logger {

    /** Tag of all the traces of the library. */
    public static final String TAG = "BleLib";

    /**
     * Static, so the flag is shared by all callers in the process. Off by default.
     */
    private static boolean verbose = false;


    private Logger() {}


    /** Enable or disable the traces. */
    public static void setVerbose(boolean isVerbose) {

        verbose = isVerbose;
    }

    /** Debug trace, only considered if the verbose attribute is set to true. */
    public static void dbg(String message) {

        if (!verbose) return;
        Log.d(TAG, message);
    }

    /** Format *message* with objects *args* with {@link String#format(String, Object...)}. */
    public static void dbg(String message, Object... args) {

        // The arguments are formatted before the verbose check, so the cost is paid even when
        // traces are off. Locale.US keeps number formatting independent of the device locale.
        dbg(String.format(Locale.US, message, args));
    }

    /** Warning trace, only considered if the verbose attribute is set to true. */
    public static void wrn(String message) {

        if (!verbose) return;
        Log.w(TAG, message);
    }

    /** Format *message* with objects *args* with {@link String#format(String, Object...)}. */
    public static void wrn(String message, Object... args) {

        wrn(String.format(Locale.US, message, args));
    }

    /** Error trace. */
    public static void err(String message) {
        Log.e(TAG, message);
    }

    /** Format *message* with objects *args* with {@link String#format(String, Object...)}. */
    public static void err(String message, Object... args) {

        // Unlike dbg and wrn, errors are not gated by the verbose flag.
        err(String.format(Locale.US, message, args));
    }
}
