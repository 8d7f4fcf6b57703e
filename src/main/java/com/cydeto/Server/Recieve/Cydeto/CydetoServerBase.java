/*
 * Holds a Cydeto's server fields; the copy constructor lets a subclass take over the data of a
 * received instance.
 */
package com.cydeto.Server.Recieve.Cydeto;

import java.io.Serializable;

public class CydetoServerBase implements Serializable
{
    public int TotalComments;
    public int TotalIcons;
    public int TotalVoters;
    public int CydetoStatus;
    public String Caption;
    public String LocationName;
    public String PublishDate;
    public String SelectedFrameID;
    public String ShortUrl;
    public String CydetoID;
    public Boolean IsPrivateCydeto;
    public Comment[] Comments;
    public Creator Creator;
    public Frame[] Frames;
    public String HashTags[];


    /**
     * Copies references, not contents: Comments, Frames, HashTags and Creator are shared with the
     * source, so changing an element through either object shows in both.
     */
    public CydetoServerBase(CydetoServerBase copy)
    {
        // A null source leaves every field at its default, zero or null.
        if (copy == null)
            return;

        this.CydetoID = copy.CydetoID;
        this.Creator = copy.Creator;
        this.Comments = copy.Comments;

        this.TotalComments = copy.TotalComments;
        this.PublishDate = copy.PublishDate;
        this.TotalVoters = copy.TotalVoters;
        this.Frames = copy.Frames;
        this.HashTags = copy.HashTags;
        this.TotalIcons = copy.TotalIcons;
        this.Caption = copy.Caption;
        this.LocationName = copy.LocationName;
        this.SelectedFrameID = copy.SelectedFrameID;
        this.ShortUrl = copy.ShortUrl;
        this.CydetoStatus = copy.CydetoStatus;
        this.IsPrivateCydeto = copy.IsPrivateCydeto;
    }
    /**
     * Needed by subclasses and deserializers that build an empty instance first.
     */
    public CydetoServerBase() {}
}
