package com.norratia.oauth.client.model;

import org.scribe.model.Token;

/**
 * A scribe token that also carries the OAuth 2 refresh token and lifetime. OAuth 2 tokens have no
 * secret, so their secret is the empty string.
 */
public class OAuthToken extends Token
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set only through setRefreshToken and null until then; the Facebook parser never sets it.
	 */
	private String refreshToken;
	/**
	 * Lifetime in seconds, as the provider sent it (e.g. "3600"); null when the response had none.
	 */
	private String expiresIn;

	/**
	 * OAuth 2 callers pass the empty string as the secret, as the Facebook parser does.
	 */
	public OAuthToken(String token, String secret)
	{
		super(token, secret);
	}

	public OAuthToken(String token, String secret, String rawResponse)
	{
		super(token, secret, rawResponse);
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
	}

	public String getExpiresIn()
	{
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn)
	{
		this.expiresIn = expiresIn;
	}
}
