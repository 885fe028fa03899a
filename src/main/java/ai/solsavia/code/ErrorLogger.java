package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

/**
 * Appends an exception message and logs it
 */
public final class ErrorLogger {
    /**
     * Writes into the caller's builder; a null exception message appends the text "null".
     */
    public static void appendAndLog(Throwable throwable, StringBuilder errorMessage) {
        errorMessage.append(throwable.getMessage());
        DevLogKt.logW(errorMessage.toString()); }
}
