package com.norratia.android.server.model.sdk;

/**
 * Answer to creating an account: the new user and its token.
 */
public class CreateProfileModel
{
    public UserModel user;
    /**
     * Used like AuthTokenModel.auth_token, but without the unclaimed-videos flag.
     */
    public String auth_token;
}
