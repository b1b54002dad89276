/*
 * Adds the headers shared by the SDK-host requests: a fixed user agent, the device token, and the
 * developer key. The user token is added only when getUserToken returns non-null, so signed-out
 * calls carry no user-token header at all.
 */
package com.norratia.android.server.request;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.social.NorratiaShare;

import org.apache.http.client.methods.HttpRequestBase;

final class RequestHeaders {
    public static void addHeaders(HttpRequestBase request) {
        request.addHeader("user-agent", "android_sdk_1.6.5");
        request.addHeader("device-token", AnalyticsManager.getUuid());
        request.addHeader("developer-key", NorratiaSettings.getDeveloperKey());
        String userToken = NorratiaShare.getUserToken();
        if (userToken != null) {
            request.addHeader("user-token", userToken);
        }
    }
}
