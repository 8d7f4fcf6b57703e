/*
 * Reply to createUser; ProfileEditActivity needs Result "Success" before storing Token and UserID.
 */
package com.cydeto.Server.Recieve;

public class CreateUserResult {
    public String Result;
    public String Token;
    public String UserID;
}
