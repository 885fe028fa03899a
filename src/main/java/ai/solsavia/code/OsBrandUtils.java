package ai.solsavia.code;

/**
 * OS brand helpers.
 */
public final class OsBrandUtils {

    public static final HarmonyChecker checker = new HarmonyChecker();
    public static String sessionId = "";

    /**
     * Checks whether the current device runs HarmonyOS.
     */
    public static final class HarmonyChecker {

        /**
         * Check whether the current device runs HarmonyOS.
         * If the caller is not a Huawei device, the result will be false.
         */
        public final boolean isHarmonyOs() {
            try {
                Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                // Reflection on a vendor class; on devices without it the lookup throws and the
                // result is false.
                Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                // Non-string results are compared as an empty string and yield false.
                return "harmony".equalsIgnoreCase(osBrand instanceof String ? (String)osBrand : "");
            }catch (Throwable throwable) {
                return false;
            }
        }
    }
}
