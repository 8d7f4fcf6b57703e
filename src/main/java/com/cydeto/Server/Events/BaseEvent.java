/*
 * Base event holding a request id and prefetch mode.
 */
package com.cydeto.Server.Events;

public class BaseEvent {

    public  String requestID;

    public static final char PREFETCH_GET = 'G';
    public static final char PREFETCH_PUT = 'P';


    /**
     * A space, distinct from both PREFETCH constants, until the two-argument constructor sets it.
     */
    public char prefetchMode = ' ';


    public BaseEvent() {
    }

    public BaseEvent(char mode, String requestID) {
        prefetchMode = mode;
        this.requestID = requestID;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
