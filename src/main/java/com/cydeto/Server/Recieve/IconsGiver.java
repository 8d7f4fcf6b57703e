package com.cydeto.Server.Recieve;

import com.cydeto.Server.SendRecieve.IconLocation;

import java.util.List;

/**
 * One user's icons on a cydeto. SelectedFrameID is the frame that user voted for.
 */
public class IconsGiver {
    public String UserID;
    public String SmallProfilePictureUrl;
    public String SelectedFrameID;
    public boolean GotSomethingNew;
    public List<IconLocation> IconsLocations;
}
