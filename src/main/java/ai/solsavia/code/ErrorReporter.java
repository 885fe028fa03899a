package ai.solsavia.code;

/**
 * Logs a failure as the tag, the message and the exception message.
 */
public final class ErrorReporter {
    /**
     * The logged text is tag, message and exception message, with no separators added between
     * them.
     */
    public static void report(StringBuilder builder, String tag, String message, Throwable throwable) {
        ErrorLogger.appendAndLog(throwable, builder.append(tag).append(message));
    }
}
