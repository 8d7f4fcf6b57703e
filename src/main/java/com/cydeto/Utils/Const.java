/*
 * String keys shared across the app, mostly for stored preferences, so that every reader and
 * writer of a value uses the same name.
 */
package com.cydeto.Utils;

public class Const {
	// preferences
	public static final String CONNECTED = "com.cydeto.connected";
	public static final String TOKEN = "com.cydeto.Token";
	public static final String USERID = "com.cydeto.UserID";

	/**
	 * Profile fields share the com.cydeto.user prefix. Changing any string here orphans values
	 * already stored under the old key.
	 */
	public static final String USERNAME = "com.cydeto.user.UserName";
	public static final String FULLNAME = "com.cydeto.user.FullName";
	/**
	 * GENDERT and GENDER are two distinct keys (the second ends in Str), so they name separate
	 * entries.
	 */
	public static final String GENDERT = "com.cydeto.user.Gender";
	public static final String GENDER = "com.cydeto.user.GenderStr";
	public static final String NSENT = "com.cydeto.user.NumOfSent";
	public static final String NHASHTAG = "com.cydeto.user.NumOfHashTags";
	public static final String NFOLLOWING = "com.cydeto.user.NumOfFollowing";
	public static final String NFOLLOWERS = "com.cydeto.user.NumOfFollowers";
	public static final String LOCATIONSAVED = "com.cydeto.user.Location";

	public static final String SMALLPROFILEPIC = "com.cydeto.user.SmallProfilePictureUrl";
	public static final String COVERPROFILEURL = "com.cydeto.user.ProfileCoverUrl";

	public static final String BDAY = "com.cydeto.user.BirthDay";
	public static final String ISFIRSTACCESS = "com.cydeto.firstopen";
	/**
	 * LOCATION and LOCATIONSAVED have different strings, so one never overwrites the other.
	 */
	public static final String LOCATION = "com.cydeto.foundLocation";
	/**
	 * These keys have no com.cydeto prefix. Keep them exactly as they are so existing entries are
	 * still found.
	 */
	public static final String CATEGORIES = "categories";
	public static final String TOSYNC = "TOSYNC";

	public static final String RATECOUNT = "com.cydeto.app_rate_counter";

	public static final String ARECOMMENTSENABLED = "com.cydeto.AreCommentsEnabled";
	public static final String AREVOTEENABLED = "com.cydeto.AreVotesEnabled";
	public static final String ARECONTACTENABLED = "com.cydeto.AreContactEnabled";
	public static final String AREINCOMINGMESSAGESENABLED = "com.cydeto.AreIncomingMessagesEnabled";
	public static final String ISCOMMUNITYENABLED = "com.cydeto.isCommunityEnabled";
	public static final String ISFACEBOOKENABLED = "com.cydeto.isFacebookEnabled";

	public static final String GCMID = "com.cydeto.GCMRegId";

	/**
	 * FIRSTLOGIN and NCOUPON also lack the com.cydeto prefix, and likewise must stay as written.
	 */
	public static final String FIRSTLOGIN = "FIRST_LOGIN";

	public static final String NCOUPON = "numOfCoupons";

	public static final String CURRENT_COUNTRY = "com.cydeto.currentCountry";

	public static final String ISFACEBOOKCONNECTED = "com.cydeto.isFacebookConnected";

	/**
	 * This differs from TOSYNC: it carries the prefix, so the two keys never collide.
	 */
	public static final String LIST_TO_SYNC = "com.cydeto.listToSync";
}
