/*
 * Reply wrapper whose Data lists users in UserBasicInfo form.
 */
package com.cydeto.Server.Recieve;

import java.util.ArrayList;

public class FacebookFriendsResponse {
    public ArrayList<UserBasicInfo> Data;
}
