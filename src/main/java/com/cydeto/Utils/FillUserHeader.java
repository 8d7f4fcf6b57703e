/*
 * Copies a user's profile fields from a Creator or a UserBasicInfo into the static
 * UserActivity.user_header object, so any code that reads that shared header sees the user copied
 * last. The two constructors and setUserHeader each assign the same set of fields, and every call
 * overwrites all of them. The constructors also keep the source object in a field, while
 * setUserHeader does the copy with no instance.
 */
package com.cydeto.Utils;

import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Server.Recieve.Cydeto.Creator;
import com.cydeto.UI.activity.UserActivity;

public class FillUserHeader {

    private Creator creator;
    private UserBasicInfo data;

    /**
     * Copies as a side effect of construction. A null creator throws NullPointerException on the
     * first field access, before user_header changes.
     */
    public FillUserHeader(Creator creator) {

        this.creator = creator;
        UserActivity.user_header.SmallProfilePictureUrl = creator.SmallProfilePictureUrl;
        UserActivity.user_header.ProfilePictureUrl      = creator.ProfilePictureUrl;
        UserActivity.user_header.FullName               = creator.FullName;
        UserActivity.user_header.UserName               = creator.UserName;
        UserActivity.user_header.AndroidCoverPhotoUrl   = creator.AndroidCoverPhotoUrl;
        UserActivity.user_header.Bio                    = creator.Bio;
        UserActivity.user_header.Location               = creator.Location;
        UserActivity.user_header.Website                = creator.Website;
        UserActivity.user_header.NumOfFollowers         = creator.NumOfFollowers;
        UserActivity.user_header.NumOfFollowing         = creator.NumOfFollowing;
        UserActivity.user_header.StatusBetweenUsers     = creator.StatusBetweenUsers;
        UserActivity.user_header.UserName               = creator.UserName;
        UserActivity.user_header.UserID                 = creator.UserID;

    }

    /**
     * Same copy as the Creator constructor, but from a UserBasicInfo, which is kept in data.
     */
    public FillUserHeader(UserBasicInfo creator) {

        data = creator;
        UserActivity.user_header.SmallProfilePictureUrl = creator.SmallProfilePictureUrl;
        UserActivity.user_header.ProfilePictureUrl      = creator.ProfilePictureUrl;
        UserActivity.user_header.FullName               = creator.FullName;
        UserActivity.user_header.UserName               = creator.UserName;
        UserActivity.user_header.AndroidCoverPhotoUrl   = creator.AndroidCoverPhotoUrl;
        UserActivity.user_header.Bio                    = creator.Bio;
        UserActivity.user_header.Location               = creator.Location;
        UserActivity.user_header.Website                = creator.Website;
        UserActivity.user_header.NumOfFollowers         = creator.NumOfFollowers;
        UserActivity.user_header.NumOfFollowing         = creator.NumOfFollowing;
        UserActivity.user_header.StatusBetweenUsers     = creator.StatusBetweenUsers;
        UserActivity.user_header.UserName               = creator.UserName;
        UserActivity.user_header.UserID                 = creator.UserID;

    }

    /**
     * Static form of the UserBasicInfo copy, for callers that need no FillUserHeader instance.
     */
    public static void setUserHeader(UserBasicInfo data)
    {
        UserActivity.user_header.SmallProfilePictureUrl = data.SmallProfilePictureUrl;
        UserActivity.user_header.ProfilePictureUrl      = data.ProfilePictureUrl;
        UserActivity.user_header.FullName               = data.FullName;
        UserActivity.user_header.UserName               = data.UserName;
        UserActivity.user_header.AndroidCoverPhotoUrl   = data.AndroidCoverPhotoUrl;
        UserActivity.user_header.Bio                    = data.Bio;
        UserActivity.user_header.Location               = data.Location;
        UserActivity.user_header.Website                = data.Website;
        UserActivity.user_header.NumOfFollowers         = data.NumOfFollowers;
        UserActivity.user_header.NumOfFollowing         = data.NumOfFollowing;
        UserActivity.user_header.StatusBetweenUsers     = data.StatusBetweenUsers;
        UserActivity.user_header.UserName               = data.UserName;
        UserActivity.user_header.UserID                 = data.UserID;
    }

}
