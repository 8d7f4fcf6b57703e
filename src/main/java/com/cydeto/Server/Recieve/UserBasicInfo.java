package com.cydeto.Server.Recieve;

import java.io.Serializable;

/**
 * A user as listed in search, follow lists and suggestions. StatusBetweenUsers is a
 * Constant.RelationshipStatus ordinal seen from the requester.
 */
public class UserBasicInfo implements Serializable {
    public String UserID;
    public String UserName;
    public String FullName;
    public String SmallProfilePictureUrl;
    public String ProfilePictureUrl;
    public String AndroidCoverPhotoUrl;
    public String Bio;
    public String Location;
    public String Website;
    public int NumOfFollowers;
    public int NumOfFollowing;
    public int StatusBetweenUsers;
}
