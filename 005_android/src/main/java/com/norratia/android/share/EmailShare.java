/*
 * Shares a video link by email through a chooser for a mailto send intent, with no login involved.
 * shareVideo takes the subject from the description or the default email subject. It builds the
 * body from the default email body plus the video link and hands the chooser to manager.a with
 * request code 12345. Any Throwable during this is caught and only logged.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratia.android.Norratia;

public final class EmailShare extends ShareTarget
{
    public EmailShare()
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
        try
        {
            String description1 = description;
            if (description == null)
            {
                description1 = "";
            }
            // A description of null or "" falls back to the default subject when one is set; if
            // none is set, the subject stays empty.
            if (description1.equals("") && Norratia.getDefaultEmailSubject() != null)
            {
                description1 = Norratia.getDefaultEmailSubject();
            }
            String body = Norratia.getDefaultEmailBody();
            if (body == null || body.length() == 0)
            {
                body = "";
            }
            final String norratiaVideoLink = "https://www.clipshare.example/v/" + videoId;
            if (body.contains("$(NORRATIA_VIDEO_LINK)"))
            {
                body = body.replaceAll("\\$\\(KAMCORD_VIDEO_LINK\\)", norratiaVideoLink);
            }
            else
            {
                // Without the placeholder the link is appended: a body "Hi" gives "Hi", a blank
                // line and then the link, while an empty body gives just the link.
                String s = body;
                if (!body.equals(""))
                {
                    s = body + "\n\n";
                }
                body = s + norratiaVideoLink;
            }
            final Intent intent = new Intent("android.intent.action.SENDTO");
            intent.setType("message/rfc822");
            intent.putExtra("android.intent.extra.SUBJECT", description1);
            intent.putExtra("android.intent.extra.TEXT", body);
            intent.setData(Uri.parse("mailto:"));
            intent.addFlags(268435456);
            manager.a(Intent.createChooser(intent, "Send email..."), 12345);
        }
        catch (Throwable t)
        {
            Norratia.Logger.logError("Something went wrong when trying to send an email!");
        }
    }

    @Override
    public final String getIdentifier()
    {
        return "";
    }

    @Override
    public final String getName()
    {
        return "Email";
    }

    @Override
    public final int getIconResId()
    {
        return Norratia.getResourceIdByName("drawable", "norratia_mail");
    }

    @Override
    public final int getIconResId(final boolean isLoggedIn)
    {
        // Logged-in state only picks the icon: true gives the normal mail icon, false the gray
        // one.
        return isLoggedIn ? this.getIconResId() : Norratia.getResourceIdByName("drawable", "norratia_mail_gray");
    }
}
