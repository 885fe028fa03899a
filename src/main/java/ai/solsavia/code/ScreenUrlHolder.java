package ai.solsavia.code;

/**
 * The last and the current screen url of the page views.
 */
public class ScreenUrlHolder {
    /**
     * Both start as empty strings rather than null.
     */
    public static String referrer = "";
    public static String currentUrl = "";
}
