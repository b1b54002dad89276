/*
 * Builds authenticated POST requests for the backend API and maps server error codes to localized
 * messages. A static table, built once when the class loads, ties each api key to a relative path
 * under baseUrl. For the user-account keys it also ties error codes to a message string and a
 * group. Requests come in three forms: a form-encoded HttpPost (used by AnalyticsThread), a JSON
 * HttpPost, or a form body posted directly into a ClickCorrectWebView. All three merge in the same
 * common parameters from buildCommonParams, including an MD5 authentication hash.
 */
package com.norratia.android;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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

import web.support.util.view.WebViewPreparer;

final public class ApiRequests {

	/**
	 * Maps each api key to an object holding its relative url and, for some keys, error entries
	 * stored under code strings such as "5". It is filled only in the static block and is read by
	 * getUrlForRequest and getErrorInfo.
	 */
	private static JSONObject apiInfo;
	
	/**
	 * Prefix that each relative path is appended to directly. That is why it keeps its trailing
	 * slash and the paths start without one.
	 */
	private static String baseUrl = "https://www.vidcap.example/api/";
	
	static {
		// Message strings are fetched from Norratia.getString once, when this class is first
		// loaded, and stay fixed after that. A JSONException stops the filling partway and is only
		// logged: entries added before it remain, and later keys report as missing.
		try {
			
			// Create child JSON objects for apiInfo
			apiInfo = new JSONObject();
			// Each key first gets an empty object, so the url and error entries below can be put
			// into it through getJSONObject.
			apiInfo.put("analyticsConfig", new JSONObject());
			apiInfo.put("analyticsData", new JSONObject());
			apiInfo.put("appIsLive", new JSONObject());
			apiInfo.put("profile", new JSONObject());
			apiInfo.put("createUser", new JSONObject());
			apiInfo.put("validateUser", new JSONObject());
			apiInfo.put("validateUsernameUser", new JSONObject());
			apiInfo.put("validateEmailUser", new JSONObject());
			apiInfo.put("loginUser", new JSONObject());
			apiInfo.put("logoutUser", new JSONObject());
			apiInfo.put("profileSyncDeviceUser", new JSONObject());
			apiInfo.put("profileUsernameOrEmailCheck", new JSONObject());
			apiInfo.put("changePasswordUser", new JSONObject());
			apiInfo.put("resetPasswordUser", new JSONObject());
			apiInfo.put("changeEmailUser", new JSONObject());
			apiInfo.put("following", new JSONObject());
			apiInfo.put("followers", new JSONObject());
			apiInfo.put("setLike", new JSONObject());
			apiInfo.put("unsetLike", new JSONObject());
			apiInfo.put("intermediateBottom", new JSONObject());
			apiInfo.put("streamVideoWatch", new JSONObject());
			apiInfo.put("watch", new JSONObject());
			apiInfo.put("crossPromoWatch", new JSONObject());
			apiInfo.put("gotwMain", new JSONObject());
			apiInfo.put("gotwData", new JSONObject());
			apiInfo.put("metadataVideoExists", new JSONObject());
			apiInfo.put("metadataVideoData", new JSONObject());
			apiInfo.put("videoIDVideoData", new JSONObject());
			apiInfo.put("uploadParamsVideo", new JSONObject());
			apiInfo.put("uploadCompletedVideo", new JSONObject());

			// Relative paths that getUrlForRequest appends to baseUrl. For example, loginUser
			// resolves to baseUrl followed by user/login/.
			apiInfo.getJSONObject("analyticsConfig").put("url", "sdk/analyticsconfig/");
			apiInfo.getJSONObject("analyticsData").put("url", "sdk/analyticsdata/");
			apiInfo.getJSONObject("appIsLive").put("url", "app/islive/");
			apiInfo.getJSONObject("profile").put("url", "profile/");
			apiInfo.getJSONObject("createUser").put("url", "user/create/");
			apiInfo.getJSONObject("validateUser").put("url", "user/validate/");
			apiInfo.getJSONObject("validateUsernameUser").put("url", "user/validateusername/");
			apiInfo.getJSONObject("validateEmailUser").put("url", "user/validateemail/");
			apiInfo.getJSONObject("loginUser").put("url", "user/login/");
			apiInfo.getJSONObject("logoutUser").put("url", "user/logout/");
			apiInfo.getJSONObject("profileSyncDeviceUser").put("url", "user/synctoken/");
			apiInfo.getJSONObject("profileUsernameOrEmailCheck").put("url", "user/usernameoremailcheck/");
			apiInfo.getJSONObject("changePasswordUser").put("url", "user/changepassword/");
			apiInfo.getJSONObject("resetPasswordUser").put("url", "user/resetpassword/");
			apiInfo.getJSONObject("changeEmailUser").put("url", "user/changeemail/");
			apiInfo.getJSONObject("following").put("url", "follow/followinglist/");
			apiInfo.getJSONObject("followers").put("url", "follow/followerlist/");
			apiInfo.getJSONObject("setLike").put("url", "setlike/");
			apiInfo.getJSONObject("unsetLike").put("url", "unsetlike/");
			apiInfo.getJSONObject("intermediateBottom").put("url", "watchui/intermediate/");
			apiInfo.getJSONObject("streamVideoWatch").put("url", "watchui/streamvideo/");
			apiInfo.getJSONObject("watch").put("url", "watchui/watch/");
			apiInfo.getJSONObject("crossPromoWatch").put("url", "watchui/watch/crosspromo/");
			apiInfo.getJSONObject("gotwMain").put("url", "watchui/gotw/");
			apiInfo.getJSONObject("gotwData").put("url", "gotw/getdata/");
			apiInfo.getJSONObject("metadataVideoExists").put("url", "metadatavideo/exists/");
			apiInfo.getJSONObject("metadataVideoData").put("url", "metadatavideo/getdata/");
			apiInfo.getJSONObject("videoIDVideoData").put("url", "videoID/getdata/");
			apiInfo.getJSONObject("uploadParamsVideo").put("url", "video/upload/params/");
			apiInfo.getJSONObject("uploadCompletedVideo").put("url", "video/upload/completed/");

			// Error codes are string keys, and a number means the same problem under every key
			// that lists it: 1 to 4 are username checks, 5 to 7 email checks, and 8 to 9 password
			// checks. The validate and change keys below reuse these same codes.
			apiInfo.getJSONObject("createUser").put("1", new JSONObject());
			apiInfo.getJSONObject("createUser").put("2", new JSONObject());
			apiInfo.getJSONObject("createUser").put("3", new JSONObject());
			apiInfo.getJSONObject("createUser").put("4", new JSONObject());
			apiInfo.getJSONObject("createUser").put("5", new JSONObject());
			apiInfo.getJSONObject("createUser").put("6", new JSONObject());
			apiInfo.getJSONObject("createUser").put("7", new JSONObject());
			apiInfo.getJSONObject("createUser").put("8", new JSONObject());
			apiInfo.getJSONObject("createUser").put("9", new JSONObject());
			// Each entry pairs a localized message under "string" with a category under "group".
			// getErrorString and getErrorGroup read exactly these two fields.
			apiInfo.getJSONObject("createUser").getJSONObject("1").put("string", Norratia.getString("norratiaUsernameInUse"));
			apiInfo.getJSONObject("createUser").getJSONObject("1").put("group", "username");
			apiInfo.getJSONObject("createUser").getJSONObject("2").put("string", Norratia.getString("norratiaUsernameMinCharacters"));
			apiInfo.getJSONObject("createUser").getJSONObject("2").put("group", "username");
			apiInfo.getJSONObject("createUser").getJSONObject("3").put("string", Norratia.getString("norratiaUsernameMaxCharacters"));
			apiInfo.getJSONObject("createUser").getJSONObject("3").put("group", "username");
			apiInfo.getJSONObject("createUser").getJSONObject("4").put("string", Norratia.getString("norratiaUsernameIllegalCharacters"));
			apiInfo.getJSONObject("createUser").getJSONObject("4").put("group", "username");
			apiInfo.getJSONObject("createUser").getJSONObject("5").put("string", Norratia.getString("norratiaEmailInUse"));
			apiInfo.getJSONObject("createUser").getJSONObject("5").put("group", "email");
			apiInfo.getJSONObject("createUser").getJSONObject("6").put("string", Norratia.getString("norratiaEmailInvalid"));
			apiInfo.getJSONObject("createUser").getJSONObject("6").put("group", "email");
			apiInfo.getJSONObject("createUser").getJSONObject("7").put("string", Norratia.getString("norratiaEmailMaxCharacters"));
			apiInfo.getJSONObject("createUser").getJSONObject("7").put("group", "email");
			apiInfo.getJSONObject("createUser").getJSONObject("8").put("string", Norratia.getString("norratiaPasswordMinCharacters"));
			apiInfo.getJSONObject("createUser").getJSONObject("8").put("group", "password");
			apiInfo.getJSONObject("createUser").getJSONObject("9").put("string", Norratia.getString("norratiaPasswordMaxCharacters"));
			apiInfo.getJSONObject("createUser").getJSONObject("9").put("group", "password");

			apiInfo.getJSONObject("validateEmailUser").put("5", new JSONObject());
			apiInfo.getJSONObject("validateEmailUser").put("6", new JSONObject());
			apiInfo.getJSONObject("validateEmailUser").put("7", new JSONObject());
			apiInfo.getJSONObject("validateEmailUser").getJSONObject("5").put("string", Norratia.getString("norratiaEmailInUse"));
			apiInfo.getJSONObject("validateEmailUser").getJSONObject("5").put("group", "email");
			apiInfo.getJSONObject("validateEmailUser").getJSONObject("6").put("string", Norratia.getString("norratiaEmailInvalid"));
			apiInfo.getJSONObject("validateEmailUser").getJSONObject("6").put("group", "email");
			apiInfo.getJSONObject("validateEmailUser").getJSONObject("7").put("string", Norratia.getString("norratiaEmailMaxCharacters"));
			apiInfo.getJSONObject("validateEmailUser").getJSONObject("7").put("group", "email");

			apiInfo.getJSONObject("validateUsernameUser").put("1", new JSONObject());
			apiInfo.getJSONObject("validateUsernameUser").put("2", new JSONObject());
			apiInfo.getJSONObject("validateUsernameUser").put("3", new JSONObject());
			apiInfo.getJSONObject("validateUsernameUser").put("4", new JSONObject());
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("1").put("string", Norratia.getString("norratiaUsernameInUse"));
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("1").put("group", "username");
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("2").put("string", Norratia.getString("norratiaUsernameMinCharacters"));
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("2").put("group", "username");
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("3").put("string", Norratia.getString("norratiaUsernameMaxCharacters"));
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("3").put("group", "username");
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("4").put("string", Norratia.getString("norratiaUsernameIllegalCharacters"));
			apiInfo.getJSONObject("validateUsernameUser").getJSONObject("4").put("group", "username");

			// Code 11 also appears under changePasswordUser and changeEmailUser, where its group
			// is existence instead of login. A lookup must therefore always include the api key,
			// not just the code.
			apiInfo.getJSONObject("loginUser").put("11", new JSONObject());
			apiInfo.getJSONObject("loginUser").put("12", new JSONObject());
			apiInfo.getJSONObject("loginUser").getJSONObject("11").put("string", Norratia.getString("norratiaEmailDoesNotExist"));
			apiInfo.getJSONObject("loginUser").getJSONObject("11").put("group", "login");
			apiInfo.getJSONObject("loginUser").getJSONObject("12").put("string", Norratia.getString("norratiaInvalidPassword"));
			apiInfo.getJSONObject("loginUser").getJSONObject("12").put("group", "login");
			
			apiInfo.getJSONObject("changePasswordUser").put("8", new JSONObject());
			apiInfo.getJSONObject("changePasswordUser").put("9", new JSONObject());
			apiInfo.getJSONObject("changePasswordUser").put("10", new JSONObject());
			apiInfo.getJSONObject("changePasswordUser").put("11", new JSONObject());
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("8").put("string", Norratia.getString("norratiaPasswordMinCharacters"));
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("8").put("group", "password");
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("9").put("string", Norratia.getString("norratiaPasswordMaxCharacters"));
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("9").put("group", "password");
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("10").put("string", Norratia.getString("norratiaIncorrectPassword"));
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("10").put("group", "existence");
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("11").put("string", Norratia.getString("norratiaEmailDoesNotExist"));
			apiInfo.getJSONObject("changePasswordUser").getJSONObject("11").put("group", "existence");

			apiInfo.getJSONObject("changeEmailUser").put("5", new JSONObject());
			apiInfo.getJSONObject("changeEmailUser").put("6", new JSONObject());
			apiInfo.getJSONObject("changeEmailUser").put("7", new JSONObject());
			apiInfo.getJSONObject("changeEmailUser").put("11", new JSONObject());
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("5").put("string", Norratia.getString("norratiaEmailInUse"));
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("5").put("group", "email");
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("6").put("string", Norratia.getString("norratiaEmailInvalid"));
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("6").put("group", "email");
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("7").put("string", Norratia.getString("norratiaEmailMaxCharacters"));
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("7").put("group", "email");
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("11").put("string", Norratia.getString("norratiaEmailDoesNotExist"));
			apiInfo.getJSONObject("changeEmailUser").getJSONObject("11").put("group", "existence");
				
		} catch (JSONException e) {
			Norratia.NorratiaLogger.error("Error initializing api key -> api info JSON object.");
		}
	}

	/**
	 * Sends only the common parameters. A fresh mutable list is passed because encodeEntity
	 * appends to it.
	 */
	public static boolean postUrl(ClickCorrectWebView wv, String urlKey) {
		return postUrlWithParams(wv, urlKey, new ArrayList<NameValuePair>());
	}
	
	/**
	 * Returns false when the api key has no url or the encoded body cannot be read. A return of
	 * true only means the post was handed to the web view, not that the page loaded. The caller's
	 * list gains the common parameters even when false is returned, because encoding runs before
	 * the url check.
	 */
	public static boolean postUrlWithParams(ClickCorrectWebView wv, String urlKey, List<NameValuePair> nvps) {		
		UrlEncodedFormEntity entityData = encodeEntity(nvps);
		
		String url = getUrlForRequest(urlKey);
		if (url == null) {
			Norratia.NorratiaLogger.error("Error: no url for postUrl.");
			return false;
		}
		
		// This value is used only when encodeEntity returned null; otherwise it is replaced by the
		// encoded form bytes.
		byte[] encodedData = EncodingUtils.getBytes("", "BASE64");
		if (entityData != null) {
			try {
				encodedData = EntityUtils.toByteArray(entityData);
			} catch (IOException e) {
				Norratia.NorratiaLogger.error("Error creating post data for url " + url);
				Norratia.NorratiaLogger.error("    Parameters: " + nvps.size());
				e.printStackTrace();
				return false;
			}
		}
		
		WebViewPreparer.prepare(wv.getWebView());
		wv.postUrl(url, encodedData);
		return true;
	}
	
	/**
	 * Builds the parameter set sent with every request. The developer secret is never sent as a
	 * value of its own; it only feeds the hash. The user token comes from preference
	 * profileUserToken and is empty when none is stored, so requests without a token still carry
	 * the field.
	 */
	private static List<NameValuePair> buildCommonParams() {
		String devKey = Norratia.getDeveloperKey();
		String devSecret = Norratia.getDeveloperSecret();
		String deviceId = Norratia.getAndroidId();
		SharedPreferences prefs = Norratia.getSharedPreferences();
		String norratiaUserToken = prefs.getString("profileUserToken", "");
		String integrationVersion = "1.7.0";
		// The inputs are joined with no separator, in the order key, device id, token, secret.
		// Changing that order changes the hash.
		String authHash = md5Hex(devKey + deviceId + norratiaUserToken + devSecret);
		// Joins language and country with a hyphen, for example en-US. When no country is set, the
		// result ends with the hyphen, as in en-.
		String appLocale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_token", norratiaUserToken));
		params.add(new BasicNameValuePair("developer_key", devKey));
		params.add(new BasicNameValuePair("client_name", "Android_SDK"));
		params.add(new BasicNameValuePair("client_version", "1.3.3"));
		params.add(new BasicNameValuePair("sdk_version", integrationVersion));
		params.add(new BasicNameValuePair("authentication_hash", authHash));
		params.add(new BasicNameValuePair("app_device_id", deviceId));
		params.add(new BasicNameValuePair("Accept-Language", appLocale));

		return params;
	}
	
	/**
	 * Public entry point used by AnalyticsThread; the entity is null if form encoding failed. An
	 * unknown urlKey makes url null, so URI.create throws NullPointerException, which is caught
	 * here. The request then comes back with its entity but with no URI and no user_token header.
	 */
	public static HttpPost createPostRequest(String urlKey, List<NameValuePair> nvps) {
		String url = getUrlForRequest(urlKey);
		UrlEncodedFormEntity entityData = encodeEntity(nvps);
		HttpPost data = new HttpPost();
		
		try {
			data.setEntity(entityData);
			URI uri = URI.create(url);
			data.setURI(uri);
			SharedPreferences prefs = Norratia.getSharedPreferences();
			// The header token is read from preference key NorratiaUserToken. The body's
			// user_token field comes from profileUserToken in buildCommonParams.
			String norratiaUserToken = prefs.getString("NorratiaUserToken", "");
			data.addHeader("user_token", norratiaUserToken);
		} catch (NullPointerException e) {
			Norratia.NorratiaLogger.error("Error creating post request.");
			e.printStackTrace();
		}

		return data;
	}
	
	/**
	 * Package-private JSON variant: the caller's values and the common parameters travel together
	 * in one JSON object as the body. A null url is handled the same way as in createPostRequest,
	 * except that the Content-Type header is already set by then. A null entity from
	 * createJsonEntity is set unchanged.
	 */
	static HttpPost createJsonPostRequest(String urlKey, JSONObject postValues) {
		String url = getUrlForRequest(urlKey);
		StringEntity entityData = createJsonEntity(urlKey, postValues);
		HttpPost data = new HttpPost();
		
		try {
			data.setEntity(entityData);
			data.setHeader("Content-Type", "application/json");
			URI uri = URI.create(url);
			data.setURI(uri);
			SharedPreferences prefs = Norratia.getSharedPreferences();
			String norratiaUserToken = prefs.getString("NorratiaUserToken", "");
			data.addHeader("user_token", norratiaUserToken);
		} catch (NullPointerException e) {
			Norratia.NorratiaLogger.error("Error creating post request.");
			e.printStackTrace();
		}

		return data;
	}
	
	/**
	 * Returns baseUrl plus the key's path, or null when the key or its url entry is missing. If
	 * reading the table throws JSONException, url stays empty and baseUrl alone is returned rather
	 * than null.
	 */
	private static String getUrlForRequest(String urlKey) {
		String urlForRequest = ApiRequests.baseUrl;
		String url = "";
		try {
			if (apiInfo.has(urlKey)) {
				if (apiInfo.getJSONObject(urlKey).has("url")) {
					url = apiInfo.getJSONObject(urlKey).getString("url");
				} else {
					Norratia.NorratiaLogger.error("No url for api key " + urlKey);
					return null;
				}
			} else {
				Norratia.NorratiaLogger.error("No api key " + urlKey + " when getting url for request.");
				return null;
			}
		} catch (JSONException e) {
			Norratia.NorratiaLogger.error("Error parsing JSON when constructing url for request.");
			e.printStackTrace();
		}
		urlForRequest += url;
		Norratia.NorratiaLogger.info("urlForRequest returning " + urlForRequest);
		
		return urlForRequest;
	}
	
	/**
	 * Appends the common parameters to the caller's list, so that list must be mutable. Passing
	 * the same list to a second call sends the common parameters twice. Returns null if utf-8
	 * encoding is refused; the length log below then throws NullPointerException, which its catch
	 * absorbs.
	 */
	private static UrlEncodedFormEntity encodeEntity(List<NameValuePair> nvps) {
		nvps.addAll(buildCommonParams());
		UrlEncodedFormEntity encodedNVP = null;

		try {
			encodedNVP = new UrlEncodedFormEntity(nvps, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Norratia.NorratiaLogger.error("Error encoding entity for post.");
			e.printStackTrace();
		}
		
		try {
			Norratia.NorratiaLogger.info("entityForRequest returning " + encodedNVP.getContentLength() + " bytes");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encodedNVP;
	}
	
	/**
	 * Writes into the caller's postValues, so the caller sees the added fields afterwards. The
	 * common parameters are put after the caller's values, so JSONObject.put replaces any caller
	 * field with the same name, such as user_token. Returns null on a JSONException.
	 */
	private static StringEntity createJsonEntity(String urlKey, JSONObject postValues) {

		try {
			// Only the intermediateBottom request carries anti_social. It is the string 1 when
			// Norratia.isAntiSocial() is true and 0 otherwise.
			if (urlKey.equals("intermediateBottom")) {
				String antiSocial = "0";
				if (Norratia.isAntiSocial())
					antiSocial = "1";
				postValues.put("anti_social", antiSocial);
			}
			
			List<NameValuePair> commonParams = buildCommonParams();
			for (NameValuePair pair : commonParams) {
				postValues.put(pair.getName(), pair.getValue());
			}
			
		} catch (JSONException e) {
			Norratia.NorratiaLogger.error("Error creating json entity.");
			e.printStackTrace();
			return null;
		}
		
		StringEntity jsonEntity = null;
		try {
			jsonEntity = new StringEntity(postValues.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			Norratia.NorratiaLogger.error("Error encoding entity for post.");
			e.printStackTrace();
		}

		try {
			Norratia.NorratiaLogger.info("entityForRequest returning " + jsonEntity.getContentLength() + " bytes");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonEntity;
	}
	
	/**
	 * Returns the lower-case hex MD5 of the input, padded to 32 characters. It returns an empty
	 * string if MD5 is unavailable, and that empty value is then sent as authentication_hash.
	 */
	private static String md5Hex(String input) {

		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(input.getBytes(),0,input.length());
			// Signum 1 makes the digest read as a positive number. toString(16) drops leading
			// zeros: a digest whose first byte is 0x0a yields 31 digits, and the loop puts the
			// missing zero back.
			String i = new BigInteger(1,m.digest()).toString(16);
			
			while (i.length() < 32)
				i = "0" + i;
			return i;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Finds the error entry for a code under an api key. A missing key or code logs a warning and
	 * returns null, so both callers below return null in that case.
	 */
	private static JSONObject getErrorInfo(String urlKey, String errorKey) {

		try {
			if (apiInfo.has(urlKey)) {
				if (apiInfo.getJSONObject(urlKey).has(errorKey))
					return apiInfo.getJSONObject(urlKey).getJSONObject(errorKey);
				else
					Norratia.NorratiaLogger.warn("No error code " + errorKey + " for api key " + urlKey);
			} else {
				Norratia.NorratiaLogger.warn("No api key " + urlKey + " while getting error info.");
			}
		} catch (JSONException e) {
			Norratia.NorratiaLogger.error("Error parsing JSON while getting error info.");
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns the localized message for a server error code. For example, createUser with code 5
	 * gives the text loaded for norratiaEmailInUse; the result is null when the code is not listed
	 * for that key.
	 */
	static String getErrorString(String urlKey, String errorKey) {
		JSONObject infoObject = getErrorInfo(urlKey, errorKey);
		
		if (infoObject != null) {
		
			try {
				return infoObject.getString("string");
			} catch (JSONException e) {
				Norratia.NorratiaLogger.error("Error parsing JSON while getting error string.");
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns the category of a server error code. For example, loginUser with code 11 gives
	 * login, while changePasswordUser with code 11 gives existence; the result is null when the
	 * code is not listed.
	 */
	static String getErrorGroup(String urlKey, String errorKey) {
		JSONObject infoObject = getErrorInfo(urlKey, errorKey);
		
		if (infoObject != null) {
			
			try {
				return infoObject.getString("group");
			} catch (JSONException e) {
				Norratia.NorratiaLogger.error("Error parsing JSON while getting error group.");
				e.printStackTrace();
			}
		}
		return null;
	}
}
