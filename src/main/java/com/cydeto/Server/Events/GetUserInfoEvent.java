package com.cydeto.Server.Events;

/**
 * Asks DataManager for a user's following or followers list, or the hashtags they follow.
 */
public class GetUserInfoEvent extends BaseEvent {

    /**
     * The ordinal is sent as TypeOfList, so the order matches Constant.UsersListType.
     */
    public enum UserInfoType {
        Following, Followers, HashTags
    }

    public String userId;
    public UserInfoType evenType;

    public GetUserInfoEvent(char mode, String requestID, String userId, UserInfoType type) {
        super(mode, requestID);
        this.userId = userId;
        this.evenType = type;
    }
}
