/*
 * Holds a result string and the list of Cydetos for a user.
 */
package com.cydeto.Server.Recieve.Cydeto;

public class WhichitsForUser
{
    public String Result;
    public Cydeto[] WhichitsForUser;
}
