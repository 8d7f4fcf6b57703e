/*
 * Advanced settings upload; each feature flag is sent as an int code, together with the user's
 * language.
 */
package com.cydeto.Server.Send;

public class UploadAdvanceSettings {

    public int AreCommentsEnabled;
    public int AreContactsEnabled;
    public int AreIncomingMessagesEnabled;
    public int AreSoundsEnabled;
    public int AreVotesEnabled;
    public String Language;
    public String Token;
    public String UserID;
    public int UserSharingOn;
}
