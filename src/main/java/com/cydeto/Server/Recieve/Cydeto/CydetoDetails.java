package com.cydeto.Server.Recieve.Cydeto;

/**
 * Comments and hashtags fetched apart from the Cydeto; arrays stay null unless filled.
 */
public class CydetoDetails
{
    public Comment[] CydetoComments;
    public String Result;
    public String[] CydetoHashTags;
}
