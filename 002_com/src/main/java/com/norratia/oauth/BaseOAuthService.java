package com.norratia.oauth;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.providers.OAuth1Provider;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth10aServiceImpl;

/**
 * OAuth 1.0a service on a provider's endpoints. Requests are signed with HMAC-SHA1 in the
 * Authorization header; the request-token, access-token and signing steps are scribe's.
 */
public abstract class BaseOAuthService implements OAuthService
{
	private final OAuth1Provider provider;
	private final OAuth10aServiceImpl service;

	public BaseOAuthService(final OAuth1Provider provider, OAuthConfig config)
	{
		this.provider = provider;
		// scribe's API is built from the provider's URLs, so the same scribe code works for
		// whichever provider is passed in.
		this.service = new OAuth10aServiceImpl(new DefaultApi10a()
		{
			@Override
			public String getRequestTokenEndpoint()
			{
				return provider.getRequestTokenUrl();
			}

			@Override
			public String getAccessTokenEndpoint()
			{
				return provider.getAccessTokenUrl();
			}

			@Override
			public String getAuthorizationUrl(Token requestToken)
			{
				// Converted so the provider gets the same token type here as through
				// getAuthorizeUrl below.
				return provider.getAuthorizeUrl(toOAuthToken(requestToken));
			}
		}, config);
	}

	@Override
	public OAuthToken createEmptyToken()
	{
		return new OAuthToken("", "");
	}

	@Override
	public String getAccessTokenUrl()
	{
		return provider.getAccessTokenUrl();
	}

	@Override
	public String getAuthorizeUrl(OAuthToken requestToken)
	{
		return provider.getAuthorizeUrl(requestToken);
	}

	@Override
	public void addAuthHeaders(OAuthToken token, OAuthRequest request)
	{
		// Signs the request in place; it carries the Authorization header afterwards and has to be
		// sent unchanged, or the signature no longer matches.
		service.signRequest(token, request);
	}

	@Override
	public OAuthToken getRequestToken()
	{
		return toOAuthToken(service.getRequestToken());
	}

	/**
	 * Exchanges the authorized request token and the verifier from the callback for an access
	 * token, which holds both the token and its secret.
	 */
	@Override
	public OAuthToken requestToken(OAuthToken requestToken, Verifier verifier)
	{
		return toOAuthToken(service.getAccessToken(requestToken, verifier));
	}

	/**
	 * OAuth 1.0a access tokens do not expire, and the protocol has no refresh step.
	 */
	@Override
	public OAuthToken refreshToken(Verifier refreshToken)
	{
		throw new UnsupportedOperationException("OAuth 1.0a tokens cannot be refreshed; log in again instead");
	}

	private static OAuthToken toOAuthToken(Token token)
	{
		// Null stays null, and a token that already is an OAuthToken is returned as it is, refresh
		// token included.
		if (token == null || token instanceof OAuthToken)
		{
			return (OAuthToken) token;
		}
		// The raw response is kept, so fields the provider sends beyond token and secret stay
		// readable.
		return new OAuthToken(token.getToken(), token.getSecret(), token.getRawResponse());
	}
}
