/*
 * Event carrying a contact whose selected flag changed, together with the tag of the fragment that
 * posted it.
 */
package com.cydeto.contacts;

public class ContactStateChangedEvent {

    public Contact contact;
    public String senderTag;

    public ContactStateChangedEvent(Contact aContact, String aSenderTag) {
        contact = aContact;
        senderTag = aSenderTag;
    }
}
