package com.cydeto.Server.Recieve;

import com.cydeto.Server.SendRecieve.UserHolder;

/**
 * A coupon offered on a frame (FrameID). Coupons sort by ExpirationDate, soonest first; the
 * server's "yyyy-MM-dd'T'HH:mm:ss'Z'" strings sort as dates.
 */
public class CouponResponse implements Comparable<CouponResponse> {
    public String CouponID;
    public String FrameID;
    public String Offer;
    public String Description;
    public String Code;
    public String CouponUrl;
    public String CdnCouponImageUrl;
    public String CdnSmallCouponImageUrl;
    public String ExpirationDate;
    public String FinePrints;
    public String FinePrintsUrl;
    public int CallToActionType;
    public boolean IsSavedByUser;
    public UserHolder Creator;

    @Override
    public int compareTo(CouponResponse another) {
        return ExpirationDate.compareTo(another.ExpirationDate);
    }
}
