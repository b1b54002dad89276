package com.norratia.oauth.providers;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

import org.scribe.model.OAuthConfig;

/**
 * Endpoints of an OAuth 1.0a provider: request token, user authorization and access token. Each
 * provider builds its own service from a config.
 */
public abstract class OAuth1Provider
{
	/**
	 * Exchanges the authorized request token for the access token.
	 */
	public abstract String getAccessTokenUrl();

	/**
	 * Fetched first. The resulting request token is what getAuthorizeUrl sends the user to
	 * authorize.
	 */
	public abstract String getRequestTokenUrl();

	/**
	 * The page the user is sent to in order to authorize the given request token.
	 */
	public abstract String getAuthorizeUrl(OAuthToken requestToken);

	public abstract OAuthService createService(OAuthConfig config);
}
