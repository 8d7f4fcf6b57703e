/*
 * Sends a user's birthday and gender code along with the base fields.
 */
package com.cydeto.Server.Send;

public class PreVoteUserDetails extends BasicSend
{
    public String Birthday;
    public int Gender;
}
