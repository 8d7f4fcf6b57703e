/*
 * Event wrapping a single int action code, set at construction.
 */
package com.cydeto.Server.Events;

public class CustomTabEvent {

    public int action;

    public CustomTabEvent(int mAction) {
        action = mAction;
    }
}
