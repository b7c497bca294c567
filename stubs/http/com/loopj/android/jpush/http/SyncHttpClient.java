/*
 * Stand-in for the HTTP library's client: a synchronous GET over HttpURLConnection that feeds a
 * DataAsyncHttpResponseHandler with each chunk, then with the whole body or the failure.
 */
package com.loopj.android.jpush.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SyncHttpClient {

    public void get(String url, DataAsyncHttpResponseHandler handler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int statusCode = connection.getResponseCode();
            List<Header> headers = new ArrayList<Header>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(new BasicHeader(field.getKey(), value));
                    }
                }
            }
            Header[] headerArray = headers.toArray(new Header[headers.size()]);
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    handler.onProgressData(Arrays.copyOf(buffer, read), connection.getContentLength());
                }
                in.close();
            }
            if (statusCode >= 200 && statusCode < 300) {
                handler.onSuccess(statusCode, headerArray, body.toByteArray());
            } else {
                // A status outside 200 to 299 reaches onFailure with a null error in this stub,
                // whereas the library's response handler passes an HttpResponseException carrying
                // the status code and reason.
                handler.onFailure(statusCode, headerArray, body.toByteArray(), null);
            }
        } catch (IOException e) {
            handler.onFailure(0, null, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
