package com.norratia.oauth.providers;

import com.norratia.oauth.OAuthService;

import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verb;

/**
 * Endpoints of an OAuth 2.0 provider: the authorization page, the token endpoint and the parser of
 * its token responses. Each provider builds its own service from a config.
 */
public abstract class OAuth2Provider
{
	/**
	 * Where the authorization result is exchanged for a token, using getHttpVerb. The response
	 * body goes through getAccessTokenParser.
	 */
	public abstract String getTokenUrl();

	/**
	 * Parses a token endpoint response body into an OAuthToken.
	 */
	public abstract AccessTokenExtractor getAccessTokenParser();

	/**
	 * The page the user is sent to, built from the config.
	 */
	public abstract String getAuthorizationUrl(OAuthConfig config);

	public abstract OAuthService createService(OAuthConfig config);

	/**
	 * The HTTP method the token endpoint expects.
	 */
	public abstract Verb getHttpVerb();
}
