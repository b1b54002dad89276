package com.norratia.android.server.model.sdk;

/**
 * Body of the user name validation call.
 */
public class ValidateUsernameRequestEntityModel
{
    public String username;

    /**
     * The value is sent as given; nothing is checked here.
     */
    public ValidateUsernameRequestEntityModel(String username)
    {
        this.username = username;
    }
}
