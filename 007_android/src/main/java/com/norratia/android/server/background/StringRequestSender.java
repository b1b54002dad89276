/*
 * Sends one PostRequest built from the given string, with 20-second connection and read timeouts,
 * and ignores the response.
 */
package com.norratia.android.server.background;

import com.norratia.android.server.request.PostRequest;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class StringRequestSender {
    private static int timeoutMillis = 20000;

    public static void sendRequest(String paramString) {
        PostRequest localPostRequest = new PostRequest(paramString);
        try {
            BasicHttpParams localBasicHttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(localBasicHttpParams, timeoutMillis);
            HttpConnectionParams.setSoTimeout(localBasicHttpParams, timeoutMillis);
            new DefaultHttpClient(localBasicHttpParams).execute(localPostRequest);
            return;
        } catch (Exception localException) {
            // Failures are printed and swallowed, so callers learn nothing about delivery.
            localException.printStackTrace();
        }
    }
}
