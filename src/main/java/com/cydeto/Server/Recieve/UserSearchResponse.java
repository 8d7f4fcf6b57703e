package com.cydeto.Server.Recieve;

import java.util.ArrayList;

/**
 * Result is a Constant.ResultStatus key.
 */
public class UserSearchResponse {
    public int Result;
    public ArrayList<UserBasicInfo> FoundedUsers;
    public ArrayList<UserBasicInfo> SuggestedUsers;
}
