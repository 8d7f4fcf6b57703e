/*
 * Request naming a target Cydeto alongside the inherited Cydeto ID.
 */
package com.cydeto.Server.Send;

public class ViewRelatedRequest extends DefaultSend
{
    public String TargetCydetoID;
}
