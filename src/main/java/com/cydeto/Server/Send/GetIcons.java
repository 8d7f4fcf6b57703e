/*
 * Request for icons, naming a target user beside the inherited fields.
 */
package com.cydeto.Server.Send;

public class GetIcons extends DefaultSend
{
    public String UserIDToPerformActionOn;
}
