/*
 * Singleton share service that sends a video link through the system email chooser. It has no
 * account, so login, logout and fetchUsername do nothing and isLoggedIn is always false. share
 * builds the subject and body from ShareModel and inserts the video link into the body.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratia.android.Norratia;
import com.norratia.android.social.SocialService;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.server.model.sdk.ShareModel;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

public final class EmailShare extends SocialService {
    private static EmailShare instance = null;

    private EmailShare() {}

    /**
     * Created on the first request and reused after that.
     */
    static EmailShare getInstance() {
        if (instance == null) {
            instance = new EmailShare();
        }
        return instance;
    }

    @Override
    public void login(Context context) {

    }

    @Override
    public void logout() {

    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public void share(BaseFragment fragment, String machineGun, ShareModel shareSettings) {
        try {
            String subject = shareSettings.title;
            if (subject == null) {
                subject = "";
            }
            // A null or empty title falls back to the configured default subject when one is set;
            // otherwise the subject stays empty.
            if (subject.equals("") && NorratiaSettings.getDefaultEmailSubject() != null) {
                subject = NorratiaSettings.getDefaultEmailSubject();
            }

            String body = shareSettings.description;
            if (body == null || body.length() == 0) {
                body = "";
            }
            // Every placeholder is replaced with the link; without a placeholder the link is
            // appended after a blank line, or used alone when the body is empty. For example,
            // "Look" becomes "Look", two newlines, then the link.
            if (body.contains("$(NORRATIA_VIDEO_LINK)")) {
                // replaceAll takes a regex, so the dollar sign and parentheses are escaped.
                body = body.replaceAll("\\$\\(NORRATIA_VIDEO_LINK\\)", "https://www.videoshare.example/v/" + machineGun);
            } else {
                if (!body.equals("")) {
                    body += "\n\n";
                }
                body += "https://www.videoshare.example/v/" + machineGun;
            }

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            fragment.startActivityForResult(Intent.createChooser(emailIntent, "Send email..."), 12345);
        } catch (Throwable t) {
            Norratia.Logger.error("Something went wrong when trying to send an email!");
        }
    }

    @Override
    public void fetchUsername() {

    }

    @Override
    public String getUsername() {
        return "";
    }

    @Override
    public String getName() {
        return "Email";
    }

    @Override
    public int getDefaultIconId() {
        return NorratiaUtils.getResourceId("drawable", "norratia_mail");
    }

    @Override
    public int getIconId(boolean enabled) {
        // The grey drawable stands for the disabled state.
        return enabled
                ? NorratiaUtils.getResourceId("drawable", "norratia_mail")
                : NorratiaUtils.getResourceId("drawable", "norratia_mail_gray");
    }

    @Override
    public boolean isShareSupported() { return false; }

    @Override
    public ShareModel.Source getSource() {return ShareModel.Source.EMAIL;}
}
