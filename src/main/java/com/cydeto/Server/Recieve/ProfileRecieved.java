/*
 * A user's profile as the server returns it: its Result string, identity, picture URLs, profile
 * text, birthday and gender as strings, the follower, following, sent, received and hashtag
 * counts, a relationship number and the Cydeto posts in Sent.
 */
package com.cydeto.Server.Recieve;

import com.cydeto.Server.Recieve.Cydeto.Cydeto;

public class ProfileRecieved {
    public String Result;
    public String UserID;
    public String UserName;
    public String FullName;
    public String SmallProfilePictureUrl;
    public String ProfilePictureUrl;
    public String AndroidCoverPhotoUrl;
    public String Bio;
    public String Website;
    public String PhoneNumber;
    public String Location;
    public String Birthday;
    public String Gender;
    public int NumOfFollowers;
    public int NumOfFollowing;
    public int NumOfSent;
    public int NumOfReceived;
    public int NumOfHashTags;
    public int StatusBetweenUsers;
    public Cydeto[] Sent;
}
