package com.norratia.android.server.model.sdk;

import com.norratia.android.server.model.Status;

/**
 * The envelope of every SDK API answer: a status and the call's own payload, either of which stays
 * null when its key is absent.
 */
public class GenericResponseModel<T>
{
    public Status status;
    /**
     * T is the payload model of the call, such as AuthTokenModel.
     */
    public T response;
}
