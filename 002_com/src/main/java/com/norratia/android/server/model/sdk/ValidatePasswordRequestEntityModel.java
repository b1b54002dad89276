package com.norratia.android.server.model.sdk;

/**
 * Body of the password validation call.
 */
public class ValidatePasswordRequestEntityModel
{
    public String password;

    /**
     * The value is sent as given; nothing is checked here.
     */
    public ValidatePasswordRequestEntityModel(String password)
    {
        this.password = password;
    }
}
