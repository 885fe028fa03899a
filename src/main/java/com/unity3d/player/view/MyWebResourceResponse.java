/*
 * WebResourceResponse subclass whose only constructor passes MIME type, encoding and data stream
 * to the parent unchanged.
 */
package com.unity3d.player.view;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

public class MyWebResourceResponse extends WebResourceResponse {

    public MyWebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
