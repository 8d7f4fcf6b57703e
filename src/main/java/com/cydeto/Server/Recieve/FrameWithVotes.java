package com.cydeto.Server.Recieve;

import com.cydeto.Server.Recieve.Cydeto.Frame;

import java.util.ArrayList;

/**
 * The voters of one frame. frame is attached by the app, never sent.
 */
public class FrameWithVotes {
    public String FrameID;
    public int TotalVotes;
    public ArrayList<UserBasicInfo> Voters;
    public transient Frame frame;
}
