package com.cydeto.Server.Recieve;

/**
 * Reply whose Result is numeric: a Constant.ResultStatus key.
 */
public class DefaultEnumResult {
    public int Result;
    public String ErrorMessage;
}
