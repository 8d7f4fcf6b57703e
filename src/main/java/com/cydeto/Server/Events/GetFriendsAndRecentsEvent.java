package com.cydeto.Server.Events;

public class GetFriendsAndRecentsEvent extends  BaseEvent {

    /**
     * The first parameter shadows BaseEvent.PREFETCH_GET. Whatever char is passed is stored as the
     * mode.
     */
    public GetFriendsAndRecentsEvent(char PREFETCH_GET, String request_type_get_friends_and_recents) {
        super(PREFETCH_GET, request_type_get_friends_and_recents);
    }

    public GetFriendsAndRecentsEvent() {
        super();
    }
}
