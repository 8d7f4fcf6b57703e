// Part of the stand-in for the app's backend, used by the tests and the start command:
// loads seed.json, the data the app cannot create itself (categories, admin and business users,
// coupons, Facebook friendships, places, a few users and posts to start from).
package standin;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class Seed {

    static class SeedFile {
        List<SeedCategory> Categories = new ArrayList<>();
        List<SeedUser> Users = new ArrayList<>();
        List<SeedPost> Posts = new ArrayList<>();
        List<SeedCoupon> Coupons = new ArrayList<>();
        List<String[]> FacebookFriendships = new ArrayList<>();
        List<State.Place> Places = new ArrayList<>();
    }

    static class SeedCategory {
        String Description, Color;
        boolean DefaultSelected;
        List<String> HashTags = new ArrayList<>();
    }

    /** Colours ("#rrggbb") stand for generated solid pictures. */
    static class SeedUser {
        String UserID, Email, Password, UserName, FullName, Bio, Website, Location, PhoneNumber, Birthday, CustomerID;
        String PictureColor, CoverColor, NetworkName, NetworkUserID;
        int TypeOfUser, Gender = State.GENDER_UNKNOWN;
        boolean IsPrivate, VotesArePrivate;
        List<String> Follows = new ArrayList<>(), HashTags = new ArrayList<>(), Categories, SavedCoupons = new ArrayList<>();
    }

    static class SeedPost {
        String CydetoID, CreatorID, Caption, LocationName = "";
        double Latitude, Longitude, HoursAgo;
        boolean IsPrivateCydeto;
        int Views, Shares;
        List<String> Recipients = new ArrayList<>();
        List<SeedFrame> Frames = new ArrayList<>();
        /** Voter id to frame id. */
        Map<String, String> Votes;
        List<SeedComment> Comments = new ArrayList<>();
    }

    static class SeedFrame {
        String FrameID, Color, Title;
        int FrameInputSource;
    }

    static class SeedComment {
        String AuthorID, Text;
        double HoursAgo;
    }

    static class SeedCoupon {
        String CouponID, FrameID, CreatorID, Offer, Description, Code, CouponUrl, FinePrints, FinePrintsUrl, ExpirationDate, Color;
        int CallToActionType;
    }

    /** Fills state from the seed file at path. */
    public static void load(State state, String path) throws java.io.IOException {
        SeedFile seed;
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(r, SeedFile.class);
        }
        for (SeedCategory c : seed.Categories) {
            State.Category cat = new State.Category();
            cat.description = c.Description.toLowerCase();
            cat.color = c.Color;
            cat.defaultSelected = c.DefaultSelected;
            cat.hashTags = c.HashTags;
            state.categories.add(cat);
        }
        for (SeedUser s : seed.Users) {
            State.User u = state.addUser(s.UserID);
            u.email = s.Email;
            u.passwordHash = s.Password == null ? null : State.hash(s.Password);
            u.userName = s.UserName;
            u.fullName = s.FullName;
            u.bio = s.Bio;
            u.website = s.Website;
            u.location = s.Location;
            u.phone = s.PhoneNumber;
            u.birthday = s.Birthday == null ? "" : s.Birthday;
            u.customerId = s.CustomerID;
            u.type = s.TypeOfUser;
            u.gender = s.Gender;
            u.isPrivate = s.IsPrivate;
            u.votesArePrivate = s.VotesArePrivate;
            u.networkName = s.NetworkName;
            u.networkUserId = s.NetworkUserID;
            if (s.PictureColor != null) {
                u.picture = Images.solidPath(s.PictureColor, false);
                u.smallPicture = Images.solidPath(s.PictureColor, true);
            }
            if (s.CoverColor != null)
                u.cover = Images.solidPath(s.CoverColor, false);
            u.following.addAll(s.Follows);
            u.hashTags.addAll(s.HashTags);
            u.savedCoupons.addAll(s.SavedCoupons);
            if (s.Categories != null) {
                u.categories.clear();
                u.categories.addAll(s.Categories);
            }
        }
        for (SeedPost s : seed.Posts) {
            State.Post p = new State.Post();
            p.id = s.CydetoID;
            p.creatorId = s.CreatorID;
            p.caption = s.Caption;
            p.hashTags.addAll(State.tagsOf(s.Caption));
            p.locationName = s.LocationName;
            p.latitude = s.Latitude;
            p.longitude = s.Longitude;
            p.isPrivate = s.IsPrivateCydeto;
            p.created = State.time(s.HoursAgo);
            p.seq = state.nextSeq();
            p.views = s.Views;
            p.shares = s.Shares;
            p.recipients.addAll(s.Recipients);
            for (SeedFrame f : s.Frames) {
                State.Frame fr = new State.Frame();
                fr.id = f.FrameID;
                fr.picture = Images.solidPath(f.Color, false);
                fr.smallPicture = Images.solidPath(f.Color, true);
                fr.title = f.Title;
                fr.inputSource = f.FrameInputSource;
                p.frames.add(fr);
            }
            if (s.Votes != null)
                p.votes.putAll(s.Votes);
            for (SeedComment c : s.Comments) {
                State.Comment cm = new State.Comment();
                cm.id = state.newId();
                cm.authorId = c.AuthorID;
                cm.text = c.Text;
                cm.created = State.time(c.HoursAgo);
                p.comments.add(cm);
            }
            state.posts.put(p.id, p);
        }
        for (SeedCoupon s : seed.Coupons) {
            State.Coupon c = new State.Coupon();
            c.id = s.CouponID;
            c.frameId = s.FrameID;
            c.creatorId = s.CreatorID;
            c.offer = s.Offer;
            c.description = s.Description;
            c.code = s.Code;
            c.couponUrl = s.CouponUrl;
            c.finePrints = s.FinePrints;
            c.finePrintsUrl = s.FinePrintsUrl;
            c.expirationDate = s.ExpirationDate;
            c.callToActionType = s.CallToActionType;
            c.image = Images.solidPath(s.Color, false);
            c.smallImage = Images.solidPath(s.Color, true);
            state.coupons.put(c.id, c);
        }
        state.facebookFriends.addAll(seed.FacebookFriendships);
        state.places.addAll(seed.Places);
    }
}
