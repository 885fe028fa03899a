package ai.solsavia.code;

import java.util.Map;

/**
 * Hands the SDK's conversion map to one attribution partner; ConversionSyncDispatcher picks the
 * subclass by partner number (1 Adjust, 2 AppsFlyer).
 */
public abstract class ConversionTask {
    /**
     * Stored as given, not copied here; subclasses read it only when execute runs.
     */
    protected final Map<String, Object> data;

    protected ConversionTask(Map<String, Object> data) {
        this.data = data;
    }

    public abstract void execute();
}
