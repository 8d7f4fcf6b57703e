/*
 * Event carrying a single frame id, set at construction.
 */
package com.cydeto.Server.Events;

public class FrameImageClickEvent {


    public String frameID;

    public FrameImageClickEvent(String ID){
        frameID = ID;
    }
}
