package com.cydeto;

/**
 * Enums shared with the server. Their ordinals (or keys) are the numbers sent and received, so
 * the declaration order is part of the wire format.
 */
public class Constant {

    /**
     * Cover height as a share of its width.
     */
    public static final float COVER_RATIO = 9f / 16f;

    public enum ImageSize {
        small, large
    }

    public enum UserType {
        User, BusinessUser, Admin
    }

    /**
     * Unknown is also what "not set" reads as; logout writes -1.
     */
    public enum UserGender {
        Male, Female, Other, Unknown
    }

    /**
     * Always seen from the requesting user's side: Following means the requester follows them.
     */
    public enum RelationshipStatus {
        Strangers, Following, Followed, Friends, Requested, Blocked, Private, MySelf, Error
    }

    public enum UserAction {
        Follow, Unfollow, Block, UnBlock, Report, FollowOnHashTag, UnfollowOnHashTag
    }

    public enum UsersListType {
        Following, Followers, HashTags
    }

    public enum ResultStatus {
        Success(0), Failed(1);

        private final int key;

        ResultStatus(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        public static ResultStatus fromKey(int key) {
            for (ResultStatus status : values())
                if (status.key == key)
                    return status;
            return null;
        }
    }

    public enum NotificationType {
        Comment(0), Vote(1), Incoming(2), Following(3), Icons(4);

        private final int key;

        NotificationType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        public static NotificationType fromKey(int key) {
            for (NotificationType type : values())
                if (type.key == key)
                    return type;
            return null;
        }
    }
}
