/*
 * Builds a signed form of developer and device fields and has a WebView POST it to a URL made from
 * a base address, a UI prefix and an API path, showing a waiting indicator first. The
 * authentication hash is the MD5 hex of the developer key, device id and developer secret, with
 * the empty placeholder fields between them.
 */
package com.norratia.android;

import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

final class WatchApiClient {
	/**
	 * Resolved once when the class loads, through the settings lookup with a built-in default.
	 */
	private static String BASE_URL = NorratiaSettings.getServerUrl("https://www.watchservice.example/api/");

	private static String[] uiPathPrefixes = { "watchui/" };

	private static String[] apiPaths = { "watch/", "intermediate/" };

	// Always loads the default watch page; the given indices are ignored.
	public static void loadPage(WebView webView, int pageIndex, int apiIndex) {
		postWatchRequest(webView, 0, 0, null);
	}

	public static boolean postWatchRequest(WebView webView, int pageIndex,
			int apiIndex, String videoId) {
		// Example: page 0 with API 1 yields the base followed by "watchui/intermediate/"; an index
		// past either table returns false without loading anything.
		String urlString = BASE_URL;
		try {
			urlString += uiPathPrefixes[pageIndex];
			urlString += apiPaths[apiIndex];
		} catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		}
		HttpPost httpPost = new HttpPost(urlString);
		httpPost.setHeader(HTTP.CONTENT_TYPE, "application/json");
		UrlEncodedFormEntity urlEncodedForm = buildRequestParams(pageIndex,
				apiIndex, videoId);
		byte[] postData = EncodingUtils.getBytes("", "BASE64");
		HttpEntity entity = urlEncodedForm;
		// If form encoding failed the entity is null, and both that and a read failure leave
		// postData at its initial value.
		if (entity != null) {
			try {
				postData = EntityUtils.toByteArray(entity);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		WaitingProgressBarInserter.insertInto(webView);
		webView.postUrl(urlString, postData);
		return true;
	}

	private static UrlEncodedFormEntity buildRequestParams(int viewIndex,
			int apiIndex, String videoId) {
		String developerKey = NorratiaSettings.getDeveloperKey();
		String salt = NorratiaSettings.getDeveloperSecret();
		String macAddress = "";
		String oldMacAddress = "";
		String androidId = NorratiaAnalytics.getAndroidIdKey();
		String userToken = "";
		String adTrackingAllowed = "1";
		String antiSocial = "0";
		if (Norratia.isAntiSocial()) {
			antiSocial = "1";
		}
		String sdkVersion = "1.7.0";
		StringBuilder strToEncode = new StringBuilder();
		// Empty fields add nothing, so the hashed string is key, then android id, then secret; the
		// secret itself is sent only inside the hash.
		strToEncode.append(developerKey).append(androidId).append(macAddress)
				.append(oldMacAddress).append(userToken).append(salt);
		String authHash = md5Hex(strToEncode.toString());
		StringBuilder requestedLanguages = new StringBuilder();
		// Example: an English-US default locale gives "en-US".
		requestedLanguages.append(Locale.getDefault().getLanguage()).append("-")
				.append(Locale.getDefault().getCountry());
		String acceptLanguage = requestedLanguages.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("developer_key", developerKey));
		nameValuePairs.add(new BasicNameValuePair("ad_id", androidId));
		nameValuePairs
				.add(new BasicNameValuePair("ad_tracking_allowed", adTrackingAllowed));
		nameValuePairs.add(new BasicNameValuePair("mac_address", macAddress));
		nameValuePairs.add(new BasicNameValuePair("old_mac_address",
				oldMacAddress));
		nameValuePairs.add(new BasicNameValuePair("user_token", userToken));
		nameValuePairs
				.add(new BasicNameValuePair("authentication_hash", authHash));
		nameValuePairs.add(new BasicNameValuePair("anti_social", antiSocial));
		nameValuePairs.add(new BasicNameValuePair("sdk_version", sdkVersion));
		nameValuePairs.add(new BasicNameValuePair("Accept-Language",
				acceptLanguage));
		// Only page 0 with API 1 and a non-null id sends video_id, so requests from loadPage never
		// do.
		if (viewIndex == 0 && apiIndex == 1 && videoId != null) {
			nameValuePairs.add(new BasicNameValuePair("video_id", videoId));
		}
		// Returns null when the encoding is unsupported.
		UrlEncodedFormEntity urlEncodedForm = null;
		try {
			urlEncodedForm = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlEncodedForm;
	}

	private static String md5Hex(String stringToEncode) {
		try {
			// BigInteger with signum 1 reads the digest as a positive number before hex
			// conversion; an unavailable algorithm yields an empty string.
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(stringToEncode.getBytes(), 0,
					stringToEncode.length());
			String hashString = new BigInteger(1, messageDigest.digest())
					.toString(16);
			return hashString;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
