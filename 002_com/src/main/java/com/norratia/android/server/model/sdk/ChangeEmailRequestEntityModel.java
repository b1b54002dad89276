package com.norratia.android.server.model.sdk;

/**
 * Body of the change-email call: the new email and the account password.
 */
public class ChangeEmailRequestEntityModel
{
    public String email;
    public String password;

    /**
     * Both values are sent as given; nothing is checked here.
     */
    public ChangeEmailRequestEntityModel(String email, String password)
    {
        this.email = email;
        this.password = password;
    }
}
