/*
 * Implements NicoNico's OAuth 2 flow. The provider supplies the authorize and token endpoints,
 * fixes the token exchange to POST, and parses token responses with regular expressions. Its inner
 * service builds the code-for-token and refresh requests, signs API calls with a bearer header and
 * maps tokens to stored credentials. The calls follow the OAuth 2 order: getAuthorizationUrl sends
 * the user to sign in, requestToken trades the returned code, addAuthHeaders signs later calls,
 * and refreshToken renews a lapsed token. Every URL passes through OAuthClientBuilder.endpoint
 * before use.
 */
package com.norratia.oauth.providers;

import org.scribe.exceptions.OAuthException;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.model.Verb;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;
import org.scribe.utils.Preconditions;
import org.scribe.utils.OAuthEncoder;
import com.norratia.android.Norratia;
import org.scribe.model.Verifier;
import com.norratia.android.server.api.OAuthClientBuilder;
import org.scribe.model.OAuthConfig;
import com.norratia.android.server.api.ServerOAuthService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NicoNicoOAuth extends OAuth2Provider
{

	public static String sharedToken = null;
	public static String sharedSecret = null;

	@Override
	public final String getTokenUrl()
	{
		return OAuthClientBuilder.endpoint("https://oauth.nicovideo.jp/oauth2/token");
	}

	@Override
	public final AccessTokenExtractor getAccessTokenParser()
	{
		return new AccessTokenExtractor()
		{
			@Override
			public final OAuthToken extract(String body)
			{
				Preconditions.checkEmptyString(body, "Response body is incorrect. Can't extract a token from an empty string");

				// Fields are matched by pattern rather than parsed as JSON. A value may not
				// contain & or a double quote, and at most one whitespace character is allowed on
				// each side of the colon, so "access_token"  :  "x" with two spaces on each side
				// would not match.
				Matcher matcher;
				if ((matcher = Pattern.compile("\"access_token\"\\s?:\\s?\"([^&\"]+)\"").matcher(
						body)).find())
				{
					// The access token is URL-decoded, the secret is left empty because bearer
					// tokens have none, and the whole body is kept as the raw response.
					OAuthToken token = new OAuthToken(OAuthEncoder.decode(matcher.group(1)), "", body);

					// Refresh token and expiry are optional, and a missing field leaves that value
					// unset on the token.
					if ((matcher = Pattern.compile("\"refresh_token\"\\s?:\\s?\"([^&\"]+)\"").matcher(
							body)).find())
					{
						token.setRefreshToken(OAuthEncoder.decode(matcher.group(1)));
					}

					// expires_in is matched unquoted, up to the next comma, closing brace or
					// whitespace, because it arrives as a JSON number, e.g. "expires_in": 3600.
					if ((matcher = Pattern.compile("\"expires_in\"\\s?:\\s?([^&,}\\s]+)").matcher(
							body)).find())
					{
						token.setExpiresIn(OAuthEncoder.decode(matcher.group(1)));
					}

					return token;
				}
				else
				{
					// A body without access_token, such as an error reply, ends here, so callers
					// of requestToken and refreshToken receive this exception.
					throw new OAuthException(
							"Response body is incorrect. Can't extract a token from this: '"
									+ body + "'", null);
				}
			}
		};
	}

	@Override
	public final String getAuthorizationUrl(OAuthConfig config)
	{
		if (config.hasScope())
		{
			// offline=true is sent in both forms of the URL. Only the callback and scope are
			// URL-encoded, and the API key is inserted as is.
			return OAuthClientBuilder.endpoint(String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true&scope=%s",
					config.getApiKey(), OAuthEncoder.encode(config.getCallback()), OAuthEncoder.encode(config.getScope())));
		}
		return OAuthClientBuilder.endpoint(String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true",
				config.getApiKey(), OAuthEncoder.encode(config.getCallback())));
	}

	@Override
	public final OAuthService createService(OAuthConfig config)
	{
		return new NicoNicoOAuthService(this, config);
	}

	/**
	 * The service keeps its own references to the provider and config to build token requests
	 * against the provider's token URL and verb.
	 */
	final class NicoNicoOAuthService extends ServerOAuthService
	{

		private OAuth2Provider provider;
		private OAuthConfig    config;

		public NicoNicoOAuthService(OAuth2Provider provider, OAuthConfig config)
		{
			super(provider, config);
			this.provider = provider;
			this.config = config;
		}

		@Override
		public final HashMap<String, String> toCredentialsMap(OAuthToken token)
		{
			HashMap<String, String> params = new HashMap<String, String>();

			// The keys carry a niconico_ prefix. The refresh token is null if the token response
			// had none.
			params.put("niconico_token", token.getToken());
			params.put("niconico_refresh_token", token.getRefreshToken());

			// Expiration is stored as an absolute UTC time in seconds
			Long expires = null;
			if (token.getExpiresIn() != null)
			{
				try
				{
					// expires_in is a relative count of seconds. If the UTC clock reads T seconds
					// and expires_in is "3600", the stored value is T + 3600. A non-numeric value
					// makes parseLong throw, and the catch leaves niconico_expiration null.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					expires = cal.getTimeInMillis() / 1000L + Long.parseLong(token.getExpiresIn());
				}
				catch (Exception e)
				{
					System.out.println("Invalid expiration: " + token.getExpiresIn());
				}
			}
			params.put("niconico_expiration", expires == null ? null : expires.toString());

			return params;
		}

		@Override
		public final String getServiceName()
		{
			return "NicoNico";
		}

		@Override
		public final OAuthToken requestToken(OAuthToken token, Verifier code)
		{
			// When the provider comes from createService, the verb is POST. The code is then sent
			// as form parameters with grant_type authorization_code. The query-string branch sends
			// no grant_type and adds scope when one is configured.
			OAuthRequest request = new OAuthRequest(provider.getHttpVerb(),
					provider.getTokenUrl());
			switch (provider.getHttpVerb())
			{
				case POST:
					request.addBodyParameter("client_id", config.getApiKey());
					request.addBodyParameter("client_secret", config.getApiSecret());
					request.addBodyParameter("code", code.getValue());
					request.addBodyParameter("redirect_uri", config.getCallback());
					request.addBodyParameter("grant_type", "authorization_code");
					break;
				default:
					request.addQuerystringParameter("client_id", config.getApiKey());
					request.addQuerystringParameter("client_secret", config.getApiSecret());
					request.addQuerystringParameter("code", code.getValue());
					request.addQuerystringParameter("redirect_uri", config.getCallback());
					if (config.hasScope())
					{
						request.addQuerystringParameter("scope", config.getScope());
					}
			}

			Response response = request.send();
			// The response body goes to the provider's extractor, which throws OAuthException when
			// it holds no access token.
			return (OAuthToken) provider.getAccessTokenParser().extract(response.getBody());
		}

		@Override
		public final OAuthToken refreshToken(Verifier code)
		{
			// Here the Verifier holds the stored refresh token, which is exchanged with grant_type
			// refresh_token.
			OAuthRequest request = new OAuthRequest(provider.getHttpVerb(),
					provider.getTokenUrl());
			switch (provider.getHttpVerb())
			{
				case POST:
					request.addBodyParameter("client_id", config.getApiKey());
					request.addBodyParameter("client_secret", config.getApiSecret());
					request.addBodyParameter("refresh_token", code.getValue());
					request.addBodyParameter("grant_type", "refresh_token");
					break;
				default:
					break;
			}

			Response response = request.send();

			// A failed refresh marks this service invalid at the auth center before parsing.
			// Parsing still runs, so an error body without an access token then throws
			// OAuthException.
			if (!response.isSuccessful())
			{
				Norratia.getAuthCenter().invalidateService(this);
			}
			return (OAuthToken) provider.getAccessTokenParser().extract(response.getBody());
		}

		@Override
		public final String getUserInfoUrl()
		{
			return OAuthClientBuilder.endpoint("https://tool-upload.smilevideo.jp/auth");
		}

		@Override
		public final void addAuthHeaders(OAuthToken token, OAuthRequest request)
		{
			// Every request signed this way also gets format=json in its query string.
			request.addHeader("Authorization", "Bearer " + token.getToken());
			request.addQuerystringParameter("format", "json");
		}

		@Override
		public final String parseUserName(Response response)
		{
			String result = null;
			try
			{
				String responseBody = response.getBody();

				JSONObject jsonObj = new JSONObject(responseBody);
				// The name comes from user.nickname. A missing field gives null, and a body that
				// is not valid JSON is caught, printed, and also yields null.
				if (jsonObj.has("user") && jsonObj.getJSONObject("user").has("nickname"))
				{
					result = jsonObj.getJSONObject("user").getString("nickname");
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
			// The name passed matches getServiceName.
			Norratia.getAuthCenter().authChange("NicoNico", false);
		}
	}

	@Override
	public final Verb getHttpVerb()
	{
		return Verb.POST;
	}
}
