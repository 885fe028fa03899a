// Stand-in for Huawei HMS push's HmsMessageService (the HMS push SDK is not served by a registry):
// the Service an app extends to receive HMS messages and new tokens. It binds to nothing; a test
// creates the subclass (e.g. Robolectric.buildService) and calls the callbacks the way HMS would.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }
}
