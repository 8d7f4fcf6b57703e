/*
 * Event naming a user, a list index, a view id and a view.
 */
package com.cydeto.Server.Events;

import android.view.View;

public class UserActionEvent {

    public String UserID;
    public int IndexInList;
    public int ViewID;
    /**
     * Holds a View, which keeps its Context reachable while the event is referenced.
     */
    public View UserImageView;

    public UserActionEvent(String userID, int indexInList, int viewID, View userImageView) {
        this.UserID = userID;
        IndexInList = indexInList;
        ViewID = viewID;
        UserImageView = userImageView;
    }
}
