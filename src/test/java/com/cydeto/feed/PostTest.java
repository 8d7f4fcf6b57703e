package com.cydeto.feed;

import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.cydeto.Models.ShareAppItem;
import com.cydeto.R;
import com.cydeto.Server.Send.*;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.Frame;
import com.cydeto.UI.activity.*;
import com.cydeto.views.RelatedCydetoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A post's card (CydetoView) on its page (CydetoActivity): votes, the related strip, following
 * the creator, sharing, the options, and the page itself.
 */
public class PostTest extends FeedBase {

    @Test
    public void F9_voteShowsResultsAChangeMovesItAndRelatedPostsOpen() throws Exception {
        UserHolder creator = register("asker");
        // The tag is made unique per run, so the two posts share a hashtag that no other post on
        // the shared server carries.
        String tag = "shoes" + System.nanoTime();
        String id = post(creator, "Red or blue? #" + tag, 2).CydetoID;
        String other = post(creator, "Boots or sandals? #" + tag, 2).CydetoID;
        // The voter signs in only after both posts exist, so the voter is never their creator.
        UserHolder me = signIn(register("voter"));
        CydetoActivity page = showPost(id);
        // The server keeps one entry per voter in votes, mapping the user id to the id of the
        // chosen frame.
        State.Post server = serverPost(id);
        tapFrame(page, 0);
        waitFor("the vote", () -> server.frames.get(0).id.equals(server.votes.get(me.UserID)));
        // Tapping the other frame replaces the vote: the map still holds one entry, which now
        // points at the second frame.
        tapFrame(page, 1);
        waitFor("the changed vote", () -> server.frames.get(1).id.equals(server.votes.get(me.UserID)));
        assertEquals(1, server.votes.size());
        // the card counts the voter once and moves the vote
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_bottom_votes)).getText().toString());
        // The delta of 0 compares the counts exactly; after the move, frame 0 is back at 0 and
        // frame 1 holds the single vote.
        assertEquals(0, CydetoActivity.cydeto.Frames[0].TotalVotesForFrame, 0);
        assertEquals(1, CydetoActivity.cydeto.Frames[1].TotalVotesForFrame, 0);
        assertEquals(1, CydetoActivity.cydeto.frame_selected);

        RecyclerView related = (RecyclerView) page.findViewById(R.id.rv_related_whichits);
        // The strip fills in asynchronously, so the wait is for it to be shown and to have at
        // least one tile.
        waitFor("the related strip", () -> related.isShown() && related.getChildCount() > 0);
        waitForPictures(page.getWindow().getDecorView());
        screenshot(page, "F9-post-voted");
        related.getChildAt(0).performClick();
        // The first related tile is the other tagged post, and the page it opens receives that
        // post's id as CYDETO_ID.
        Intent opened = nextStarted(CydetoActivity.class);
        assertEquals(other, opened.getStringExtra("CYDETO_ID"));
        waitFor("the related click", () -> serverPost(other).relatedClicks == 1);

        // opened again, the voted frame is drawn selected at once, with its border line
        CydetoActivity again = showPost(id);
        waitForPictures(again.getWindow().getDecorView());
        // iv_frame_2 holds the second frame, the one voted for above; its first child is drawn
        // into an offscreen bitmap.
        View voted = ((ViewGroup) again.findViewById(R.id.iv_frame_2)).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(voted.getWidth(), voted.getHeight(), Bitmap.Config.ARGB_8888);
        voted.draw(new Canvas(drawn));
        // The left-edge pixel at half the height must be the selection border colour.
        assertEquals("the border line", Color.parseColor("#25aae1"), drawn.getPixel(0, drawn.getHeight() / 2));
    }

    /** A related tile bound to another post while its missing pictures still load, as the strip reuses it. */
    @Test
    public void aReusedRelatedTileShowsOnlyItsNewPost() throws Exception {
        RelatedCydetoView tile = new RelatedCydetoView(RuntimeEnvironment.getApplication());
        // The same tile is bound first to a four-frame post and then to a one-frame post, and both
        // posts point at pictures the server does not have.
        for (int frames : new int[]{4, 1}) {
            Cydeto post = new Cydeto();
            post.Frames = new Frame[frames];
            for (int i = 0; i < frames; i++) {
                post.Frames[i] = new Frame();
                post.Frames[i].SmallPictureUrl = server.url() + "/images/gone" + frames + i;
            }
            tile.setCydeto(post);
        }
        // Two settles let the late picture requests of the first binding finish; the second frame
        // slot must still hold an empty bitmap and not one from the old post.
        settle();
        settle();
        assertNull(((BitmapDrawable) ((ImageView) tile.findViewById(R.id.iv_frame_2)).getDrawable()).getBitmap());
    }

    @Test
    public void F10_followTheCreatorAndOpenTheProfile() throws Exception {
        UserHolder creator = register("followed");
        String id = post(creator, "Left or right?", 2).CydetoID;
        UserHolder me = signIn(register("follower"));
        CydetoActivity page = showPost(id);
        // Following must reach the server's list for this user and also leave an activity record
        // of type "6" for this user and post.
        page.findViewById(R.id.iv_follow_user).performClick();
        State.User user = server.state().userById(me.UserID);
        waitFor("the follow", () -> user.following.contains(creator.UserID) && activity(me, id, "6") != null);
        // Tapping the creator's picture opens their profile, and that view is recorded as type
        // "7".
        page.findViewById(R.id.iv_creator_pic).performClick();
        Intent profile = nextStarted(UserActivity.class);
        assertEquals(creator.UserID, profile.getStringExtra("UserID"));
        waitFor("the profile view", () -> activity(me, id, "7") != null);
        page.findViewById(R.id.tv_bottom_icons).performClick();
        nextStarted(IconActivity.class);
    }

    @Test
    public void F11_shareToAnAppFromTheShareDialog() throws Exception {
        UserHolder me = signIn(register("sharer"));
        String id = post(me, "Share me", 2).CydetoID;
        CydetoActivity page = showPost(id);
        page.findViewById(R.id.rl_share).performClick();
        // shareWith picks the text-message entry in the share dialog that was just opened.
        shareWith(ShareAppItem.AppType.SMS);
        // An array holds the intent, because the lambda can only assign through an effectively
        // final reference.
        Intent[] sms = new Intent[1];
        waitFor("the text message and the share count", () -> {
            // Each poll takes the next started activity off the queue, so a matching intent is
            // kept once it is seen, and later polls cannot lose it.
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (sent != null && sent.getStringExtra("sms_body") != null)
                sms[0] = sent;
            State.ActivityEvent shared = activity(null, id, "9");
            return sms[0] != null && shared != null && "SMS".equals(shared.Detail);
        });
        // The message body must hold the post's web address, which is the URL string resource
        // followed by the id and a query.
        assertTrue(sms[0].getStringExtra("sms_body").contains(page.getString(R.string.cydeto_url) + id + "?"));
    }

    @Test
    public void F12_theCreatorDeletesTheirPostFromItsOptions() throws Exception {
        UserHolder me = signIn(register("deleter"));
        String id = post(me, "Delete me", 2).CydetoID;
        CydetoActivity page = showPost(id);
        // The options are opened directly, with the refresh button passed as the view; the creator
        // sees no report button and no hide-from-explore button.
        page.onOptions(page.findViewById(R.id.ib_refresh));
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, options.findViewById(R.id.bt_report).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.bt_hide_explore).getVisibility());
        options.findViewById(R.id.bt_delete).performClick();
        // Deletion removes the post from the server and finishes the page.
        waitFor("the deletion", () -> serverPost(id) == null && page.isFinishing());
        assertEquals(page.getString(R.string.cydeto_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void othersReportAndOnlyAnAdminHidesFromExplore() throws Exception {
        UserHolder creator = register("poster");
        String id = post(creator, "Hide me", 2).CydetoID;
        UserHolder other = signIn(register("reporter"));
        View card = showPost(id).findViewById(R.id.rl_main_cydeto);
        ((View) card.getParent().getParent()).performLongClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, options.findViewById(R.id.bt_delete).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.bt_hide_explore).getVisibility());
        options.findViewById(R.id.bt_report).performClick();
        String review = options.getContext().getString(R.string.review);
        waitFor("the report", () -> serverPost(id).reporters.contains(other.UserID) && review.equals(ShadowToast.getTextOfLatestToast()));

        // Signing in with the admin account shows both report and hide from explore on the same
        // post.
        LoginObj login = new LoginObj();
        login.EmailAddress = "admin@cydeto.example";
        login.Password = "admin123";
        signIn(ServerAPI.getInstance().loginRequest(login));
        CydetoActivity page = showPost(id);
        page.onOptions(page.findViewById(R.id.ib_refresh));
        options = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, options.findViewById(R.id.bt_report).getVisibility());
        options.findViewById(R.id.bt_hide_explore).performClick();
        waitFor("the post hidden from explore", () -> serverPost(id).removedFromExplore
                && "Cydeto removed from explore".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void F13_postPageByIdOrWebLinkShowsItsHashtagsAndAMissingPostCloses() throws Exception {
        UserHolder me = signIn(register("linker"));
        String id = post(me, "Which lamp? #Lamps #desk", 3).CydetoID;
        // no id at all, or a link without one, and no post seen before: the page closes
        for (Intent open : new Intent[]{new Intent(), new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.photo-poll.example/semi.html?x=1")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.photo-poll.example/semi.html"))})
            assertTrue(show(CydetoActivity.class, open).get().isFinishing());
        CydetoActivity last = null;
        // The three intents carry the id as an extra, as the whid query parameter, and in the path
        // after the hash fragment.
        for (Intent open : new Intent[]{new Intent().putExtra("CYDETO_ID", id),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.photo-poll.example/semi.html?whid=" + id)),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.photo-poll.example/app.html#!/Whichits/" + id + "/"))}) {
            CydetoActivity page = show(CydetoActivity.class, open).get();
            // The hashtags are shown in lower case and joined by a spaced bar, so #Lamps appears
            // as #lamps.
            waitForText(() -> page.findViewById(R.id.ll_cydeto_tags), "#lamps  |  #desk");
            assertTrue(find(page.findViewById(R.id.layout_cydeto_images), "Which lamp?") != null);
            last = page;
        }
        waitForPictures(last.getWindow().getDecorView());
        screenshot(last, "F13-post");
        // An id the server does not know closes the page only once the reply comes back, hence the
        // wait.
        CydetoActivity missing = show(CydetoActivity.class, new Intent().putExtra("CYDETO_ID", "nope")).get();
        waitFor("the page to close", missing::isFinishing);
    }
}
