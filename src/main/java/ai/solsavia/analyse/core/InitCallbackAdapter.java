/*
 * Carries the SdkInitializer that RequestBuilder's notifiers reach by casting the init callback.
 */
package ai.solsavia.analyse.core;

/**
 * 初始化回调适配器：持有发起初始化的SdkInitializer
 */
public class InitCallbackAdapter implements SdkInitializer.InitCallback {
    public final SdkInitializer sdk;

    public InitCallbackAdapter(SdkInitializer sdk) {
        this.sdk = sdk;
    }
}
