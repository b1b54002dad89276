/*
 * Builds every request the SDK sends to its server. A static table maps each endpoint name to a
 * relative path, an optional base URL and, for some endpoints, server error codes with a display
 * string and a group. Callers pass an endpoint name. buildUrl turns that name into a full URL, and
 * encodeFormEntity or buildJsonEntity turns the caller's parameters into a body. Both add the
 * shared authentication parameters from commonParams, which hashes the developer key, device id,
 * stored user token and developer secret. createFormPost and createJsonPost also send the stored
 * user token as a "user_token" header, and postToWebView loads the form post in a CustomWebView.
 * getErrorString and getErrorGroup read the error table.
 */
package com.norratia.android;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.norratia.android.Norratia.Logger;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

public final class ApiRequests {

	/**
	 * Base for every endpoint whose entry has no "base" key, which is all of them except
	 * trackEvent.
	 */
	private static String defaultBaseUrl = NorratiaSettings.getServerUrl("https://www.streamco.example/api/");
	/**
	 * Used only as the "base" of the trackEvent entry.
	 */
	private static String dataBaseUrl = NorratiaSettings.getServerUrl("https://data.streamco.example/v1/");

	// All api info is stored in this object.
	private static JSONObject apiConfig;
	/**
	 * Assigned before the try below, so it is set even if building the table fails. For example,
	 * developer key "abc" gives "android_sdk_abc".
	 */
	private static final String clientName;

	/**
	 * Every entry here is created at class load, and the error strings are resolved through
	 * Norratia.getString at that moment, so later locale or string changes are not picked up. A
	 * JSONException leaves apiConfig only partly filled.
	 */
	static
	{
		clientName = "android" + "_sdk" + "_" + NorratiaSettings.getDeveloperKey();

		try {
			apiConfig = new JSONObject();

			// Each key here is the name callers pass to createFormPost, createJsonPost or
			// postToWebView. A name missing from this table makes buildUrl return null.
			apiConfig.put("analyticsConfig", new JSONObject());
			apiConfig.put("analyticsData", new JSONObject());
			apiConfig.put("trackEvent", new JSONObject());
			apiConfig.put("appIsLive", new JSONObject());
			apiConfig.put("profile", new JSONObject());
			apiConfig.put("createUser", new JSONObject());
			apiConfig.put("validateUser", new JSONObject());
			apiConfig.put("validateUsernameUser", new JSONObject());
			apiConfig.put("validateEmailUser", new JSONObject());
			apiConfig.put("loginUser", new JSONObject());
			apiConfig.put("logoutUser", new JSONObject());
			apiConfig.put("profileSyncDeviceUser", new JSONObject());
			apiConfig.put("profileUsernameOrEmailCheck", new JSONObject());
			apiConfig.put("changePasswordUser", new JSONObject());
			apiConfig.put("resetPasswordUser", new JSONObject());
			apiConfig.put("changeEmailUser", new JSONObject());
			apiConfig.put("following", new JSONObject());
			apiConfig.put("followers", new JSONObject());
			apiConfig.put("setLike", new JSONObject());
			apiConfig.put("unsetLike", new JSONObject());
			apiConfig.put("intermediateBottom", new JSONObject());
			apiConfig.put("streamVideoWatch", new JSONObject());
			apiConfig.put("watch", new JSONObject());
			apiConfig.put("crossPromoWatch", new JSONObject());
			apiConfig.put("gotwMain", new JSONObject());
			apiConfig.put("gotwData", new JSONObject());
			apiConfig.put("metadataVideoExists", new JSONObject());
			apiConfig.put("metadataVideoData", new JSONObject());
			apiConfig.put("videoIDVideoData", new JSONObject());
			apiConfig.put("uploadParamsVideo", new JSONObject());
			apiConfig.put("uploadCompletedVideo", new JSONObject());

			apiConfig.getJSONObject("analyticsConfig").put("url", "sdk/analyticsconfig/");
			apiConfig.getJSONObject("analyticsData").put("url", "sdk/analyticsdata/");
			// trackEvent is the only entry with its own base, so buildUrl returns dataBaseUrl +
			// "trackevent/".
			apiConfig.getJSONObject("trackEvent").put("base", dataBaseUrl);
			apiConfig.getJSONObject("trackEvent").put("url", "trackevent/");
			apiConfig.getJSONObject("appIsLive").put("url", "app/islive/");
			apiConfig.getJSONObject("profile").put("url", "profile/");
			apiConfig.getJSONObject("createUser").put("url", "user/create/");
			apiConfig.getJSONObject("validateUser").put("url", "user/validate/");
			apiConfig.getJSONObject("validateUsernameUser").put("url", "user/validateusername/");
			apiConfig.getJSONObject("validateEmailUser").put("url", "user/validateemail/");
			apiConfig.getJSONObject("loginUser").put("url", "user/login/");
			apiConfig.getJSONObject("logoutUser").put("url", "user/logout/");
			apiConfig.getJSONObject("profileSyncDeviceUser").put("url", "user/synctoken/");
			apiConfig.getJSONObject("profileUsernameOrEmailCheck").put("url", "user/usernameoremailcheck/");
			apiConfig.getJSONObject("changePasswordUser").put("url", "user/changepassword/");
			apiConfig.getJSONObject("resetPasswordUser").put("url", "user/resetpassword/");
			apiConfig.getJSONObject("changeEmailUser").put("url", "user/changeemail/");
			apiConfig.getJSONObject("following").put("url", "follow/followinglist/");
			apiConfig.getJSONObject("followers").put("url", "follow/followerlist/");
			apiConfig.getJSONObject("setLike").put("url", "setlike/");
			apiConfig.getJSONObject("unsetLike").put("url", "unsetlike/");
			apiConfig.getJSONObject("intermediateBottom").put("url", "watchui/intermediate/");
			apiConfig.getJSONObject("streamVideoWatch").put("url", "watchui/streamvideo/");
			apiConfig.getJSONObject("watch").put("url", "watchui/watch/");
			apiConfig.getJSONObject("crossPromoWatch").put("url", "watchui/watch/crosspromo/");
			apiConfig.getJSONObject("gotwMain").put("url", "watchui/gotw/");
			apiConfig.getJSONObject("gotwData").put("url", "gotw/getdata/");
			apiConfig.getJSONObject("metadataVideoExists").put("url", "metadatavideo/exists/");
			apiConfig.getJSONObject("metadataVideoData").put("url", "metadatavideo/getdata/");
			apiConfig.getJSONObject("videoIDVideoData").put("url", "videoID/getdata/");
			apiConfig.getJSONObject("uploadParamsVideo").put("url", "video/upload/params/");
			apiConfig.getJSONObject("uploadCompletedVideo").put("url", "video/upload/completed/");

			// Some api calls have error codes. Here we map the codes to strings and groups.

			apiConfig.getJSONObject("createUser").put("1", new JSONObject());
			apiConfig.getJSONObject("createUser").put("2", new JSONObject());
			apiConfig.getJSONObject("createUser").put("3", new JSONObject());
			apiConfig.getJSONObject("createUser").put("4", new JSONObject());
			apiConfig.getJSONObject("createUser").put("5", new JSONObject());
			apiConfig.getJSONObject("createUser").put("6", new JSONObject());
			apiConfig.getJSONObject("createUser").put("7", new JSONObject());
			apiConfig.getJSONObject("createUser").put("8", new JSONObject());
			apiConfig.getJSONObject("createUser").put("9", new JSONObject());

			// Error codes are stored as string keys because findErrorInfo looks them up by string.
			// The same code can mean different things per endpoint: "11" is group "login" in
			// loginUser, but group "existence" in changePasswordUser and changeEmailUser.
			apiConfig.getJSONObject("createUser").getJSONObject("1").put("string", NorratiaUtils.getString("norratiaUsernameInUse")); apiConfig.getJSONObject("createUser").getJSONObject("1").put("group", "username");
			apiConfig.getJSONObject("createUser").getJSONObject("2").put("string", NorratiaUtils.getString("norratiaUsernameMinCharacters")); apiConfig.getJSONObject("createUser").getJSONObject("2").put("group", "username");
			apiConfig.getJSONObject("createUser").getJSONObject("3").put("string", NorratiaUtils.getString("norratiaUsernameMaxCharacters")); apiConfig.getJSONObject("createUser").getJSONObject("3").put("group", "username");
			apiConfig.getJSONObject("createUser").getJSONObject("4").put("string", NorratiaUtils.getString("norratiaUsernameIllegalCharacters")); apiConfig.getJSONObject("createUser").getJSONObject("4").put("group", "username");
			apiConfig.getJSONObject("createUser").getJSONObject("5").put("string", NorratiaUtils.getString("norratiaEmailInUse")); apiConfig.getJSONObject("createUser").getJSONObject("5").put("group", "email");
			apiConfig.getJSONObject("createUser").getJSONObject("6").put("string", NorratiaUtils.getString("norratiaEmailInvalid")); apiConfig.getJSONObject("createUser").getJSONObject("6").put("group", "email");
			apiConfig.getJSONObject("createUser").getJSONObject("7").put("string", NorratiaUtils.getString("norratiaEmailMaxCharacters")); apiConfig.getJSONObject("createUser").getJSONObject("7").put("group", "email");
			apiConfig.getJSONObject("createUser").getJSONObject("8").put("string", NorratiaUtils.getString("norratiaPasswordMinCharacters")); apiConfig.getJSONObject("createUser").getJSONObject("8").put("group", "password");
			apiConfig.getJSONObject("createUser").getJSONObject("9").put("string", NorratiaUtils.getString("norratiaPasswordMaxCharacters")); apiConfig.getJSONObject("createUser").getJSONObject("9").put("group", "password");

			apiConfig.getJSONObject("validateEmailUser").put("5", new JSONObject());
			apiConfig.getJSONObject("validateEmailUser").put("6", new JSONObject());
			apiConfig.getJSONObject("validateEmailUser").put("7", new JSONObject());

			apiConfig.getJSONObject("validateEmailUser").getJSONObject("5").put("string", NorratiaUtils.getString("norratiaEmailInUse")); apiConfig.getJSONObject("validateEmailUser").getJSONObject("5").put("group", "email");
			apiConfig.getJSONObject("validateEmailUser").getJSONObject("6").put("string", NorratiaUtils.getString("norratiaEmailInvalid")); apiConfig.getJSONObject("validateEmailUser").getJSONObject("6").put("group", "email");
			apiConfig.getJSONObject("validateEmailUser").getJSONObject("7").put("string", NorratiaUtils.getString("norratiaEmailMaxCharacters")); apiConfig.getJSONObject("validateEmailUser").getJSONObject("7").put("group", "email");

			apiConfig.getJSONObject("validateUsernameUser").put("1", new JSONObject());
			apiConfig.getJSONObject("validateUsernameUser").put("2", new JSONObject());
			apiConfig.getJSONObject("validateUsernameUser").put("3", new JSONObject());
			apiConfig.getJSONObject("validateUsernameUser").put("4", new JSONObject());

			apiConfig.getJSONObject("validateUsernameUser").getJSONObject("1").put("string", NorratiaUtils.getString("norratiaUsernameInUse")); apiConfig.getJSONObject("validateUsernameUser").getJSONObject("1").put("group", "username");
			apiConfig.getJSONObject("validateUsernameUser").getJSONObject("2").put("string", NorratiaUtils.getString("norratiaUsernameMinCharacters")); apiConfig.getJSONObject("validateUsernameUser").getJSONObject("2").put("group", "username");
			apiConfig.getJSONObject("validateUsernameUser").getJSONObject("3").put("string", NorratiaUtils.getString("norratiaUsernameMaxCharacters")); apiConfig.getJSONObject("validateUsernameUser").getJSONObject("3").put("group", "username");
			apiConfig.getJSONObject("validateUsernameUser").getJSONObject("4").put("string", NorratiaUtils.getString("norratiaUsernameIllegalCharacters")); apiConfig.getJSONObject("validateUsernameUser").getJSONObject("4").put("group", "username");

			apiConfig.getJSONObject("loginUser").put("11", new JSONObject());
			apiConfig.getJSONObject("loginUser").put("12", new JSONObject());

			apiConfig.getJSONObject("loginUser").getJSONObject("11").put("string", NorratiaUtils.getString("norratiaEmailDoesNotExist")); apiConfig.getJSONObject("loginUser").getJSONObject("11").put("group", "login");
			apiConfig.getJSONObject("loginUser").getJSONObject("12").put("string", NorratiaUtils.getString("norratiaInvalidPassword")); apiConfig.getJSONObject("loginUser").getJSONObject("12").put("group", "login");

			apiConfig.getJSONObject("changePasswordUser").put("8", new JSONObject());
			apiConfig.getJSONObject("changePasswordUser").put("9", new JSONObject());
			apiConfig.getJSONObject("changePasswordUser").put("10", new JSONObject());
			apiConfig.getJSONObject("changePasswordUser").put("11", new JSONObject());

			apiConfig.getJSONObject("changePasswordUser").getJSONObject("8").put("string", NorratiaUtils.getString("norratiaPasswordMinCharacters")); apiConfig.getJSONObject("changePasswordUser").getJSONObject("8").put("group", "password");
			apiConfig.getJSONObject("changePasswordUser").getJSONObject("9").put("string", NorratiaUtils.getString("norratiaPasswordMaxCharacters")); apiConfig.getJSONObject("changePasswordUser").getJSONObject("9").put("group", "password");
			apiConfig.getJSONObject("changePasswordUser").getJSONObject("10").put("string", NorratiaUtils.getString("norratiaIncorrectPassword")); apiConfig.getJSONObject("changePasswordUser").getJSONObject("10").put("group", "existence");
			apiConfig.getJSONObject("changePasswordUser").getJSONObject("11").put("string", NorratiaUtils.getString("norratiaEmailDoesNotExist")); apiConfig.getJSONObject("changePasswordUser").getJSONObject("11").put("group", "existence");

			apiConfig.getJSONObject("changeEmailUser").put("5", new JSONObject());
			apiConfig.getJSONObject("changeEmailUser").put("6", new JSONObject());
			apiConfig.getJSONObject("changeEmailUser").put("7", new JSONObject());
			apiConfig.getJSONObject("changeEmailUser").put("11", new JSONObject());

			apiConfig.getJSONObject("changeEmailUser").getJSONObject("5").put("string", NorratiaUtils.getString("norratiaEmailInUse")); apiConfig.getJSONObject("changeEmailUser").getJSONObject("5").put("group", "email");
			apiConfig.getJSONObject("changeEmailUser").getJSONObject("6").put("string", NorratiaUtils.getString("norratiaEmailInvalid")); apiConfig.getJSONObject("changeEmailUser").getJSONObject("6").put("group", "email");
			apiConfig.getJSONObject("changeEmailUser").getJSONObject("7").put("string", NorratiaUtils.getString("norratiaEmailMaxCharacters")); apiConfig.getJSONObject("changeEmailUser").getJSONObject("7").put("group", "email");
			apiConfig.getJSONObject("changeEmailUser").getJSONObject("11").put("string", NorratiaUtils.getString("norratiaEmailDoesNotExist")); apiConfig.getJSONObject("changeEmailUser").getJSONObject("11").put("group", "existence");
		}
		catch (JSONException e){
			Logger.error("Error initializing api key -> api info JSON object.");
		}
	}

	public static boolean postToWebView(CustomWebView view, String url) {
		// Even with an empty list, encodeFormEntity adds the common parameters, so the post still
		// carries authentication fields.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		return postToWebViewWithParams(view, url, parameters);
	}

	public static boolean postToWebViewWithParams(CustomWebView view, String url, List<NameValuePair> parameters){
		// encodeFormEntity appends the common parameters to the caller's list in place, so reusing
		// one list across calls adds them again each time. This also happens before the URL check,
		// so it happens even when the method returns false.
		UrlEncodedFormEntity entity = encodeFormEntity(parameters);
		String postUrl = buildUrl(url);
		if (postUrl == null) {
			Logger.error("Error: no url for postUrl.");
			return false;
		}

		// Fallback body, kept only when encodeFormEntity returned null because UTF-8 encoding
		// failed.
		byte[] postData = EncodingUtils.getBytes("", "BASE64");
		if (entity != null) {
			try {
				postData = EntityUtils.toByteArray(entity);
			} catch (IOException e) {
				Logger.error("Error creating post data for url " + postUrl);
				Logger.error("    Parameters: " + parameters.toString());
				e.printStackTrace();
				return false;
			}
		}
		// Progress is shown on the wrapped WebView before the load starts. A true result only
		// means the post was issued, not that the server accepted it.
		TabBuilder.showProgress(view.getWebView());
		view.postUrl(postUrl, postData);

		return true;
	}

	// Common parameters include the developer key, device id, user token, and more.
	// When constructing a request, call this method and append these parameters to your list.
	private static List<NameValuePair> commonParams()
	{
		String developerKey     = NorratiaSettings.getDeveloperKey();
		String developerSecret  = NorratiaSettings.getDeveloperSecret();
		String deviceId         = DeviceState.getUuid();
		String userToken        = Norratia.getSharedPreferences().getString("NorratiaUserToken", "");
		String sdkVersion       = "1.7.0";
		// Concatenation order matters to the server check. With key "k", device "d", no stored
		// token and secret "s", the hash is md5Hex("kds"), because the empty token default drops
		// out.
		String hashString       = developerKey + deviceId + userToken + developerSecret;
		String authHash         = ApiRequests.md5Hex(hashString);
		// Language and country joined with a dash, for example "en-US". A locale with no country
		// gives "en-".
		String acceptedLanguage = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

		List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
		parameterList.add(new BasicNameValuePair("user_token", userToken));
		parameterList.add(new BasicNameValuePair("developer_key", developerKey));
		parameterList.add(new BasicNameValuePair("client_name", clientName));
		parameterList.add(new BasicNameValuePair("client_version", Norratia.version()));
		parameterList.add(new BasicNameValuePair("sdk_version", sdkVersion));
		parameterList.add(new BasicNameValuePair("authentication_hash", authHash));
		parameterList.add(new BasicNameValuePair("app_device_id", deviceId));
		// Accept-Language is sent as a body parameter here, not as an HTTP header.
		parameterList.add(new BasicNameValuePair("Accept-Language", acceptedLanguage));


		return parameterList;
	}

	public static HttpPost createFormPost(String name, List<NameValuePair> parameters) {
		String url = buildUrl(name);
		UrlEncodedFormEntity entity = encodeFormEntity(parameters);
		HttpPost request = new HttpPost();
		try {
			// The entity is set before the URI. If buildUrl returned null, URI.create throws
			// NullPointerException, which the catch absorbs, and the request comes back with a
			// body but no URI.
			request.setEntity(entity);
			request.setURI(URI.create(url));

			// Adding user_token as a header parameter.
			String newUserToken = Norratia.getSharedPreferences().getString("NorratiaUserToken", "");
			// The token is sent twice: as this header and as the user_token body parameter added
			// through commonParams.
			request.addHeader("user_token", newUserToken);

		}
		catch (NullPointerException e) {
			Logger.error("Error creating post request.");
			e.printStackTrace();
		}

		return request;
	}
	/**
	 * Package-private; AnalyticsThread calls it with "trackEvent". buildJsonEntity adds the common
	 * parameters to the caller's payload object itself.
	 */
	static HttpPost createJsonPost(String name, JSONObject payload) {
		String url = buildUrl(name);
		StringEntity entity = buildJsonEntity(name, payload);
		HttpPost request = new HttpPost();
		try {
			// The entity is null when buildJsonEntity failed, and the request is still returned.
			request.setEntity(entity);
			request.setHeader("Content-Type", "application/json");
			request.setURI(URI.create(url));


			// Adding user_token as a header parameter.
			String newUserToken = Norratia.getSharedPreferences().getString("NorratiaUserToken", "");
			request.addHeader("user_token", newUserToken);

		}
		catch (NullPointerException e) {
			Logger.error("Error creating post request.");
			e.printStackTrace();
		}

		return request;
	}


	private static String buildUrl(String name) {
		String base = "";
		String apiUrl = "";
		try {
			// The base is chosen before the existence check, so an unknown name still reaches the
			// null return below.
			if (apiConfig.has(name) && apiConfig.getJSONObject(name).has("base")) {
				base = apiConfig.getJSONObject(name).getString("base");
			}
			else {
				base = defaultBaseUrl;
			}
			if (!apiConfig.has(name)) {
				Logger.error("No api key " + name + " when getting url for request.");
				return null;
			}
			if (!apiConfig.getJSONObject(name).has("url")) {
				Logger.error("No url for api key " + name);
				return null;
			}
			// For "loginUser" the result is defaultBaseUrl + "user/login/". If a JSONException
			// occurs before this line, apiUrl stays "" and the method returns the base alone.
			apiUrl = apiConfig.getJSONObject(name).getString("url");
		}
		catch (JSONException e) {
			Logger.error("Error parsing JSON when constructing url for request.");
			e.printStackTrace();
		}

		String url = base + apiUrl;
		Logger.verbose("urlForRequest returning " + url);
		return url;
	}

	private static UrlEncodedFormEntity encodeFormEntity(List<NameValuePair> parameters) {
		// Add the common parameters to the list
		parameters.addAll(commonParams());

		// Now change these parameters into an entity for the remote request.
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(parameters, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			Logger.error("Error encoding entity for post.");
			e.printStackTrace();
		}
		try {
			// Only the size is logged, the entity carries the user token.
			Logger.verbose("entityForRequest returning " + entity.getContentLength() + " bytes");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return entity;
	}
	private static StringEntity buildJsonEntity(String name, JSONObject payload) {
		// Construct JSON-format api requests
		try {
			// Only the intermediateBottom request gets an "anti_social" field, sent as the string
			// "0" or "1" rather than a boolean.
			if (name.equals("intermediateBottom"))
			{
				String anti_social = "0";
				if (Norratia.isAntiSocial()) {
					anti_social = "1";
				}

				payload.put("anti_social", anti_social);
			}

			// Get the common parameters
			List<NameValuePair> commonParams = ApiRequests.commonParams();
			Iterator<NameValuePair> iter = commonParams.iterator();
			while (iter.hasNext()) {
				NameValuePair param = iter.next();
				// Each common parameter becomes a top-level JSON field, including
				// "Accept-Language", and replaces any payload field with the same name.
				payload.put(param.getName(), param.getValue());
			}
		}
		catch (JSONException e){
			Logger.error("Error creating json entity.");
			e.printStackTrace();
			// Returning null here means createJsonPost sends a request with no entity.
			return null;
		}

		// Now change these parameters into an entity for the remote request.
		StringEntity entity = null;
		try {
			entity = new StringEntity(payload.toString(), "utf-8");
		}
		catch (UnsupportedCharsetException e) {
			Logger.error("Error encoding entity for post.");
			e.printStackTrace();
		}
		try {
			// Only the size is logged, the entity carries the user token.
			Logger.verbose("entityForRequest returning " + entity.getContentLength() + " bytes");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return entity;
	}




	private static String md5Hex(String input) {
		String md5 = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(input.getBytes(), 0, input.length());
			// Treats the 16 digest bytes as an unsigned number, and leading zero bytes vanish in
			// hex. For example, a digest starting with 0x0a gives 31 digits until the loop below
			// pads it to 32.
			md5 = new BigInteger(1, digest.digest()).toString(16);
			// Pad with leading zeros to 32 hex digits.
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// If MD5 is unavailable, the method returns its initial value unchanged.
		return md5;
	}

	/**
	 * Returns null when the endpoint is unknown, when it has no entry for the code, or when
	 * parsing fails. Missing entries are logged as warnings, parse failures as errors.
	 */
	private static JSONObject findErrorInfo(String apiKey, String errorCode) {
		try {
			if (apiConfig.has(apiKey)) {
				if (apiConfig.getJSONObject(apiKey).has(errorCode)) {
					return apiConfig.getJSONObject(apiKey).getJSONObject(errorCode);
				}
				else {
					Logger.warn("No error code " + errorCode + " for api key " + apiKey);
				}
			}
			else {
				Logger.warn("No api key " + apiKey + " while getting error info.");
			}
		}
		catch (JSONException e) {
			Logger.error("Error parsing JSON while getting error info.");
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * For ("loginUser", "12") this returns the norratiaInvalidPassword string. It returns null
	 * when findErrorInfo finds nothing.
	 */
	static String getErrorString(String apiKey, String errorCode) {
		JSONObject errorInfo = findErrorInfo(apiKey, errorCode);
		if (errorInfo != null) {
			try {
				return errorInfo.getString("string");
			}
			catch (JSONException e) {
				Logger.error("Error parsing JSON while getting error string.");
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * For ("changePasswordUser", "10") this returns "existence". It returns null for codes not in
	 * the table.
	 */
	static String getErrorGroup(String apiKey, String errorCode) {
		JSONObject errorInfo = findErrorInfo(apiKey, errorCode);
		if (errorInfo != null) {
			try {
				return errorInfo.getString("group");
			}
			catch (JSONException e) {
				Logger.error("Error parsing JSON while getting error group.");
				e.printStackTrace();
			}
		}
		return null;
	}

}
