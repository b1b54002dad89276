/*
 * Sends one message request, guarded by a flag in the stored test config, with 20-second connect
 * and read timeouts.
 */
package com.norratia.android.server.background;

import com.norratia.android.server.http.requests.MessageRequest;
import com.norratia.android.server.model.data.TestConfigInfo;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import app.util.NorratiaUtils;

/**
 * Sends a MessageRequest at most once per stored config, using the messageSent flag in
 * the stored test config.
 */
public final class SingleMessageSender {
    /**
     * Used for both the connection timeout and the socket read timeout, in milliseconds.
     */
    private static int timeoutMillis = 20000;

    public static void sendMessageOnce() {
        TestConfigInfo localTestConfigInfo = NorratiaUtils.loadTestConfig();
        // The flag is set and saved before sending, so a send that fails or times out is not
        // retried on later calls.
        if (!localTestConfigInfo.messageSent) {
            localTestConfigInfo.messageSent = true;
            NorratiaUtils.saveTestConfig(localTestConfigInfo);
            MessageRequest localMessageRequest = new MessageRequest();
            try {
                BasicHttpParams localBasicHttpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(localBasicHttpParams, timeoutMillis);
                HttpConnectionParams.setSoTimeout(localBasicHttpParams, timeoutMillis);
                // The response is never read; an exception is only printed.
                new DefaultHttpClient(localBasicHttpParams).execute(localMessageRequest);
                return;
            } catch (Exception localException) {
                localException.printStackTrace();
                return;
            }
        }
    }
}
