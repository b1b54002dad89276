package com.norratia.android.server.api;

import com.norratia.android.NorratiaSettings;
import com.norratia.oauth.OAuthService;
import com.norratia.oauth.providers.OAuth1Provider;
import com.norratia.oauth.providers.OAuth2Provider;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.SignatureType;
import org.scribe.utils.Preconditions;

/**
 * Builds the OAuth service of a provider class (an OAuth1Provider or OAuth2Provider subclass) from
 * the developer's key and secret, the callback and the optional scope.
 */
public class OAuthClientBuilder
{
	private Class<?> providerClass;
	private String apiKey;
	private String apiSecret;
	private String scope;
	/**
	 * The out-of-band callback is used unless callback() is called.
	 */
	private String callback = OAuthConstants.OUT_OF_BAND;

	public OAuthClientBuilder provider(Class<?> providerClass)
	{
		// A null class fails here at once rather than later in build.
		Preconditions.checkNotNull(providerClass, "Provider class can't be null");
		this.providerClass = providerClass;
		return this;
	}

	public OAuthClientBuilder apiKey(String apiKey)
	{
		this.apiKey = apiKey;
		return this;
	}

	public OAuthClientBuilder apiSecret(String apiSecret)
	{
		this.apiSecret = apiSecret;
		return this;
	}

	public OAuthClientBuilder scope(String scope)
	{
		this.scope = scope;
		return this;
	}

	public OAuthClientBuilder callback(String callback)
	{
		this.callback = callback;
		return this;
	}

	public OAuthService build()
	{
		Preconditions.checkNotNull(providerClass, "You must specify a valid provider class");
		// Key, secret and scope may still be null here; only the provider class is checked. The
		// signature type is always Header.
		OAuthConfig config = new OAuthConfig(apiKey, apiSecret, callback, SignatureType.Header, scope, null);
		Object provider;
		try
		{
			// The provider class needs an accessible no-argument constructor; any failure becomes
			// an OAuthException.
			provider = providerClass.newInstance();
		}
		catch (Exception e)
		{
			throw new OAuthException("Error while creating the provider object", e);
		}
		if (provider instanceof OAuth1Provider)
		{
			return ((OAuth1Provider) provider).createService(config);
		}
		// Anything that is not an OAuth1Provider is cast to OAuth2Provider, so any other class
		// fails here with ClassCastException.
		return ((OAuth2Provider) provider).createService(config);
	}

	/**
	 * Where a provider builds an endpoint URL, it passes it through here.
	 */
	public static String endpoint(String url)
	{
		// Setting: -Dnorratia.oauth.endpoint=http://127.0.0.1:PORT sends https://HOST/PATH to PORT/HOST/PATH (a local stand-in); unset keeps the providers' own hosts.
		return NorratiaSettings.redirect("norratia.oauth.endpoint", url);
	}
}
