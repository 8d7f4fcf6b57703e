/*
 * Pairs an item count with the object that sent it, both public fields.
 */
package com.cydeto.UI.events;

public class UserListsItemCountChanged {

    public int itemCount;
    public Object sender;

    public UserListsItemCountChanged(int itemCount, Object sender) {
        this.itemCount = itemCount;
        this.sender = sender;
    }
}
