package com.norratia.android.server.background;

import com.norratia.android.server.request.PostRequest;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Posts one PostRequest and returns nothing; any failure is only printed, so callers never
 * learn whether the request reached the server.
 */
public final class RequestSender {
    private static int timeoutMillis = 20000;

    public static void sendRequest() {
        PostRequest localPostRequest = new PostRequest();
        try {
            BasicHttpParams localBasicHttpParams = new BasicHttpParams();
            // The same 20 s limit applies to connecting and to each socket read, so one call can
            // block well beyond 20 s in total.
            HttpConnectionParams.setConnectionTimeout(localBasicHttpParams, timeoutMillis);
            HttpConnectionParams.setSoTimeout(localBasicHttpParams, timeoutMillis);
            new DefaultHttpClient(localBasicHttpParams).execute(localPostRequest);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }
}
