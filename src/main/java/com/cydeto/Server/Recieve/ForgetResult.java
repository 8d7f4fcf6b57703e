/*
 * Reply carrying only a Result string from the server.
 */
package com.cydeto.Server.Recieve;

public class ForgetResult {
    public String Result;
}
