/*
 * Request updating the user's country beside the base fields.
 */
package com.cydeto.Server.Send;

public class UpdateUserCountryRequest extends BasicSend
{
    public String UserCountry;
}
