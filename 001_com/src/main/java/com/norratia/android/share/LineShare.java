package com.norratia.android.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratia.android.Norratia;
import com.norratia.android.social.SocialService;
import com.norratia.android.server.model.sdk.ShareModel;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

public final class LineShare extends SocialService {
    private static LineShare instance = null;

    private LineShare() {}

    static LineShare getInstance() {
        if (instance == null) {
            instance = new LineShare();
        }
        return instance;
    }

    @Override
    public void login(Context appContext) {

    }

    @Override
    public void logout() {

    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public void share(BaseFragment fragment, String norratiaVideoId, ShareModel shareSettings) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The title and link are encoded into the URI; the title is left out when there is none.
        String text = (shareSettings.title != null ? shareSettings.title + " - " : "") + "https://www.videoshare.example/" + "v/" + norratiaVideoId;
        // Uri.encode percent-escapes spaces, slashes and other reserved characters, so the whole
        // text stays a single path segment; for example, a title of "Trip" becomes "Trip - "
        // followed by the link.
        intent.setData(Uri.parse("line://msg/text/" + Uri.encode(text)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            final Activity activity = fragment.getActivity();
            // The dialog is built and shown on the UI thread, with its strings looked up by
            // resource name.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setTitle(NorratiaUtils.getString("norratiaLINENotFound"))
                            .setMessage(NorratiaUtils.getString("norratiaInstallLINE"))
                            .setNeutralButton(NorratiaUtils.getString("norratiaOk"), null)
                            .create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void fetchUsername() {

    }

    @Override
    public String getName() {
        return "LINE";
    }

    @Override
    public boolean isShareSupported() {
        return false;
    }

    @Override
    public ShareModel.Source getSource() {return ShareModel.Source.LINE;}
}
