package com.cydeto.Server.Recieve;

/**
 * The relationship after the action, as a Constant.RelationshipStatus ordinal.
 */
public class StatusBetweenUsersResult {
    public String Result;
    public int StatusBetweenUsers;
}
