package com.cydeto.contacts;

/**
 * Posted from a background thread once a contacts list arrived; the fragment of the same type
 * then rebuilds its list on the main thread.
 */
public class ContactsUIUpdateEvent {

    private String type;

    public ContactsUIUpdateEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
