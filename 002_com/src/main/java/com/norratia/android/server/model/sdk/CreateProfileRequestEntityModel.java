/*
 * Holds a new account's username, password and email, all three set by the constructor and kept as
 * public fields.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of the create-account call.
 */
public class CreateProfileRequestEntityModel
{
    public String username;
    public String password;
    public String email;

    /**
     * Stores each argument as given, with no check for null or empty values.
     */
    public CreateProfileRequestEntityModel(String username, String password, String email)
    {
        this.username = username;
        this.password = password;
        this.email = email;
    }
}
