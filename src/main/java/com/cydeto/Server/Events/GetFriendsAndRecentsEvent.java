package com.cydeto.Server.Events;

public class GetFriendsAndRecentsEvent extends  BaseEvent {

    /**
     * Whatever char is passed is stored as the mode.
     */
    public GetFriendsAndRecentsEvent(char mode, String requestID) {
        super(mode, requestID);
    }

    public GetFriendsAndRecentsEvent() {
        super();
    }
}
