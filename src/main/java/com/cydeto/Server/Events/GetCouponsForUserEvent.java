/*
 * Adds a coupon id to the base request event; the mode stays a space.
 */
package com.cydeto.Server.Events;

public class GetCouponsForUserEvent extends BaseEvent {

    public String CouponID;

    public GetCouponsForUserEvent() {
        super();
    }
}
