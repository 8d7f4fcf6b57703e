// Part of the stand-in for the app's backend, used by the tests and the start command:
// everything the server keeps in memory, and the rules computed from it.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's state. Fields are public for reading from tests; take the lock of this object
 * (synchronized (state)) when reading while the app may still be talking to the server.
 */
public class State {

    /** Relationship codes (Constant.RelationshipStatus ordinals). */
    public static final int STRANGERS = 0, FOLLOWING = 1, FOLLOWED = 2, FRIENDS = 3, REQUESTED = 4,
            BLOCKED = 5, PRIVATE = 6, MYSELF = 7;
    /** Push types (Constant.NotificationType keys). */
    public static final int PUSH_COMMENT = 0, PUSH_VOTE = 1, PUSH_INCOMING = 2, PUSH_FOLLOWING = 3, PUSH_ICONS = 4;
    /** User types (Constant.UserType ordinals); gender 3 means unknown. */
    public static final int USER = 0, BUSINESS = 1, ADMIN = 2, GENDER_UNKNOWN = 3;
    /** Distinct reports after which a cydeto gets CydetoStatus 2 (blocked). */
    public static final int REPORTS_TO_BLOCK = 3;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern TAG = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);
    static final Comparator<Post> NEWEST_FIRST = Comparator.comparingLong((Post p) -> p.created).thenComparingLong(p -> p.seq).reversed();

    public static class User {
        public String id, userName, fullName, email, passwordHash;
        public boolean guest;
        public int type = USER, gender = GENDER_UNKNOWN;
        public String birthday = "", bio, website, location, phone, country, customerId;
        public String networkName, networkUserId, networkToken;
        /** Image paths ("/images/...") or absolute external URLs; null when unset. */
        public String picture, smallPicture, cover;
        public boolean isPrivate, votesArePrivate;
        public boolean commentsOn = true, incomingOn = true, contactsOn, votesOn, soundsOn = true;
        public int sharingOn = 1;
        public long lastSeen;
        public final Set<String> tokens = new LinkedHashSet<>(), pushTokens = new LinkedHashSet<>();
        /** Active follows, pending follow requests and blocks, each a set of user ids. */
        public final Set<String> following = new LinkedHashSet<>(), requested = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        public final Set<String> hashTags = new LinkedHashSet<>(), categories = new LinkedHashSet<>(), savedCoupons = new LinkedHashSet<>();
    }

    public static class Frame {
        public String id, picture, smallPicture, title, sourceUrl;
        public int inputSource;
    }

    public static class Comment {
        public String id, authorId, text, picture;
        public long created;
        public boolean withIcons;
    }

    public static class Icon {
        public String frameId;
        public int number;
        public float horizontal, vertical;
    }

    public static class Post {
        public String id, creatorId, caption, locationName = "";
        public double latitude, longitude;
        public boolean isPrivate, removedFromExplore, deleted;
        public int status;
        public long created, seq;
        public final List<String> hashTags = new ArrayList<>(), recipients = new ArrayList<>();
        public final List<Frame> frames = new ArrayList<>();
        /** Voter id to the voted frame id, in voting order. */
        public final Map<String, String> votes = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
        /** Giver id to that giver's icons, and the givers the creator has not seen yet. */
        public final Map<String, List<Icon>> icons = new LinkedHashMap<>();
        public final Set<String> unseenIcons = new LinkedHashSet<>(), reporters = new LinkedHashSet<>();
        public int views, shares, linkClicks, relatedClicks;
    }

    public static class Coupon {
        public String id, frameId, creatorId, offer, description, code, couponUrl, finePrints, finePrintsUrl, expirationDate, image, smallImage;
        public int callToActionType;
    }

    public static class Category {
        public String description, color;
        public boolean defaultSelected;
        public List<String> hashTags = new ArrayList<>();
    }

    public static class Place {
        public String name, vicinity;
        public double lat, lng;
    }

    /** A push notification the server would send through GCM: its JSON is the "payload" extra the app reads. */
    public static class Push {
        public String ReceiverID, SenderID, CydetoID, Message;
        public int NotificationType;
        /** The receiver's push tokens at the time (empty when the device never registered). */
        public List<String> PushTokens;
    }

    /** A password reset that would have been mailed. */
    public static class ResetRequest {
        public String EmailAddress, TemporaryPassword;
    }

    /** Views, shares, profile visits, frame link and related clicks (action 6..9, or "FrameLink"/"Related"). */
    public static class ActivityEvent {
        public String UserID, CydetoID, Action, Detail, OriginUrL;
    }

    /** A user reported by another. */
    public static class Report {
        public String ReporterID, UserID;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    public final Map<String, Coupon> coupons = new LinkedHashMap<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    /** Pairs of Facebook user ids that are friends. */
    public final List<String[]> facebookFriends = new ArrayList<>();
    public final List<Push> pushes = new ArrayList<>();
    final List<ResetRequest> passwordResets = new ArrayList<>();
    public final List<ActivityEvent> activities = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final Images images = new Images();
    private long counter, seq;

    // ---- read access for tests --------------------------------------------------------------

    public synchronized User userById(String id) {
        return id == null ? null : users.get(id);
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values())
            if (u.email != null && u.email.equalsIgnoreCase(email == null ? "" : email.trim()))
                return u;
        return null;
    }

    public synchronized User userByUserName(String name) {
        String n = name == null ? "" : name.trim().replaceFirst("^@", "");
        for (User u : users.values())
            if (u.userName != null && u.userName.equalsIgnoreCase(n))
                return u;
        return null;
    }

    public synchronized Post postById(String id) {
        Post p = id == null ? null : posts.get(id);
        return p == null || p.deleted ? null : p;
    }

    public synchronized List<Push> pushesFor(String receiverId) {
        List<Push> out = new ArrayList<>();
        for (Push p : pushes)
            if (p.ReceiverID.equals(receiverId))
                out.add(p);
        return out;
    }

    public synchronized List<ResetRequest> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A new 24-hex-digit id, Mongo style: seconds, then a counter. */
    public synchronized String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    public synchronized long nextSeq() {
        return ++seq;
    }

    /** A time in whole seconds, as dates are sent; hoursAgo 0 is now. */
    static long time(double hoursAgo) {
        return (System.currentTimeMillis() - (long) (hoursAgo * 3600000)) / 1000 * 1000;
    }

    public static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    public static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("cydeto:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hashtags of a caption: lower case, without '#', each once. */
    public static List<String> tagsOf(String caption) {
        Set<String> tags = new LinkedHashSet<>();
        Matcher m = TAG.matcher(caption == null ? "" : caption);
        while (m.find())
            tags.add(m.group(1).toLowerCase());
        return new ArrayList<>(tags);
    }

    public static String cleanTag(String tag) {
        return tag == null ? "" : tag.trim().replaceFirst("^#", "").toLowerCase();
    }

    /** Adds an account with the given id, following the default categories. */
    User addUser(String id) {
        User u = new User();
        u.id = id;
        for (Category c : categories)
            if (c.defaultSelected)
                u.categories.add(c.description);
        users.put(id, u);
        return u;
    }

    /** The user for this pair, or null when the id is unknown or the token is not one of its tokens. */
    public User auth(String userId, String token) {
        User u = userId == null ? null : users.get(userId);
        return u != null && token != null && u.tokens.contains(token) ? u : null;
    }

    public User byNetwork(String network, String networkUserId) {
        for (User u : users.values())
            if (network != null && network.equalsIgnoreCase(u.networkName) && networkUserId != null && networkUserId.equals(u.networkUserId))
                return u;
        return null;
    }

    public Category category(String description) {
        for (Category c : categories)
            if (c.description.equalsIgnoreCase(cleanTag(description)))
                return c;
        return null;
    }

    // ---- relationships ------------------------------------------------------------------------

    /** StatusBetweenUsers from the viewer's side (a Constant.RelationshipStatus ordinal). */
    public int status(User viewer, User target) {
        if (viewer == null || target == null)
            return STRANGERS;
        if (viewer.id.equals(target.id))
            return MYSELF;
        if (viewer.blocked.contains(target.id))
            return BLOCKED;
        if (viewer.requested.contains(target.id))
            return REQUESTED;
        boolean out = viewer.following.contains(target.id), in = target.following.contains(viewer.id);
        if (out && in)
            return FRIENDS;
        if (out)
            return FOLLOWING;
        if (in)
            return FOLLOWED;
        return target.isPrivate ? PRIVATE : STRANGERS;
    }

    public List<User> followers(User u) {
        List<User> out = new ArrayList<>();
        for (User f : users.values())
            if (f.following.contains(u.id))
                out.add(f);
        return out;
    }

    public boolean blockedEither(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    // ---- visibility and lists -----------------------------------------------------------------

    /** Whether the viewer may see the cydeto at all (profile lists, links, related). */
    public boolean canSee(User viewer, Post p) {
        if (p.deleted)
            return false;
        User creator = users.get(p.creatorId);
        if (viewer != null && (viewer.id.equals(p.creatorId) || p.recipients.contains(viewer.id)))
            return true;
        if (p.isPrivate || creator == null || blockedEither(viewer, creator))
            return false;
        return !creator.isPrivate || (viewer != null && viewer.following.contains(creator.id));
    }

    /** Whether the cydeto may appear in explore, highlights, category and hashtag feeds. */
    public boolean inExplore(User viewer, Post p) {
        return canSee(viewer, p) && !p.isPrivate && !p.removedFromExplore && p.status != 2;
    }

    public boolean inCategory(Post p, Category c) {
        for (String t : p.hashTags)
            if (t.equals(c.description) || c.hashTags.contains(t))
                return true;
        return false;
    }

    /** Live cydetos, newest first. */
    public List<Post> newestFirst() {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values())
            if (!p.deleted)
                out.add(p);
        out.sort(NEWEST_FIRST);
        return out;
    }

    /** SENT (0) or RECEIVED (1) list of target, as the viewer may see it, newest first. */
    public List<Post> userList(User target, User viewer, int type) {
        List<Post> out = new ArrayList<>();
        for (Post p : newestFirst()) {
            boolean mine = type == 0 ? p.creatorId.equals(target.id) : p.recipients.contains(target.id);
            if (mine && canSee(viewer, p))
                out.add(p);
        }
        return out;
    }

    /** Highlights score: interactions on the cydeto. */
    public int score(Post p) {
        int comments = 0;
        for (Comment c : p.comments)
            if (!c.withIcons)
                comments++;
        return 2 * p.votes.size() + 3 * comments + 2 * p.icons.size() + p.views + 4 * p.shares + p.linkClicks + p.relatedClicks;
    }

    public int totalIcons(Post p) {
        int n = 0;
        for (List<Icon> l : p.icons.values())
            n += l.size();
        return n;
    }

    /** How often each tag appears on live public cydetos, most used first. */
    public List<String> popularTags() {
        final Map<String, Integer> count = new LinkedHashMap<>();
        for (Post p : newestFirst())
            if (!p.isPrivate && !p.removedFromExplore)
                for (String t : p.hashTags)
                    count.put(t, count.containsKey(t) ? count.get(t) + 1 : 1);
        for (User u : users.values())
            for (String t : u.hashTags)
                count.put(t, count.containsKey(t) ? count.get(t) + 1 : 1);
        List<String> out = new ArrayList<>(count.keySet());
        out.sort((a, b) -> count.get(b) - count.get(a));
        return out;
    }

    /** Every tag the server knows of: captions, follows and category tag lists. */
    public Set<String> knownTags() {
        Set<String> out = new LinkedHashSet<>(popularTags());
        for (Category c : categories) {
            out.add(c.description);
            out.addAll(c.hashTags);
        }
        return out;
    }

    /** Registered users the viewer does not follow yet, most followed first. */
    public List<User> suggestedUsers(User viewer, int max) {
        List<User> out = new ArrayList<>();
        for (User u : users.values())
            if (!u.guest && (viewer == null || (!u.id.equals(viewer.id) && !viewer.following.contains(u.id)
                    && !viewer.requested.contains(u.id) && !blockedEither(viewer, u))))
                out.add(u);
        out.sort((a, b) -> followers(b).size() - followers(a).size());
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    // ---- changes ------------------------------------------------------------------------------

    /** Records a push from sender to receiver, unless they are the same user. */
    public void push(User receiver, int type, User sender, Post post, String message) {
        if (sender.id.equals(receiver.id))
            return;
        Push p = new Push();
        p.ReceiverID = receiver.id;
        p.NotificationType = type;
        p.SenderID = sender.id;
        p.CydetoID = post == null ? null : post.id;
        p.Message = message;
        p.PushTokens = new ArrayList<>(receiver.pushTokens);
        pushes.add(p);
    }

    public void activity(User u, String cydetoId, String action, String detail, String origin) {
        ActivityEvent e = new ActivityEvent();
        e.UserID = u == null ? null : u.id;
        e.CydetoID = cydetoId;
        e.Action = action;
        e.Detail = detail;
        e.OriginUrL = origin;
        activities.add(e);
    }

    /** Removes a cydeto with its votes, comments, icons and the coupons on its frames. */
    public void deletePost(Post p) {
        p.deleted = true;
        for (Frame f : p.frames)
            coupons.values().removeIf(c -> f.id.equals(c.frameId));
        for (User u : users.values())
            u.savedCoupons.retainAll(coupons.keySet());
    }

    /** Removes an account and everything that points at it. */
    public void deleteUser(User u) {
        users.remove(u.id);
        for (Post p : new ArrayList<>(posts.values())) {
            if (p.creatorId.equals(u.id)) {
                deletePost(p);
                continue;
            }
            p.recipients.remove(u.id);
            p.votes.remove(u.id);
            p.icons.remove(u.id);
            p.unseenIcons.remove(u.id);
            p.comments.removeIf(c -> c.authorId.equals(u.id));
        }
        coupons.values().removeIf(c -> u.id.equals(c.creatorId));
        for (User o : users.values()) {
            o.following.remove(u.id);
            o.requested.remove(u.id);
            o.blocked.remove(u.id);
            o.savedCoupons.retainAll(coupons.keySet());
        }
    }

    public static <T> List<T> page(List<T> all, int from, int size) {
        if (from >= all.size())
            return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
