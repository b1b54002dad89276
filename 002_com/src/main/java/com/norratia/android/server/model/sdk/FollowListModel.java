package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of followers or followed users, with the number of the last page and the user counts.
 */
public class FollowListModel
{
    public int last_page;
    /**
     * Both counts stay 0 when the answer leaves them out.
     */
    public int registered_user_count;
    public int unregistered_user_count;
    public List<UserModel> user_list;
}
