package com.cydeto.Server.Recieve.Cydeto;

import com.cydeto.Server.Recieve.UserBasicInfo;

public class Whichits
{
    public String Result;
    public String[] SuggestedHashTags;
    public UserBasicInfo[] SuggestedUsers;
    /**
     * Elements are Cydeto, so client fields start at their defaults, e.g. frame_selected -1.
     */
    public Cydeto[] Whichits;
}
