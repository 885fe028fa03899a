package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;

import java.util.Map;

/**
 * Partner 1, Adjust: each entry becomes a global callback parameter, so Adjust sends it with every
 * later event and session. Values are sent as text: strings as they are, anything else as JSON
 * (ValueWrapper). Entries with an empty key or an empty value are skipped, as Adjust refuses them.
 */
public class MappedConversionTask extends ConversionTask {
    public static final String TAG = TagUtils.buildTag(MappedConversionTask.class, new StringBuilder(), ": ");

    public MappedConversionTask(Map<String, Object> data) {
        super(data);
    }

    @Override
    public void execute() {
        if (data == null || data.isEmpty()) {
            DevLogKt.logD(TAG + "adjust third party data sync return, data is empty");
            return;
        }
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (TextUtils.isEmpty(key) || value == null) {
                    continue;
                }
                String text = value instanceof String ? (String) value : String.valueOf(ValueWrapper.wrap(value));
                if (TextUtils.isEmpty(text)) {
                    continue;
                }
                Adjust.addGlobalCallbackParameter(key, text);
            }
            DevLogKt.logD(TAG + "adjust third party data sync success");
        } catch (Throwable e) {
            // Also covers NoClassDefFoundError when the app ships without the Adjust SDK.
            ErrorLogger2.appendAndLog(e, new StringBuilder().append(TAG).append(" adjust third party data sync error:"));
        }
    }
}
