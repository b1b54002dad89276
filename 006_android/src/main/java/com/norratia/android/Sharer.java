/*
 * Carries one upload request: the chosen network names, the description, the video id and the
 * link.
 */
package com.norratia.android;

import java.util.HashSet;

class Sharer
{
    public HashSet<String> networkNames;
    public String description;
    public String videoId;
    public String videoLink;

    public Sharer()
    {
        networkNames = new HashSet<String>();
    }
}
