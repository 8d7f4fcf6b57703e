/*
 * Holds a signed-in user's account, profile and counter data, resolves which picture URL to use,
 * and saves a subset of it to SharedPreferences and reads it back. SaveToPref stores the
 * already-resolved picture and cover URLs, preferring CDN over plain ones. GetUserFromPref loads
 * them into the plain URL fields while the CDN fields stay null, so the getters on a reloaded user
 * return the stored URLs. Fields SaveToPref does not write, such as Result, ErrorMessage and
 * NetworkName, come back at their defaults.
 */
package com.cydeto.Server.SendRecieve;

import android.content.SharedPreferences;

import com.cydeto.Constant;

public class UserHolder {
	
	public boolean IsUserConnected;
	public int TypeOfUser;
	public String Result;
	public String ErrorMessage;
	public String CustomerID;
	public String UserID;
	public String Token;
	public String FullName;
	public String UserName;
	public int Gender;
	public String BirthDay;
	public String Website;
	public String NetworkName;
	public String ProfilePictureUrl;
	public String SmallProfilePictureUrl;
	public String CdnProfilePictureUrl;
	public String CdnSmallProfilePictureUrl;
	public String Location;
	public String Bio;
	public int NumOfFollowers;
	public int NumOfFollowing;
	public int NumOfSent;
	public int NumOfReceived;
	public int NumOfHashTags;
	public String AndroidCoverPhotoUrl;
	public String CdnAndroidCoverPhotoUrl;
	
	/**
	 * Picks the CDN URL for the requested size when it is non-null and the plain URL otherwise; a
	 * null imageSize makes the enum switch throw NullPointerException, and a size matching neither
	 * case leaves the result null.
	 */
	public String GetProfilePicUrl (Constant.ImageSize imageSize) {
    	String url = null;
    	switch (imageSize) {
    	case small:
    		url = CdnSmallProfilePictureUrl != null ? CdnSmallProfilePictureUrl : SmallProfilePictureUrl;
    		break;
    	case large:
    		url = CdnProfilePictureUrl != null ? CdnProfilePictureUrl : ProfilePictureUrl;
    		break;
    	}
    	
    	return url;
    }
	
	/**
	 * Same CDN-first fallback for the cover photo; returns null only when both URLs are null.
	 */
	public String GetCoverPhotoUrl () {
		return CdnAndroidCoverPhotoUrl != null ? CdnAndroidCoverPhotoUrl : AndroidCoverPhotoUrl;
	}
	
	/**
	 * Each key goes through its own editor; apply queues the write asynchronously, while the
	 * UserID write uses commit, which writes synchronously before returning. The connected and
	 * community flags are stored as true whatever IsUserConnected holds.
	 */
	public void SaveToPref (SharedPreferences pref) {
        pref.edit().putBoolean("com.cydeto.connected", true).apply();
        pref.edit().putBoolean("com.cydeto.isCommunityEnabled", true).apply();
        pref.edit().putString("com.cydeto.UserID", UserID).commit();
        pref.edit().putString("com.cydeto.Token", Token).apply();
        pref.edit().putString("com.cydeto.user.FullName", FullName).apply();
        pref.edit().putString("com.cydeto.user.UserName", UserName).apply();
        pref.edit().putString("com.cydeto.user.ProfilePictureUrl", GetProfilePicUrl(Constant.ImageSize.large)).apply();
        pref.edit().putString("com.cydeto.user.SmallProfilePictureUrl", GetProfilePicUrl(Constant.ImageSize.small)).apply();
        pref.edit().putString("com.cydeto.user.ProfileCoverUrl", GetCoverPhotoUrl()).apply();
        pref.edit().putString("com.cydeto.user.Bio", Bio).apply();
        pref.edit().putString("com.cydeto.user.Website", Website).apply();
        pref.edit().putInt("com.cydeto.user.NumOfFollowers", NumOfFollowers).apply();
        pref.edit().putInt("com.cydeto.user.NumOfFollowing", NumOfFollowing).apply();
        pref.edit().putString("com.cydeto.user.Location", Location).apply();
        pref.edit().putInt("com.cydeto.user.NumOfSent", NumOfSent).apply();
        pref.edit().putInt("com.cydeto.user.NumOfReceived", NumOfReceived).apply();
        pref.edit().putInt("com.cydeto.user.NumOfHashTags", NumOfHashTags).apply();
        pref.edit().putString("com.cydeto.user.BirthDay", BirthDay).apply();
        pref.edit().putInt("com.cydeto.user.Gender", Gender).apply();
        pref.edit().putString("com.cydeto.user.CustomerID", CustomerID).apply();
        pref.edit().putInt("com.cydeto.user.TypeOfUser", TypeOfUser).apply();
    }
	
	/**
	 * Missing keys fall back to empty strings, zero and false, so a user never saved comes back
	 * with IsUserConnected false and empty strings rather than nulls. The community flag written
	 * by SaveToPref is not read back here.
	 */
	public static UserHolder GetUserFromPref (SharedPreferences pref) {
		UserHolder user = new UserHolder();
		user.IsUserConnected = pref.getBoolean("com.cydeto.connected", false);
		user.UserID = pref.getString("com.cydeto.UserID", "");
		user.Token = pref.getString("com.cydeto.Token", "");
		user.FullName = pref.getString("com.cydeto.user.FullName", "");
		user.UserName = pref.getString("com.cydeto.user.UserName", "");
		user.ProfilePictureUrl = pref.getString("com.cydeto.user.ProfilePictureUrl", "");
		user.SmallProfilePictureUrl = pref.getString("com.cydeto.user.SmallProfilePictureUrl", "");
		user.AndroidCoverPhotoUrl = pref.getString("com.cydeto.user.ProfileCoverUrl", "");
		user.Bio = pref.getString("com.cydeto.user.Bio", "");
		user.Website = pref.getString("com.cydeto.user.Website", "");
		user.NumOfFollowers = pref.getInt("com.cydeto.user.NumOfFollowers", 0);
		user.NumOfFollowing = pref.getInt("com.cydeto.user.NumOfFollowing", 0);
		user.Location = pref.getString("com.cydeto.user.Location", "");
		user.NumOfSent = pref.getInt("com.cydeto.user.NumOfSent", 0);
		user.NumOfReceived = pref.getInt("com.cydeto.user.NumOfReceived", 0);
		user.NumOfHashTags = pref.getInt("com.cydeto.user.NumOfHashTags", 0);
		user.BirthDay = pref.getString("com.cydeto.user.BirthDay", "");
		user.Gender = pref.getInt("com.cydeto.user.Gender", 0);
		user.CustomerID = pref.getString("com.cydeto.user.CustomerID", "");
		user.TypeOfUser = pref.getInt("com.cydeto.user.TypeOfUser", 0);
		return user;
	}
	
}
