package com.norratia.android.server.model.sdk;

/**
 * Body of the email validation call.
 */
public class ValidateEmailRequestEntityModel
{
    public String email;

    /**
     * The value is sent as given; nothing is checked here.
     */
    public ValidateEmailRequestEntityModel(String email)
    {
        this.email = email;
    }
}
