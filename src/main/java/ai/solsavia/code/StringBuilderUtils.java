package ai.solsavia.code;

public final class StringBuilderUtils {
    public StringBuilderUtils() {
    }

    /**
     * Creates a builder already holding str.
     */
    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }
}
