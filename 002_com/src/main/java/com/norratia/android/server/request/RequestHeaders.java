/*
 * Adds fixed user-agent, device-token and developer-key headers to any request, plus a user-token
 * header only when a user token exists, so requests made while that token is null carry no
 * user-token header.
 */
package com.norratia.android.server.request;

import com.norratia.android.DeviceTokenProvider;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.social.NorratiaShare;

import org.apache.http.client.methods.HttpRequestBase;

final class RequestHeaders {
	public static void addAuthHeaders(HttpRequestBase request) {
		request.addHeader("user-agent", "android_sdk_1.6.5");
		request.addHeader("device-token", DeviceTokenProvider.getDeviceToken());
		request.addHeader("developer-key", NorratiaSettings.getDeveloperKey());
		
		String user_token = NorratiaShare.getUserToken();
        if ( user_token != null ) {
        	request.addHeader("user-token", user_token);
        }
	}
}
