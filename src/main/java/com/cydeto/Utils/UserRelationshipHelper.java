/*
 * Maps a relationship status, given as its enum ordinal, to the button drawable to show and the
 * status the relationship moves to next. The private constructor fills the lookup table and the
 * static getMappingForStatus reads it, so callers never create the helper themselves.
 */
package com.cydeto.Utils;

import com.cydeto.Constant;
import com.cydeto.R;

import java.util.HashMap;

public class UserRelationshipHelper {

    private static UserRelationshipHelper instance;
    /**
     * Keyed by status; a status with no entry gives null from the lookup.
     */
    private HashMap<Constant.RelationshipStatus, RelationshipMapItem> statusMapping = new HashMap<>();

    private static UserRelationshipHelper getInstance() {
        return instance == null ? new UserRelationshipHelper() : instance;
    }

    private UserRelationshipHelper() {
        // Strangers to Following, Following back to Strangers, Followed to Friends, and Friends
        // stays Friends. Strangers and Followed show the same follow button. A request, a block or
        // a private profile shows its own button, as in FollowAdapter.
        this.statusMapping.put(Constant.RelationshipStatus.Strangers, new RelationshipMapItem(R.drawable.user_follow_button_selector, Constant.RelationshipStatus.Following));
        this.statusMapping.put(Constant.RelationshipStatus.Following, new RelationshipMapItem(R.drawable.user_following_button_selector, Constant.RelationshipStatus.Strangers));
        this.statusMapping.put(Constant.RelationshipStatus.Followed, new RelationshipMapItem(R.drawable.user_follow_button_selector, Constant.RelationshipStatus.Friends));
        this.statusMapping.put(Constant.RelationshipStatus.Friends, new RelationshipMapItem(R.drawable.user_friends_button_selector, Constant.RelationshipStatus.Friends));
        // Requested, Blocked and Private each lead back to Strangers.
        this.statusMapping.put(Constant.RelationshipStatus.Requested, new RelationshipMapItem(R.drawable.custom_follow_options_sent_tap, Constant.RelationshipStatus.Strangers));
        this.statusMapping.put(Constant.RelationshipStatus.Blocked, new RelationshipMapItem(R.drawable.custom_follow_options_blocked_tap, Constant.RelationshipStatus.Strangers));
        this.statusMapping.put(Constant.RelationshipStatus.Private, new RelationshipMapItem(R.drawable.custom_follow_options_private_tap, Constant.RelationshipStatus.Strangers));
    }

    /**
     * The int indexes Constant.RelationshipStatus.values(), so it must be an ordinal in range; a
     * negative or too large value throws ArrayIndexOutOfBoundsException. Passing
     * Following.ordinal() returns the following selector with nextStatus Strangers.
     */
    public static RelationshipMapItem getMappingForStatus(int relationshipStatus) {
        UserRelationshipHelper res = getInstance();
        return res.statusMapping.get(Constant.RelationshipStatus.values()[relationshipStatus]);
    }

    /**
     * A non-static inner class, so each item is tied to the helper that built it; its fields are
     * public and mutable.
     */
    public class RelationshipMapItem {
        public int buttonImageID;
        public Constant.RelationshipStatus nextStatus;

        public RelationshipMapItem(int buttonImageID, Constant.RelationshipStatus nextStatus) {
            this.buttonImageID = buttonImageID;
            this.nextStatus = nextStatus;
        }
    }
}
