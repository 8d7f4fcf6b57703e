/*
 * Request adding a coupon ID to the base token and user fields.
 */
package com.cydeto.Server.Send;

public class CouponActionRequest extends BasicSend
{
    public String CouponID;
}
