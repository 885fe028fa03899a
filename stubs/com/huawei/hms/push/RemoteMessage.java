// Stand-in for Huawei HMS push's RemoteMessage (the HMS push SDK is not served by a registry): a
// received message whose data payload is one string (the sender's JSON text).
package com.huawei.hms.push;

public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
