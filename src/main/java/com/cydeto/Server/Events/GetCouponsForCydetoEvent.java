package com.cydeto.Server.Events;

public class GetCouponsForCydetoEvent  extends  BaseEvent {

    public String cydetoID;


    /**
     * requestID starts null and prefetchMode ' '. cydetoID must be assigned after construction.
     */
    public GetCouponsForCydetoEvent() {
        super();
    }
}
