package com.norratia.android.server.model.sdk;

/**
 * Answer to a sign-in: the user, the token later requests send as user-token, and whether
 * videos recorded before signing in wait to be claimed.
 */
public class AuthTokenModel
{
    public UserModel user;
    public String auth_token;
    /**
     * Stays false when the answer leaves it out.
     */
    public boolean has_unclaimed_videos;
}
