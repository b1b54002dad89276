/*
 * Declares what every OAuth provider service must supply: URLs for authorization, access tokens
 * and user info, request signing, token requests and refreshes, reading a user name from a profile
 * response, and turning a token into a flat credentials map.
 */
package com.norratia.oauth;

import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verifier;

import java.util.HashMap;

public abstract  interface OAuthService {
    public abstract  void addAuthHeaders(OAuthToken token,OAuthRequest request);

    public abstract OAuthToken createEmptyToken();

    public abstract String getAccessTokenUrl();

    public abstract String getAuthorizeUrl(OAuthToken requestToken);

    public abstract String getServiceName();

    public abstract String getUserInfoUrl();

    public abstract String parseUserName(Response response);

    public abstract void disconnect();

    public abstract HashMap<String,String> toCredentialsMap(OAuthToken token);

     /**
      * The Verifier carries the authorization code for requestToken and the stored refresh token
      * for refreshToken, as the NicoNico service uses them.
      */
     OAuthToken requestToken(OAuthToken token, Verifier grant);
     OAuthToken refreshToken(Verifier grant);

     /** OAuth 1 only: fetches the request token that the user then authorizes. */
     OAuthToken getRequestToken();

}
