/*
 * Stand-in for the HTTP library's data response handler, which the build can't use as served:
 * its onProgressData has no content-length argument. Written from the library's callers.
 */
package com.loopj.android.jpush.http;

import org.apache.http.Header;

public abstract class DataAsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void onProgressData(byte[] responseBody, int contentLength) {
    }
}
