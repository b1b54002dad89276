/*
 * Handles a tap on the comment submit button of the watch screen. If the Norratia social service
 * reports a signed-in user, it takes the current video's id from the owner's list and index, the
 * user token and the typed text, and starts a CommentsLoadHost task with them. Otherwise it shows
 * a sign-in dialog with a localized message.
 */
package com.norratia.android.ui.player;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norratia.android.social.NorratiaShare;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.SignInDialog;
import com.norratia.android.ui.fragments.WatchFragment;
import com.norratia.android.ui.tasks.CommentsLoadHost;

import app.util.NorratiaUtils;

final class CommentSubmitListener implements View.OnClickListener
{
    private WatchFragment owner;
    private EditText text;
    private Button button;

    CommentSubmitListener(WatchFragment owner, EditText text, Button button)
    {
        this.owner = owner;
        this.text = text;
        this.button = button;
    }

    @Override
    public final void onClick(View v)
    {
        SocialService login = SocialServiceRegistry.getService(SocialServiceRegistry.ServiceType.NORRATIA);
        if (login.isLoggedIn())
        {
            // User is signed in -- submit comment
            String videoId = owner.videos.get(owner.currentIndex).video_id;
            String authToken = NorratiaShare.getUserToken();
            final String comment = text.getEditableText().toString();

            // Disabled before the task starts so further taps are not delivered while the post
            // runs.
            button.setEnabled(false);
            // The owner holds a single post task, so any earlier one is cancelled, with
            // interruption, before it is replaced.
            if (owner.commentPostTask != null) owner.commentPostTask.cancel(true);
            owner.commentPostTask = new CommentsLoadHost(owner, videoId, authToken, comment);
            owner.commentPostTask.execute();
        }
        else
        {
            // User is not signed in -- prompt for sign in
            final NorratiaActivity context = (NorratiaActivity) owner.getActivity();
            // The activity is cast to NorratiaActivity to reach the support fragment manager that
            // shows the dialog.
            new SignInDialog(context,
 NorratiaUtils.getString("norratiaMustSignInToComment")).
            show(context.getSupportFragmentManager(), null);
        }
    }
}
