package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The process-wide uncaught-exception handler: it hands the crash's stack trace to every
 * registered callback, then passes the crash on to the handler that was installed before it.
 * CrashTracker.install registers callbacks and installs the handler.
 */
public class CrashSource implements Thread.UncaughtExceptionHandler {
    public static final String TAG = TagUtils.buildTag(CrashSource.class, new StringBuilder(), ": ");

    /**
     * Copy-on-write, so a callback added while a crash is being dispatched does not break the loop.
     */
    public final List<CrashCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Set once this handler has been installed as the default handler.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * The default handler that was in place before this one; null when there was none.
     */
    public volatile Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Runs on the crashing thread. Callbacks get the trace first, and the crash always reaches the
     * previous handler or System.err afterwards, even if a callback throws.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // The trace is built once, and only when at least one callback will read it.
            if (!callbacks.isEmpty()) {
                String stackTrace = stackTraceOf(throwable);
                for (CrashCallback callback : callbacks) {
                    // One failing callback does not keep the crash from the others.
                    try {
                        callback.onAppCrash(stackTrace);
                    } catch (Throwable e) {
                        DevLogKt.logW(TAG + "onAppCrash failed: " + e);
                    }
                }
            }
        } catch (Throwable e) {
            DevLogKt.logW(TAG + "uncaughtException error: " + e);
        }

        Thread.UncaughtExceptionHandler previous = defaultHandler;
        // The check against this handler keeps it from calling itself in a loop if it was ever
        // recorded as its own predecessor.
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        } else {
            // What the JVM does when no handler is set.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace(System.err);
        }
    }

    /**
     * The full trace with its "Caused by" chain. Unlike Log.getStackTraceString, it is not blanked
     * for UnknownHostException.
     */
    private static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Called on the crashing thread. A throw is logged, and the next callback still runs.
     */
    public interface CrashCallback {
        void onAppCrash(String errorMsg);
    }

    /**
     * The one shared handler, created when Holder is first initialised.
     */
    public static final class Holder {
        public static final CrashSource instance = new CrashSource();
    }
}
