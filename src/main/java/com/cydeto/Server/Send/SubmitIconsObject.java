/*
 * Request listing icon locations for the Cydeto named by the inherited fields.
 */
package com.cydeto.Server.Send;

import com.cydeto.Server.SendRecieve.IconLocation;

import java.util.List;

public class SubmitIconsObject extends DefaultSend
{
    public List<IconLocation> CydetoIconsLocations;
}
