/*
 * Implements Twitter's OAuth 1 flow. The provider supplies the request-token, authorize and
 * access-token endpoints, each passed through OAuthClientBuilder.endpoint. Its inner service,
 * built on BaseOAuthService, stores the token and secret as credentials and reads the user's
 * screen name from the credential-check endpoint. The request token obtained first is what
 * getAuthorizeUrl places in the user's authorization link.
 */
package com.norratia.oauth.providers;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.BaseOAuthService;
import com.norratia.oauth.OAuthService;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthClientBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Response;

public class TwitterOAuth extends OAuth1Provider
{

	@Override
	public final String getAccessTokenUrl()
	{
		return OAuthClientBuilder.endpoint("https://api.twitter.com/oauth/access_token");
	}

	@Override
	public final String getRequestTokenUrl()
	{
		return OAuthClientBuilder.endpoint("https://api.twitter.com/oauth/request_token");
	}

	@Override
	public final String getAuthorizeUrl(OAuthToken requestToken)
	{
		String authorizationUrl = null;
		// Any exception while building the URL, including one from a null requestToken, is
		// printed, and the method then returns null.
		try
		{
			authorizationUrl = OAuthClientBuilder.endpoint(String.format("https://api.twitter.com/oauth/authorize?oauth_token=%s",
					requestToken.getToken()));
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}

		return authorizationUrl;
	}

	@Override
	public final OAuthService createService(OAuthConfig config)
	{
		return new TwitterOAuthService(this, config);
	}

	final class TwitterOAuthService extends BaseOAuthService
	{

		public TwitterOAuthService(OAuth1Provider provider, OAuthConfig config)
		{
			super(provider, config);
		}

		@Override
		public final HashMap<String, String> toCredentialsMap(OAuthToken token)
		{
			// OAuth 1 signs with both token and secret, so both are stored under twitter_ keys.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("twitter_token", token.getToken());
			params.put("twitter_secret", token.getSecret());
			return params;
		}

		@Override
		public final String getServiceName()
		{
			return "Twitter";
		}

		@Override
		public final String getUserInfoUrl()
		{
			return OAuthClientBuilder.endpoint("https://api.twitter.com/1.1/account/verify_credentials.json");
		}

		@Override
		public final String parseUserName(Response response)
		{
			String result = null;

			try
			{
				String responseBody = response.getBody();

				JSONObject jsonObj = new JSONObject(responseBody);

				// Returns the screen name with an @ prefix, so a screen_name of example gives
				// @example. A missing field or invalid JSON gives null.
				if (jsonObj.has("screen_name"))
				{
					result = "@" + jsonObj.getString("screen_name");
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
			Norratia.getAuthCenter().authChange("Twitter", false);
		}
	}
}
