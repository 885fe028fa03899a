package ai.solsavia.code;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Partner 2, AppsFlyer: the map goes to AppsFlyerLib.getInstance().setAdditionalData(Map), which
 * adds it to AppsFlyer's own reports.
 */
public class SessionConversionTask extends ConversionTask {
    public SessionConversionTask(Map<String, Object> data) {
        super(data);
    }

    @Override
    public void execute() {
        try {
            // One call hands over the whole map, null values included; any failure is only logged.
            AppsFlyerLib.getInstance().setAdditionalData(data);
        } catch (Throwable e) {
            // Also covers NoClassDefFoundError when the app ships without the AppsFlyer SDK.
            ErrorLogger.appendAndLog(e, new StringBuilder("SessionConversionTask appsflyer third party data sync error:"));
        }
    }
}
