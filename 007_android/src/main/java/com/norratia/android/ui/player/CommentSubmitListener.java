package com.norratia.android.ui.player;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norratia.android.accounts.AccountRegistry;
import com.norratia.android.accounts.UserAccount;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialogs.MessageDialog;
import com.norratia.android.ui.tasks.PostCommentTask;

import compat.support.app.resources.ResourceHelper;

/**
 * Click handler for the comment submit button; posts the typed comment for the fragment's current
 * video, or asks the user to sign in first.
 */
final class CommentSubmitListener implements View.OnClickListener
{
    private VideoCommentsFragment owner;
    private EditText text;
    private Button button;

    CommentSubmitListener(VideoCommentsFragment owner, EditText text, Button button)
    {
        this.owner = owner;
        this.text = text;
        this.button = button;
    }

    @Override
    public final void onClick(View v)
    {
        UserAccount login = AccountRegistry.getAccount(AccountRegistry.Service.NORRATIA);
        if (login.isSignedIn())
        {
            // User is signed in -- submit comment
            String videoId = ((VideoModel) owner.videos.get(owner.currentVideoIndex)).video_id;
            String authToken = login.getAuthToken();
            final String comment = text.getEditableText().toString();

            // Disabled before the task starts so a second tap cannot queue a duplicate post of the
            // same text.
            button.setEnabled(false);
            // Only one post task is kept on the fragment; any earlier one is cancelled before the
            // field is replaced.
            if (owner.postCommentTask != null) owner.postCommentTask.cancel(true);
            owner.postCommentTask = new PostCommentTask(owner, videoId, authToken, comment);
            owner.postCommentTask.execute();
        }
        else
        {
            // User is not signed in -- prompt for sign in
            final NorratiaActivity context = (NorratiaActivity) owner.getActivity();
            // Signed-out users get only a message dialog; nothing is posted and the button stays
            // enabled.
            new MessageDialog(context, ResourceHelper.getString("norratiaMustSignInToComment")).
            show(context.getSupportFragmentManager(), null);
        }
    }
}
