/*
 * Hashtag search reply: found hashtags with the requester's follow status, plus suggestions.
 */
package com.cydeto.Server.Recieve;

import java.util.ArrayList;

/**
 * Result is a Constant.ResultStatus key.
 */
public class HashTagSearchResult {
    public int Result;
    public ArrayList<HashTagWithRelStatus> FoundHashTags;
    public ArrayList<String> SuggestedHashTags;
}
