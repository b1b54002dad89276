package com.norratia.android.server.api;

import com.norratia.oauth.OAuthService;
import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.providers.OAuth2Provider;

import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;

/**
 * OAuth 2.0 service on a provider's endpoints: the authorization code and the refresh token are
 * exchanged at the provider's token URL, and requests carry the access token as a Bearer header.
 */
public abstract class ServerOAuthService implements OAuthService
{
	private final OAuth2Provider provider;
	private final OAuthConfig config;

	public ServerOAuthService(OAuth2Provider provider, OAuthConfig config)
	{
		this.provider = provider;
		this.config = config;
	}

	@Override
	public OAuthToken createEmptyToken()
	{
		// Empty token and secret, since OAuth 2.0 needs no request token before authorization.
		return new OAuthToken("", "");
	}

	@Override
	public String getAccessTokenUrl()
	{
		return provider.getTokenUrl();
	}

	/**
	 * OAuth 2.0 has no request token, so the token argument is not used.
	 */
	@Override
	public String getAuthorizeUrl(OAuthToken token)
	{
		return provider.getAuthorizationUrl(config);
	}

	@Override
	public void addAuthHeaders(OAuthToken token, OAuthRequest request)
	{
		// Only the token is sent; the token's secret is not used.
		request.addHeader("Authorization", "Bearer " + token.getToken());
	}

	@Override
	public OAuthToken getRequestToken()
	{
		// OAuth 2.0 has no request-token step.
		throw new UnsupportedOperationException(
				"Unsupported operation, please use 'getAuthorizeUrl' and redirect your users there");
	}

	/**
	 * Exchanges the authorization code held by the grant for an access token. A POST endpoint gets
	 * the values in the body, any other in the query string.
	 */
	@Override
	public OAuthToken requestToken(OAuthToken token, Verifier code)
	{
		OAuthRequest request = new OAuthRequest(provider.getHttpVerb(), provider.getTokenUrl());
		addParameter(request, "client_id", config.getApiKey());
		addParameter(request, "client_secret", config.getApiSecret());
		addParameter(request, "code", code.getValue());
		addParameter(request, "redirect_uri", config.getCallback());
		// grant_type goes only into POST bodies and scope only into non-POST queries, so with POST
		// no scope is sent at this step.
		if (provider.getHttpVerb() == Verb.POST)
		{
			addParameter(request, "grant_type", "authorization_code");
		}
		else if (config.hasScope())
		{
			addParameter(request, "scope", config.getScope());
		}
		// No status check is made here; the body goes straight to the provider's parser.
		Response response = request.send();
		return parseToken(response.getBody());
	}

	/**
	 * Exchanges the refresh token held by the grant for a new access token.
	 */
	@Override
	public OAuthToken refreshToken(Verifier refreshToken)
	{
		OAuthRequest request = new OAuthRequest(provider.getHttpVerb(), provider.getTokenUrl());
		addParameter(request, "client_id", config.getApiKey());
		addParameter(request, "client_secret", config.getApiSecret());
		addParameter(request, "refresh_token", refreshToken.getValue());
		// Unlike requestToken, grant_type is sent for every verb and redirect_uri is not sent.
		addParameter(request, "grant_type", "refresh_token");
		Response response = request.send();
		return parseToken(response.getBody());
	}

	private void addParameter(OAuthRequest request, String key, String value)
	{
		// The verb decides where every parameter goes: the body for POST, the query string for any
		// other verb.
		if (provider.getHttpVerb() == Verb.POST)
		{
			request.addBodyParameter(key, value);
		}
		else
		{
			request.addQuerystringParameter(key, value);
		}
	}

	private OAuthToken parseToken(String body)
	{
		Token token = provider.getAccessTokenParser().extract(body);
		// A parser that already returns an OAuthToken is used as is. Any other Token is copied
		// with its token, secret and raw response.
		if (token instanceof OAuthToken)
		{
			return (OAuthToken) token;
		}
		return new OAuthToken(token.getToken(), token.getSecret(), token.getRawResponse());
	}
}
