package com.norratia.android.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class LineShare extends ShareTarget
{
    public LineShare()
    {
    }

    @Override
    public final void login(final Context context)
    {
    }

    @Override
    public final void logoutAccount()
    {
    }

    @Override
    public final boolean hasStoredCredentials()
    {
        return false;
    }

    @Override
    public final boolean requiresLogin()
    {
        return false;
    }

    @Override
    public final void shareVideo(final a.a.a.a.KC_e manager, final String videoId, final String description)
    {
        final Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // The text is encoded into the URI; the description is left out when there is none.
        final String text = (description != null ? description + " - " : "") + "https://www.clipshare.example/" + "v/" + videoId;
        // Uri.encode percent-escapes the text, so description "Nice" with video id "abc" becomes
        // Nice%20-%20https%3A%2F%2Fwww.clipshare.example%2Fv%2Fabc.
        intent.setData(Uri.parse("line://msg/text/" + Uri.encode(text)));
        intent.addFlags(268435456);
        try
        {
            // Only ActivityNotFoundException is caught; any other failure propagates to the
            // caller.
            manager.a(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            final Activity activity = manager.h();
            // No app handles the LINE link; tell the user on the UI thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(activity, "LINE is not installed.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public final String getName()
    {
        return "LINE";
    }
}
