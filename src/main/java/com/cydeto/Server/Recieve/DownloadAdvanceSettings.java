package com.cydeto.Server.Recieve;

/**
 * Result is "0" on success. UserSharingOn is the GetSetShareOnStatus bit mask.
 */
public class DownloadAdvanceSettings {
    public String Result;
    public boolean AreCommentsEnabled;
    public boolean AreIncomingMessagesEnabled;
    public boolean AreContactsEnabled;
    public boolean AreVotesEnabled;
    public int UserSharingOn;
}
