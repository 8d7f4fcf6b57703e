/*
 * Reply listing hashtags with the requester's follow status; each can follow or unfollow itself.
 */
package com.cydeto.Server.Recieve;

import java.util.ArrayList;

public class UserHashTags {
    public ArrayList<HashTagWithRelStatus> HashTags;
}
