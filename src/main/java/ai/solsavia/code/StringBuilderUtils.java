package ai.solsavia.code;

public final class StringBuilderUtils {
    public StringBuilderUtils() {
    }

    /**
     * Creates a builder already holding text.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }
}
