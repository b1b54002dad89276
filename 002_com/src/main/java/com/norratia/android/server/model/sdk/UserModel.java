package com.norratia.android.server.model.sdk;

/**
 * A user as the API sends it. is_user_following tells whether the signed-in user follows this one.
 */
public class UserModel
{
    public String id;
    public String username;
    public String email;
    public int followers_count;
    public int following_count;
    /**
     * Relative to the signed-in user, so the same user's value differs between viewers.
     */
    public boolean is_user_following;
}
