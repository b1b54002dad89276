/*
 * Plain holder for a share's title, description, target Source and token pair; Source starts as
 * null.
 */
package com.norratia.android.server.model.sdk;

public class ShareModel
{
    public String title;
    public String description;
    public Source source = null;
    public String access_token;
    public String refresh_token;

    public static enum Source
    {
        FACEBOOK, TWITTER, YOUTUBE, EMAIL, LINE, WECHAT, NICO_NICO, KAKAOTALK;
    }
}
