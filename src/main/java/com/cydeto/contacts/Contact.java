package com.cydeto.contacts;

import android.text.TextUtils;

/**
 * A person that can be picked as a recipient of a cydeto: an app user (UserID) or a phone
 * contact (PhoneNumber). The server sends the display fields; selected is kept on the client.
 */
public class Contact {

    public String UserID;
    public String PhoneNumber;
    public String UserName;
    public String FullName;
    public String SmallProfilePictureUrl;

    /**
     * Client-side only: whether the contact is picked for the current send.
     */
    public boolean selected;

    /**
     * The same person may come as different instances (friends, recents, the selected list), so
     * two contacts are equal when UserID and PhoneNumber match. Null and "" count as the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Contact))
            return false;
        Contact other = (Contact) o;
        return same(UserID, other.UserID) && same(PhoneNumber, other.PhoneNumber);
    }

    @Override
    public int hashCode() {
        int hash = TextUtils.isEmpty(UserID) ? 0 : UserID.hashCode();
        return 31 * hash + (TextUtils.isEmpty(PhoneNumber) ? 0 : PhoneNumber.hashCode());
    }

    private static boolean same(String a, String b) {
        return (TextUtils.isEmpty(a) && TextUtils.isEmpty(b)) || TextUtils.equals(a, b);
    }
}
