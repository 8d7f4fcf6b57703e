package com.cydeto.Server.Events;

public class VoteEvent {

    public String frameID;
    public String cydetoID;

    /**
     * Leaves frameID and cydetoID null until they are assigned.
     */
    public VoteEvent(){}

    public VoteEvent(String frameID, String cydetoID) {
        this.frameID = frameID;
        this.cydetoID = cydetoID;
    }
}
