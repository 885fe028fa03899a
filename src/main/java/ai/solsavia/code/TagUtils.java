/*
 * Appends the class's simple name and suffix to sb, returning e.g. "PropertyTracker: ".
 */
package ai.solsavia.code;

public final class TagUtils {
    public TagUtils() {
    }

    public static String buildTag(Class<?> cls, StringBuilder sb, String suffix) {
        sb.append(cls.getSimpleName());
        sb.append(suffix);
        return sb.toString();
    }
}
