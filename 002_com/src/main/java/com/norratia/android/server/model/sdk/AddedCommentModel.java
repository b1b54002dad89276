package com.norratia.android.server.model.sdk;

/**
 * Answer to posting a comment: the comment as the server stored it.
 */
public class AddedCommentModel
{
    /**
     * Stays null if the answer holds no comment.
     */
    public CommentModel comment;
}
