package ai.solsavia.code;

import com.adjust.sdk.Adjust;

import java.util.Map;

/**
 * Partner 1, Adjust: each entry becomes a global callback parameter (as text), so Adjust sends it
 * with every later event and session. Adjust refuses null values, so they are skipped.
 */
public class MappedConversionTask extends ConversionTask {
    public MappedConversionTask(Map<String, Object> data) {
        super(data);
    }

    @Override
    public void execute() {
        try {
            // Entries are applied one at a time, so a failure partway leaves the earlier
            // parameters already set.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getValue() != null) {
                    // String.valueOf turns every value into text; for example, the number 3
                    // becomes "3".
                    Adjust.addGlobalCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        } catch (Throwable e) {
            // Also covers NoClassDefFoundError when the app ships without the Adjust SDK.
            ErrorLogger.appendAndLog(e, new StringBuilder("MappedConversionTask adjust third party data sync error:"));
        }
    }
}
