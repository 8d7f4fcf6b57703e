package com.cydeto.Server.Events;

/**
 * Only the implicit constructor exists, so prefetchMode is ' ' and cydetoID starts null.
 */
public class GetVotesEvent  extends  BaseEvent {

    public String cydetoID;

}
