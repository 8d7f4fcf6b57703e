/*
 * Reply holding two arrays of contacts, Friends and Recents.
 */
package com.cydeto.Server.Recieve;

import com.cydeto.contacts.Contact;

public class FriendsAndRecentsResult {
    public Contact[] Friends;
    public Contact[] Recents;
}
