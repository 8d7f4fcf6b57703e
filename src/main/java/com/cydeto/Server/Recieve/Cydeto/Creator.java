package com.cydeto.Server.Recieve.Cydeto;

import java.io.Serializable;

/**
 * Serializable so it can travel inside Comment and CydetoServerBase; int counts stay 0 unless
 * set.
 */
public class Creator implements Serializable
{
    public String AndroidCoverPhotoUrl;
    public String Bio;
    public String FullName;
    public String Location;
    public int NumOfFollowers;
    public int NumOfFollowing;
    public String PhoneNumber; 
    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;
    public int StatusBetweenUsers;
    public String UserID;
    public String UserName;
    public String Website;
}
