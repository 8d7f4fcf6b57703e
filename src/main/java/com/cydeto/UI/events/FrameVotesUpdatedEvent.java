/*
 * Carries a filter string and its list of frames with votes, both set by the constructor as public
 * fields.
 */
package com.cydeto.UI.events;

import com.cydeto.Server.Recieve.FrameWithVotes;

import java.util.ArrayList;

public class FrameVotesUpdatedEvent {

    public String filter;
    public ArrayList<FrameWithVotes> frames;

    public FrameVotesUpdatedEvent(String filter, ArrayList<FrameWithVotes> frames) {
        this.filter = filter;
        this.frames = frames;
    }
}
