// Stand-in for the Adjust SDK's AdjustAttribution (the Adjust SDK is not served by a registry): the
// attribution of an install; fbInstallReferrer is Meta's install referrer as JSON text.
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String fbInstallReferrer;

    @Override
    public String toString() {
        return "AdjustAttribution{network=" + network + ", campaign=" + campaign + ", adgroup=" + adgroup
                + ", creative=" + creative + ", fbInstallReferrer=" + fbInstallReferrer + "}";
    }
}
