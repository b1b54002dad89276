/*
 * Builds HTTP POST requests for the platform's web API and maps per-endpoint numeric error codes
 * to localized messages. A static table, apiInfo, keyed by api key, holds each endpoint's url path
 * relative to baseUrl and, for some endpoints, numbered error entries with a display string and a
 * field group. Callers either post a page into a CustomWebView with loadPage, or get an HttpPost
 * from createPostRequest (form-encoded) or createJsonPostRequest (JSON body). All three resolve
 * the url through getUrlForRequest and add the same common parameters from buildCommonParams,
 * including an MD5 authentication hash. getErrorString and getErrorGroup read the error entries
 * back from the same table.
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
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

public class ApiUtils {

  /**
   * Read once at class initialization, with the built-in address as the default when settings
   * supply none. Every request url is this value with a path appended directly, so the paths in
   * apiInfo have no leading slash.
   */
  private static String baseUrl = NorratiaSettings.getServerUrl("https://www.videoplatform.example/api/");
  /**
   * Shape is { apiKey: { "url": path, "<code>": { "string": message, "group": field } } }. It is
   * written only in the static initializer below and read by getUrlForRequest and getErrorInfo.
   */
  private static JSONObject apiInfo;

  static {
    // A JSONException anywhere in this block is logged once, and the table keeps only the entries
    // added before the failure. Keys that were never reached then get a null url from
    // getUrlForRequest and null error info.
    try {
      // Maps each api key to its url path and the error codes the server may return for it.
      apiInfo = new JSONObject();
      // Each endpoint object must exist before the getJSONObject calls below, which throw
      // JSONException for a missing key, so these puts must stay first.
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

      // Error codes are string keys, and a code keeps one meaning across endpoints; for example
      // "5" is the email-in-use entry under createUser, validateEmailUser and changeEmailUser. The
      // message strings are looked up once, when the class initializes.
      apiInfo.getJSONObject("createUser").put("1", new JSONObject());
      apiInfo.getJSONObject("createUser").put("2", new JSONObject());
      apiInfo.getJSONObject("createUser").put("3", new JSONObject());
      apiInfo.getJSONObject("createUser").put("4", new JSONObject());
      apiInfo.getJSONObject("createUser").put("5", new JSONObject());
      apiInfo.getJSONObject("createUser").put("6", new JSONObject());
      apiInfo.getJSONObject("createUser").put("7", new JSONObject());
      apiInfo.getJSONObject("createUser").put("8", new JSONObject());
      apiInfo.getJSONObject("createUser").put("9", new JSONObject());
      apiInfo.getJSONObject("createUser").getJSONObject("1").put("string", NorratiaUtils.getString("norratiaUsernameInUse"));
      apiInfo.getJSONObject("createUser").getJSONObject("1").put("group", "username");
      apiInfo.getJSONObject("createUser").getJSONObject("2").put("string", NorratiaUtils.getString("norratiaUsernameMinCharacters"));
      apiInfo.getJSONObject("createUser").getJSONObject("2").put("group", "username");
      apiInfo.getJSONObject("createUser").getJSONObject("3").put("string", NorratiaUtils.getString("norratiaUsernameMaxCharacters"));
      apiInfo.getJSONObject("createUser").getJSONObject("3").put("group", "username");
      apiInfo.getJSONObject("createUser").getJSONObject("4").put("string", NorratiaUtils.getString("norratiaUsernameIllegalCharacters"));
      apiInfo.getJSONObject("createUser").getJSONObject("4").put("group", "username");
      apiInfo.getJSONObject("createUser").getJSONObject("5").put("string", NorratiaUtils.getString("norratiaEmailInUse"));
      apiInfo.getJSONObject("createUser").getJSONObject("5").put("group", "email");
      apiInfo.getJSONObject("createUser").getJSONObject("6").put("string", NorratiaUtils.getString("norratiaEmailInvalid"));
      apiInfo.getJSONObject("createUser").getJSONObject("6").put("group", "email");
      apiInfo.getJSONObject("createUser").getJSONObject("7").put("string", NorratiaUtils.getString("norratiaEmailMaxCharacters"));
      apiInfo.getJSONObject("createUser").getJSONObject("7").put("group", "email");
      apiInfo.getJSONObject("createUser").getJSONObject("8").put("string", NorratiaUtils.getString("norratiaPasswordMinCharacters"));
      apiInfo.getJSONObject("createUser").getJSONObject("8").put("group", "password");
      apiInfo.getJSONObject("createUser").getJSONObject("9").put("string", NorratiaUtils.getString("norratiaPasswordMaxCharacters"));
      apiInfo.getJSONObject("createUser").getJSONObject("9").put("group", "password");

      apiInfo.getJSONObject("validateEmailUser").put("5", new JSONObject());
      apiInfo.getJSONObject("validateEmailUser").put("6", new JSONObject());
      apiInfo.getJSONObject("validateEmailUser").put("7", new JSONObject());
      apiInfo.getJSONObject("validateEmailUser").getJSONObject("5").put("string", NorratiaUtils.getString("norratiaEmailInUse"));
      apiInfo.getJSONObject("validateEmailUser").getJSONObject("5").put("group", "email");
      apiInfo.getJSONObject("validateEmailUser").getJSONObject("6").put("string", NorratiaUtils.getString("norratiaEmailInvalid"));
      apiInfo.getJSONObject("validateEmailUser").getJSONObject("6").put("group", "email");
      apiInfo.getJSONObject("validateEmailUser").getJSONObject("7").put("string", NorratiaUtils.getString("norratiaEmailMaxCharacters"));
      apiInfo.getJSONObject("validateEmailUser").getJSONObject("7").put("group", "email");

      apiInfo.getJSONObject("validateUsernameUser").put("1", new JSONObject());
      apiInfo.getJSONObject("validateUsernameUser").put("2", new JSONObject());
      apiInfo.getJSONObject("validateUsernameUser").put("3", new JSONObject());
      apiInfo.getJSONObject("validateUsernameUser").put("4", new JSONObject());
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("1").put("string", NorratiaUtils.getString("norratiaUsernameInUse"));
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("1").put("group", "username");
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("2").put("string", NorratiaUtils.getString("norratiaUsernameMinCharacters"));
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("2").put("group", "username");
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("3").put("string", NorratiaUtils.getString("norratiaUsernameMaxCharacters"));
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("3").put("group", "username");
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("4").put("string", NorratiaUtils.getString("norratiaUsernameIllegalCharacters"));
      apiInfo.getJSONObject("validateUsernameUser").getJSONObject("4").put("group", "username");

      // Both login codes share the group "login" instead of a per-field group such as "email" or
      // "password".
      apiInfo.getJSONObject("loginUser").put("11", new JSONObject());
      apiInfo.getJSONObject("loginUser").put("12", new JSONObject());
      apiInfo.getJSONObject("loginUser").getJSONObject("11").put("string", NorratiaUtils.getString("norratiaEmailDoesNotExist"));
      apiInfo.getJSONObject("loginUser").getJSONObject("11").put("group", "login");
      apiInfo.getJSONObject("loginUser").getJSONObject("12").put("string", NorratiaUtils.getString("norratiaInvalidPassword"));
      apiInfo.getJSONObject("loginUser").getJSONObject("12").put("group", "login");

      apiInfo.getJSONObject("changePasswordUser").put("8", new JSONObject());
      apiInfo.getJSONObject("changePasswordUser").put("9", new JSONObject());
      apiInfo.getJSONObject("changePasswordUser").put("10", new JSONObject());
      apiInfo.getJSONObject("changePasswordUser").put("11", new JSONObject());
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("8").put("string", NorratiaUtils.getString("norratiaPasswordMinCharacters"));
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("8").put("group", "password");
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("9").put("string", NorratiaUtils.getString("norratiaPasswordMaxCharacters"));
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("9").put("group", "password");
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("10").put("string", NorratiaUtils.getString("norratiaIncorrectPassword"));
      // The group depends on the endpoint, not only on the code: "11" is "existence" here and
      // under changeEmailUser, but "login" under loginUser.
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("10").put("group", "existence");
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("11").put("string", NorratiaUtils.getString("norratiaEmailDoesNotExist"));
      apiInfo.getJSONObject("changePasswordUser").getJSONObject("11").put("group", "existence");

      apiInfo.getJSONObject("changeEmailUser").put("5", new JSONObject());
      apiInfo.getJSONObject("changeEmailUser").put("6", new JSONObject());
      apiInfo.getJSONObject("changeEmailUser").put("7", new JSONObject());
      apiInfo.getJSONObject("changeEmailUser").put("11", new JSONObject());
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("5").put("string", NorratiaUtils.getString("norratiaEmailInUse"));
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("5").put("group", "email");
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("6").put("string", NorratiaUtils.getString("norratiaEmailInvalid"));
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("6").put("group", "email");
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("7").put("string", NorratiaUtils.getString("norratiaEmailMaxCharacters"));
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("7").put("group", "email");
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("11").put("string", NorratiaUtils.getString("norratiaEmailDoesNotExist"));
      apiInfo.getJSONObject("changeEmailUser").getJSONObject("11").put("group", "existence");
    } catch (JSONException e) {
      Norratia.Logger.error("Error initializing api key -> api info JSON object.");
    }
  }

  /**
   * Posts only the common parameters. A fresh list is passed because buildFormEntity appends to
   * whatever list it receives.
   */
  public static boolean loadPage(CustomWebView client, String apiKey) {
    return loadPage(client, apiKey, new ArrayList<NameValuePair>());
  }

  /**
   * Returns false without showing progress when the api key has no url or the body cannot be read.
   * Otherwise it shows progress and posts, returning true. The caller's list is extended in place
   * with the common parameters.
   */
  public static boolean loadPage(CustomWebView client, String apiKey, List<NameValuePair> nameValuePairs) {
    // The body is built before the url check, so the common parameters are appended to
    // nameValuePairs even when this method then returns false.
    UrlEncodedFormEntity localUrlEncodedFormEntity = buildFormEntity(nameValuePairs);
    String postUrl = getUrlForRequest(apiKey);
    if (postUrl == null) {
      Norratia.Logger.error("Error: no url for postUrl.");
      return false;
    }
    // If buildFormEntity returned null because encoding failed, postData keeps this initial value
    // and the page is still posted.
    byte[] postData = EncodingUtils.getBytes("", "BASE64");
    if (localUrlEncodedFormEntity != null) {
      try {
        postData = EntityUtils.toByteArray(localUrlEncodedFormEntity);
      } catch (IOException e) {
        Norratia.Logger.error("Error creating post data for url " + postUrl);
        // Only parameter names are logged; the values include the user token.
        StringBuilder parameterNames = new StringBuilder();
        // By this point the list also holds the common parameters added by buildFormEntity, so
        // their names are logged along with the caller's.
        for (NameValuePair nvp : nameValuePairs) {
          parameterNames.append(nvp.getName()).append(' ');
        }
        Norratia.Logger.error("    Parameters: " + parameterNames.toString());
        e.printStackTrace();
        return false;
      }
    }
    // Progress is shown only on this path, right before the post, so the early returns above leave
    // the view unchanged.
    TabBuilder.showProgress(client);
    client.postUrl(postUrl, postData);
    return true;
  }

  /**
   * Settings and preferences are read on every call, so a user token stored after login is used by
   * the next request. When no token is stored, user_token is sent as an empty string.
   */
  private static List<NameValuePair> buildCommonParams() {
    String devKey = NorratiaSettings.getDeveloperKey();
    String sessionDir = NorratiaSettings.getDeveloperSecret();
    String deviceId = AnalyticsManager.getUuid();
    String userToken = Norratia.getSharedPreferences().getString("NorratiaUserToken", "");
    String version = "1.7.0";
    // The hash covers the developer key, device id, user token and developer secret in that fixed
    // order. Reordering them gives a different authentication_hash. The secret itself goes into
    // the hash but is not sent as its own parameter.
    String authHash = md5(devKey + deviceId + userToken + sessionDir);
    // For an English locale with country US this gives "en-US"; for a locale with an empty country
    // it gives "en-".
    String acceptLanguage = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    nameValuePairs.add(new BasicNameValuePair("user_token", userToken));
    nameValuePairs.add(new BasicNameValuePair("developer_key", devKey));
    nameValuePairs.add(new BasicNameValuePair("client_name", "Android_SDK"));
    nameValuePairs.add(new BasicNameValuePair("client_version", "1.2.7"));
    nameValuePairs.add(new BasicNameValuePair("sdk_version", version));
    nameValuePairs.add(new BasicNameValuePair("authentication_hash", authHash));
    nameValuePairs.add(new BasicNameValuePair("app_device_id", deviceId));
    // Accept-Language travels as a body parameter, not as an HTTP header.
    nameValuePairs.add(new BasicNameValuePair("Accept-Language", acceptLanguage));
    return nameValuePairs;
  }

  /**
   * Unlike loadPage, this does not check the url first. An unknown api key gives a null url,
   * URI.create throws NullPointerException, and the catch returns the post without a URI or
   * user_token header. The entity is set before that point, so it is still attached.
   */
  public static HttpPost createPostRequest(String apiKey, List<NameValuePair> nameValuePairs) {
    String postUrl = getUrlForRequest(apiKey);
    UrlEncodedFormEntity localUrlEncodedFormEntity = buildFormEntity(nameValuePairs);
    HttpPost post = new HttpPost();
    try {
      post.setEntity(localUrlEncodedFormEntity);
      post.setURI(URI.create(postUrl));
      // The token is sent both here as a header and in the body as user_token, both read from the
      // same preference key.
      post.addHeader("user_token", Norratia.getSharedPreferences().getString("NorratiaUserToken", ""));
    } catch (NullPointerException e) {
      Norratia.Logger.error("Error creating post request.");
      e.printStackTrace();
    }
    return post;
  }

  /**
   * Same as createPostRequest, but the body is JSON, and the caller's jsonParams is filled with
   * the common parameters. If buildJsonEntity returns null, the post has no entity.
   */
  static HttpPost createJsonPostRequest(String apiKey, JSONObject jsonParams) {
    String postUrl = getUrlForRequest(apiKey);
    StringEntity localStringEntity = buildJsonEntity(apiKey, jsonParams);
    HttpPost post = new HttpPost();
    try {
      post.setEntity(localStringEntity);
      // Set explicitly because the entity is built from a plain string.
      post.setHeader("Content-Type", "application/json");
      post.setURI(URI.create(postUrl));
      post.addHeader("user_token", Norratia.getSharedPreferences().getString("NorratiaUserToken", ""));
    } catch (NullPointerException e) {
      Norratia.Logger.error("Error creating post request.");
      e.printStackTrace();
    }
    return post;
  }

  /**
   * Example: "loginUser" gives baseUrl + "user/login/". An unknown key, or a key without "url",
   * gives null. A JSONException while reading returns baseUrl alone, because urlForRequest starts
   * as baseUrl.
   */
  private static String getUrlForRequest(String apiKey) {
    String urlForRequest = baseUrl;
    try {
      if (!apiInfo.has(apiKey)) {
        Norratia.Logger.error("No api key " + apiKey + " when getting url for request.");
        return null;
      }
      if (!apiInfo.getJSONObject(apiKey).has("url")) {
        Norratia.Logger.error("No url for api key " + apiKey);
        return null;
      }
      urlForRequest = urlForRequest + apiInfo.getJSONObject(apiKey).getString("url");
    } catch (JSONException e) {
      Norratia.Logger.error("Error parsing JSON when constructing url for request.");
      e.printStackTrace();
    }
    Norratia.Logger.verbose("urlForRequest returning " + urlForRequest);
    return urlForRequest;
  }

  /**
   * Appends the common parameters to the given list, so callers must pass a mutable list they own.
   * Returns null if the utf-8 entity cannot be created.
   */
  private static UrlEncodedFormEntity buildFormEntity(List<NameValuePair> nameValuePairs) {
    nameValuePairs.addAll(buildCommonParams());
    UrlEncodedFormEntity localUrlEncodedFormEntity = null;
    try {
      localUrlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
    } catch (UnsupportedEncodingException e) {
      Norratia.Logger.error("Error encoding entity for post.");
      e.printStackTrace();
    }
    try {
      // Wrapped in a catch-all because the entity may be null here, and then getContentLength
      // throws.
      Norratia.Logger.verbose("entityForRequest returning " + localUrlEncodedFormEntity.getContentLength() + " bytes");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return localUrlEncodedFormEntity;
  }

  /**
   * Writes into jsonParams and returns it as a utf-8 string entity. The common parameters are put
   * last, so they replace any caller keys with the same names. Returns null if a put fails.
   */
  private static StringEntity buildJsonEntity(String apiKey, JSONObject jsonParams) {
    try {
      // The intermediate page also needs the anti-social flag.
      if (apiKey.equals("intermediateBottom")) {
        String antiSocial = "0";
        // The flag is sent as the string "1" or "0", not as a JSON boolean, and only for
        // intermediateBottom.
        if (Norratia.isAntiSocial())
          antiSocial = "1";
        jsonParams.put("anti_social", antiSocial);
      }
      List<NameValuePair> nameValuePairs = buildCommonParams();
      // Every common parameter becomes a top-level string field, including Accept-Language.
      for (NameValuePair nvp : nameValuePairs) {
        jsonParams.put(nvp.getName(), nvp.getValue());
      }
    } catch (JSONException e) {
      Norratia.Logger.error("Error creating json entity.");
      e.printStackTrace();
      return null;
    }
    StringEntity localStringEntity = null;
    try {
      localStringEntity = new StringEntity(jsonParams.toString(), "utf-8");
    } catch (UnsupportedCharsetException e) {
      Norratia.Logger.error("Error encoding entity for post.");
      e.printStackTrace();
    }
    try {
      // A catch-all for the same reason as in buildFormEntity: the entity is null if the charset
      // was rejected.
      Norratia.Logger.verbose("entityForRequest returning " + localStringEntity.getContentLength() + " bytes");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return localStringEntity;
  }

  /**
   * Returns the 32-character lowercase hex MD5 of input, or an empty string if no MD5
   * implementation is available.
   */
  private static String md5(String input) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(input.getBytes(), 0, input.length());
      // Signum 1 keeps the number non-negative, but toString(16) drops leading zeros. For example,
      // a digest whose first byte is 0x0a yields 31 hex digits, and the loop below adds one "0" to
      // reach 32.
      String hashedSecret = new BigInteger(1, digest.digest()).toString(16);
      while (hashedSecret.length() < 32) {
        hashedSecret = "0" + hashedSecret;
      }
      return hashedSecret;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Returns the { "string", "group" } entry for an endpoint's error code. It logs a warning and
   * returns null for an unknown key or code; for example, ("createUser", "10") has no entry.
   */
  private static JSONObject getErrorInfo(String apiKey, String errorCode) {
    try {
      if (!apiInfo.has(apiKey)) {
        Norratia.Logger.warn("No api key " + apiKey + " while getting error info.");
      } else if (!apiInfo.getJSONObject(apiKey).has(errorCode)) {
        Norratia.Logger.warn("No error code " + errorCode + " for api key " + apiKey);
      } else {
        return apiInfo.getJSONObject(apiKey).getJSONObject(errorCode);
      }
    } catch (JSONException e) {
      Norratia.Logger.error("Error parsing JSON while getting error info.");
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Example: ("validateUsernameUser", "2") returns the text loaded from
   * norratiaUsernameMinCharacters. Returns null when getErrorInfo finds nothing.
   */
  static String getErrorString(String apiKey, String errorCode) {
    JSONObject result;
    if ((result = getErrorInfo(apiKey, errorCode)) != null) {
      try {
        return result.getString("string");
      } catch (JSONException e) {
        Norratia.Logger.error("Error parsing JSON while getting error string.");
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Returns one of "username", "email", "password", "login" or "existence", so callers can tell
   * which input the error concerns. Returns null in the same cases as getErrorString.
   */
  static String getErrorGroup(String apiKey, String errorCode) {
    JSONObject result;
    if ((result = getErrorInfo(apiKey, errorCode)) != null) {
      try {
        return result.getString("group");
      } catch (JSONException e) {
        Norratia.Logger.error("Error parsing JSON while getting error group.");
        e.printStackTrace();
      }
    }
    return null;
  }
}
