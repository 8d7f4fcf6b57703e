/*
 * Event posted when a contact is removed from the selected list.
 */
package com.cydeto.contacts;

public class ContactUnselectedEvent {
	
	public Contact contact;
	
	public ContactUnselectedEvent(Contact aContact) {
		contact = aContact;
	}
}
