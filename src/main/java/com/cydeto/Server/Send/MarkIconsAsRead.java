/*
 * Request marking icons as read for a target user.
 */
package com.cydeto.Server.Send;

public class MarkIconsAsRead extends DefaultSend
{
    public String UserIDToPerformActionOn;
}
