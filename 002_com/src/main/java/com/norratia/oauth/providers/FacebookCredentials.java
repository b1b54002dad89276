/*
 * Supplies Facebook's token, authorization and user-info URLs, with every URL passed through
 * OAuthClientBuilder.endpoint, and a parser that reads the access token and its lifetime from
 * either a form-encoded or a JSON reply. createService gives a FacebookOAuthService, which turns
 * the token into the facebook_token and facebook_expiration credentials, reads the user's name
 * from the user-info reply and reports a disconnect to the AuthCenter. key and secret are static,
 * so every instance shares them.
 */
package com.norratia.oauth.providers;

import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthClientBuilder;
import com.norratia.android.server.api.ServerOAuthService;
import com.norratia.oauth.OAuthService;
import com.norratia.oauth.client.model.OAuthToken;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.exceptions.OAuthException;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Response;
import org.scribe.model.Verb;
import org.scribe.utils.OAuthEncoder;
import org.scribe.utils.Preconditions;

/**
 * Facebook OAuth 2.0 provider. The developer's Facebook app key and secret are set here by
 * Norratia.setFacebookDeveloperCredentials before a login.
 */
public class FacebookCredentials extends OAuth2Provider
{

	public static String key = null;
	public static String secret = null;

	@Override
	public final String getTokenUrl()
	{
		return OAuthClientBuilder.endpoint("https://graph.facebook.com/oauth/access_token");
	}

	@Override
	public final AccessTokenExtractor getAccessTokenParser()
	{
		return new AccessTokenExtractor()
		{
			@Override
			public final OAuthToken extract(String body)
			{
				// An empty body fails here, before any matching.
				Preconditions.checkEmptyString(body, "Response body is incorrect. Can't extract a token from an empty string");

				// The token endpoint answers either form-encoded (access_token=...&expires=...) or
				// as JSON ({"access_token": "...", "expires_in": ...}).
				Matcher matcher = Pattern.compile("access_token\"?\\s?[=:]\\s?\"?([^&\"]+)").matcher(body);
				// Form reply "access_token=AAA&expires=5183999" captures "AAA"; JSON reply
				// {"access_token":"AAA","expires_in":3600} also captures "AAA", because the
				// optional quotes and spaces around the = or : are skipped.
				if (matcher.find())
				{
					// The secret is empty, as for any OAuth 2 token, and the whole body is kept as
					// the raw response.
					OAuthToken token = new OAuthToken(OAuthEncoder.decode(matcher.group(1)), "", body);
					// "expires=5183999" and "expires_in":3600 both match; the capture stops at &,
					// a comma, a quote, whitespace or }. With no match, expiresIn stays null.
					if ((matcher = Pattern.compile("expires(?:_in)?\"?\\s?[=:]\\s?\"?([^&,\"\\s}]+)").matcher(body)).find())
					{
						token.setExpiresIn(OAuthEncoder.decode(matcher.group(1)));
					}
					return token;
				}
				// A body with no access_token field at all ends the login with an exception
				// carrying that body.
				throw new OAuthException("Response body is incorrect. Can't extract a token from this: '" + body + "'", null);
			}
		};
	}

	@Override
	public final String getAuthorizationUrl(OAuthConfig config)
	{
		// The callback is percent-encoded so it fits inside the query string; a scope is added
		// only when the config has one.
		String url = String.format("https://www.facebook.com/dialog/oauth?client_id=%s&redirect_uri=%s",
				config.getApiKey(), OAuthEncoder.encode(config.getCallback()));
		if (config.hasScope())
		{
			url = url + "&scope=" + OAuthEncoder.encode(config.getScope());
		}
		return OAuthClientBuilder.endpoint(url);
	}

	@Override
	public final OAuthService createService(OAuthConfig config)
	{
		return new FacebookOAuthService(this, config);
	}

	@Override
	public final Verb getHttpVerb()
	{
		// The token endpoint is called with GET.
		return Verb.GET;
	}

	final class FacebookOAuthService extends ServerOAuthService
	{

		public FacebookOAuthService(OAuth2Provider provider, OAuthConfig config)
		{
			super(provider, config);
		}

		/**
		 * The expiration is stored as an absolute UTC time in seconds, which is what
		 * FacebookShare.getStoredToken compares with the clock.
		 */
		@Override
		public final HashMap<String, String> toCredentialsMap(OAuthToken token)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("facebook_token", token.getToken());
			Long expires = null;
			if (token.getExpiresIn() != null)
			{
				try
				{
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// The absolute time is the current UTC time in seconds plus the lifetime:
					// 1,700,000,000 and "3600" give 1,700,003,600. A lifetime that is not a whole
					// number makes parseLong throw, which leaves expires null.
					expires = cal.getTimeInMillis() / 1000L + Long.parseLong(token.getExpiresIn());
				}
				catch (Exception e)
				{
					System.out.println("Invalid expiration: " + token.getExpiresIn());
				}
			}
			// The expiration key is always put, with a null value when the lifetime was missing or
			// unreadable.
			params.put("facebook_expiration", expires == null ? null : expires.toString());
			return params;
		}

		@Override
		public final String getServiceName()
		{
			return "Facebook";
		}

		@Override
		public final String getUserInfoUrl()
		{
			return OAuthClientBuilder.endpoint("https://graph.facebook.com/me");
		}

		@Override
		public final String parseUserName(Response response)
		{
			// Stays null when the JSON is malformed or has no "name" field, so callers get null
			// rather than an exception.
			String result = null;
			try
			{
				JSONObject jsonObj = new JSONObject(response.getBody());
				if (jsonObj.has("name"))
				{
					result = jsonObj.getString("name");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public final void disconnect()
		{
			// Only the AuthCenter is told; no stored token is removed here.
			Norratia.getAuthCenter().authChange("Facebook", false);
		}
	}
}
