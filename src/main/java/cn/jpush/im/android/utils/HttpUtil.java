/*
 * Performs a blocking GET against the configured server URL and returns the body as UTF-8 text.
 * Any failure becomes an IOException.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.IMConfigs;

import com.loopj.android.jpush.http.DataAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HttpUtil {

    private HttpUtil() {
    }

    public static String get(String path) throws IOException {
        final String url = IMConfigs.getServerUrl() + path;
        // Slot 0 holds the body and slot 1 the failure text. An array lets the anonymous handler
        // write values that are read after get returns.
        final String[] result = new String[2];
        CallbackUtil.getHttpClient().get(url, new DataAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                result[0] = new String(responseBody, StandardCharsets.UTF_8);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                result[1] = "GET " + url + " failed: " + (error != null ? error.toString() : String.valueOf(statusCode));
            }
        });
        // A missing body means failure. If neither handler method set a value, the IOException
        // message is null.
        if (result[0] == null) {
            throw new IOException(result[1]);
        }
        return result[0];
    }
}
