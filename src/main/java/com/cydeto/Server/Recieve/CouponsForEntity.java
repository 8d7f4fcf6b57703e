/*
 * Reply wrapper holding a list of coupons, which sort soonest expiry first.
 */
package com.cydeto.Server.Recieve;

import java.util.ArrayList;

public class CouponsForEntity {
    public ArrayList<CouponResponse> Coupons;
}
