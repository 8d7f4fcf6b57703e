package com.cydeto.Server.Recieve;

/**
 * The common reply: Result is a literal such as "Success" or "0". The picture URLs are filled
 * only by the profile picture and cover uploads.
 */
public class DefaultResult {
    public String Result;
    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;
    public String AndroidCoverPhotoUrl;
}
