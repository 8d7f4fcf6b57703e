/*
 * Event delivering received data with its request id and an update flag.
 */
package com.cydeto.Server.Events;

public class DataRecivedEvent extends BaseEvent{

    /**
     * Untyped, so receivers must cast it to the expected class.
     */
    public Object data;
    public boolean isUpdateToData;
    public DataRecivedEvent(Object mData,String mRequestID,boolean isUpdateToData){
        data = mData;
        requestID = mRequestID;
        this.isUpdateToData = isUpdateToData;
    }

}
