package com.cydeto.Server.Recieve;

import com.cydeto.Constant;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.ServerAPI;

/**
 * A hashtag with the requester's relation to it: 0 not following, 1 following.
 */
public class HashTagWithRelStatus {
    public String Description;
    public short StatusBetweenUserAndHashTag;

    /**
     * Follows or unfollows this hashtag. Blocking: call it off the main thread.
     */
    public StatusBetweenUsersResult doActionOnHashtag(String userId, String token, Constant.UserAction action) {
        PerformActionOnUserObj obj = new PerformActionOnUserObj();
        obj.UserID = userId;
        obj.Token = token;
        obj.ActionToPerform = action.ordinal();
        obj.HashTagToPerformActionOn = Description;
        return ServerAPI.getInstance().performActionOnUser(obj);
    }
}
