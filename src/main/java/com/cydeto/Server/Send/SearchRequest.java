/*
 * Search request adding a keyword to the base token and user fields.
 */
package com.cydeto.Server.Send;

public class SearchRequest extends BasicSend
{
    public String keyWord;
}
