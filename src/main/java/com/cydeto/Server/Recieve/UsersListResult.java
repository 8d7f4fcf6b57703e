/*
 * Reply to a users list request: a Result string and each listed user's basic info.
 */
package com.cydeto.Server.Recieve;

public class UsersListResult {
    public String Result;
    public UserBasicInfo[] UsersInfo;
}
