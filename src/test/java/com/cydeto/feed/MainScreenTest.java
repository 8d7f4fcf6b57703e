/*
 * Robolectric tests of MainActivity, each started through FeedBase.show so it is left after the
 * test, against server state, preferences and device location that each test sets up first. They
 * check what a start does, the home pages and their refresh and cache, the categories screen and
 * category feeds, hashtag feeds, paging, the drawer, the rate dialog and viewed-post reports.
 * Routes swapped for a test are restored in finally blocks so later tests get normal answers. The
 * private helpers at the end locate drawer entries, categories in the static category list, and
 * the home pager's fragment for a given tag.
 */
package com.cydeto.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.UI.activity.*;
import com.cydeto.UI.fragments.CouponsForUserFragment;
import com.cydeto.UI.fragments.ExploreFragmentSupport;
import com.cydeto.Utils.UserUtility;

import org.junit.Test;
import de.greenrobot.event.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;
import standin.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen (MainActivity), started as the splash screen starts it: its duties at start,
 * the home feed's pages, categories, hashtags, the drawer, the rate dialog and the viewed posts.
 */
public class MainScreenTest extends FeedBase {

    /**
     * Covers a first open on a signed-in device: onboarding, the category picker, the heartbeat,
     * country, coupon count and following list. It then checks the heartbeat stops and resumes
     * with the screen, and the built-in category fallback.
     */
    @Test
    public void F1_startLoadsCategoriesCouponsFollowingCountryAndBeatsWhileSignedIn() throws Exception {
        UserHolder friend = register("friend");
        UserHolder me = signIn(register("main"));
        act(me, Constant.UserAction.Follow, friend.UserID);
        State.User user = server.state().userById(me.UserID);
        // One saved coupon on the server, so the numOfCoupons preference must become 1.
        user.savedCoupons.add("5e0000000000000000000001");
        // a first open, on a device that knows where it is and last told another country
        prefs().edit().putBoolean("com.cydeto.firstopen", true).putString("com.cydeto.currentCountry", "XX").commit();
        // An enabled GPS provider with a last location stamped now gives the screen a fresh
        // location at start.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<MainActivity> controller = show(MainActivity.class, null);
        MainActivity main = controller.get();
        // Onboarding is started first. Answering it RESULT_OK leads on to the category picker.
        shadowOf(main).receiveResult(nextStarted(ActivityOnBoarding.class), Activity.RESULT_OK, null);
        Intent picker = nextStarted(CategorySelectActivity.class);
        // The picker receives the categories as JSON, and "sport" must be among them.
        assertTrue(picker.getStringExtra("categories").contains("\"Description\":\"sport\""));
        // The server's country must end up as the empty string, replacing the "XX" the preferences
        // held.
        waitFor("heartbeat, country, coupon count and following list", () -> user.lastSeen > 0 && "".equals(user.country)
                && prefs().getInt("numOfCoupons", 0) == 1 && UserUtility.getInstance(null).FOLLOWING_LIST.contains(friend.UserName));
        // Highlights, Favourites, then the three categories a new user follows
        ViewPager pages = (ViewPager) main.findViewById(R.id.pager);
        // Five pages means two fixed pages plus the three categories a new user follows. Index 2
        // is the first of those.
        assertEquals(5, pages.getAdapter().getCount());
        assertEquals("FOOD", pages.getAdapter().getPageTitle(2));
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        waitFor("the coupons entry", () -> drawer.getMenu().findItem(R.id.drawer_coupons).isVisible());
        // the heartbeat stops with the screen and beats again when it comes back
        controller.pause().stop();
        // The sleep of a few milliseconds makes the next beat's time strictly later than the one
        // recorded.
        long seen = user.lastSeen;
        Thread.sleep(5);
        controller.restart().resume();
        waitFor("the heartbeat again", () -> user.lastSeen > seen);
        // with nothing saved yet, the built-in categories stand in for the server's
        MainActivity.categoryList = null;
        prefs().edit().remove("categories").commit();
        main.getSavedCategories();
        assertTrue(MainActivity.categoryList.get(2).IsSelected && !MainActivity.categoryList.get(3).IsSelected);
    }

    /**
     * A push token that failed to send must be sent at the next start. The second half checks a
     * server category that has no pictures of its own.
     */
    @Test
    public void aPushTokenTheServerMissedGoesAtTheNextStartAndACategoryWithoutPicturesShows() throws Exception {
        UserHolder me = signIn(register("pushed"));
        AtomicInteger tried = new AtomicInteger();
        // route returns the handler it replaces, which is kept in token and put back in the
        // finally block.
        StandInServer.Handler token = server.route("/api/User/SendUserPushToken", r -> {
            tried.incrementAndGet();
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
        try {
            ActivityController<MainActivity> first = show(MainActivity.class, null);
            // Waiting for exactly one try, then settling, keeps the failed send inside this first
            // start before it is left.
            waitFor("the token tried", () -> tried.get() == 1);
            settle();
            leave(first);
        } finally {
            server.route("/api/User/SendUserPushToken", token);
        }
        // the server's categories include one the app has no pictures for
        StandInServer.Handler[] categories = new StandInServer.Handler[1];
        // The array lets the lambda call the original handler, whose reply is then extended with
        // one more selected category.
        categories[0] = server.route("/api/user/GetCategoriesForUser", r -> {
            // The cast assumes the original handler answers with a map whose "Categories" entry is
            // a mutable list.
            Map<String, List<Object>> reply = (Map<String, List<Object>>) categories[0].handle(r);
            Map<String, Object> gardening = new HashMap<String, Object>();
            gardening.put("Description", "gardening");
            gardening.put("Color", "#6b8e23");
            gardening.put("IsSelected", true);
            reply.get("Categories").add(gardening);
            return reply;
        });
        try {
            MainActivity main = show(MainActivity.class, null).get();
            waitFor("the token on the server", () -> !server.state().userById(me.UserID).pushTokens.isEmpty());
            ViewPager pages = (ViewPager) main.findViewById(R.id.pager);
            // Five pages as before, plus the added gardening category, makes six.
            waitFor("the gardening page", () -> pages.getAdapter().getCount() == 6);
            pages.setCurrentItem(5);
            assertEquals("GARDENING", pages.getAdapter().getPageTitle(5));
            screenshot(main, "F-gardening-page");
            // on the categories screen too, shown and tapped
            tapDrawer(main.findViewById(R.id.navigation_view), R.id.drawer_category);
            waitFor("the categories grid", () -> main.findViewById(R.id.gv_category_list) != null);
            GridView grid = (GridView) main.findViewById(R.id.gv_category_list);
            // The index comes from the static category list, which the grid's positions follow.
            int gardening = indexOf("gardening");
            grid.setSelection(gardening);
            waitFor("the gardening item", () -> grid.getLastVisiblePosition() >= gardening);
            // Grid children exist only for visible rows, so the child index is the position minus
            // the first visible position.
            grid.performItemClick(grid.getChildAt(gardening - grid.getFirstVisiblePosition()), gardening, 0);
            // The category arrived selected, so one tap unselects it.
            assertFalse(MainActivity.categoryList.get(gardening).IsSelected);
        } finally {
            server.route("/api/user/GetCategoriesForUser", categories[0]);
        }
    }

    /**
     * Checks that the followed chef's post shows exactly once on Highlights, Favourites and the
     * food page. Then a refresh must pick up a new post, and leaving must cache the page.
     */
    @Test
    public void F2_homePagesShowHighlightsFavouritesAndCategoryRefreshAndCache() throws Exception {
        UserHolder chef = register("chef");
        String soup = post(chef, "Soup or salad tonight? #food " + System.nanoTime(), 2).CydetoID;
        // The post's view count is raised to a million on the server's record before the feed
        // loads, and it is then expected on Highlights.
        serverPost(soup).views = 1000000;
        UserHolder me = signIn(register("home"));
        act(me, Constant.UserAction.Follow, chef.UserID);
        ActivityController<MainActivity> controller = show(MainActivity.class, null);
        MainActivity main = controller.get();
        ViewPager pages = (ViewPager) main.findViewById(R.id.pager);
        // An empty tag stands for Favourites, because that page's tag search reads as "" in
        // feed().
        String[] tags = {"highlights", "", "food"};
        for (int i = 0; i < 3; i++) {
            String tag = tags[i];
            pages.setCurrentItem(i);
            waitForText(() -> page(main, tag), serverPost(soup).caption);
            // After settling, the post must appear exactly once, so repeated loads must not add a
            // duplicate.
            settle();
            assertEquals("once on \"" + tag + "\"", 1, Collections.frequency(ids(feed(main, tag).array_cydeto), soup));
        }
        waitForPictures(page(main, "food"));
        screenshot(main, "F2-main-food-page");
        // The cake post is made after the first load, so only the refresh can bring it onto the
        // food page.
        String cake = post(chef, "Cake or pie? #food " + System.nanoTime(), 3).CydetoID;
        shadowOf(main).clickMenuItem(R.id.refresh);
        waitForText(() -> page(main, "food"), serverPost(cake).caption);
        leave(controller);
        // the pages left are kept for the next start, under "<filter> <tag>"
        assertTrue(prefs().getString("Category food", "").contains(cake));
    }

    /**
     * Follows a category from the categories grid, then opens another category's feed by long
     * click and follows it from its menu. It then checks the back stack after the activity is
     * recreated.
     */
    @Test
    public void F4_F5_categoriesScreenFollowsAndOpensACategoryFeedWithItsToggle() throws Exception {
        UserHolder me = signIn(register("cats"));
        State.User user = server.state().userById(me.UserID);
        // The travel post is what the travel feed must show once opened.
        String trip = post(me, "Rome or Paris? #travel " + System.nanoTime(), 2).CydetoID;
        ActivityController<MainActivity> controller = show(MainActivity.class, null);
        MainActivity main = controller.get();
        // The static selection is set once the server's categories have arrived.
        waitFor("the server's categories", () -> MainActivity.selected != null);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        tapDrawer(drawer, R.id.drawer_category);
        waitFor("the categories grid", () -> main.findViewById(R.id.gv_category_list) != null);
        GridView grid = (GridView) main.findViewById(R.id.gv_category_list);
        int news = indexOf("news"), travel = indexOf("travel");
        // The child index is used directly as the position, which assumes news and travel are both
        // on screen without scrolling.
        grid.performItemClick(grid.getChildAt(news), news, 0);
        waitFor("news followed", () -> user.categories.contains("news") && "Category modified".equals(ShadowToast.getTextOfLatestToast()));
        // The saved preference is the category list as JSON, parsed with the activity's list type.
        // It keeps the same order as the grid.
        List<Category_> saved = new Gson().fromJson(prefs().getString("categories", ""), MainActivity.MAP_TYPE);
        assertTrue(saved.get(news).IsSelected);
        screenshot(main, "F4-categories");

        // A long click opens that category's feed as a fragment tagged with its name.
        grid.getChildAt(travel).performLongClick();
        waitForText(() -> main.getSupportFragmentManager().findFragmentByTag("travel").getView(), serverPost(trip).caption);
        shadowOf(main).clickMenuItem(R.id.action_follow);
        waitFor("travel followed from its feed", () -> user.categories.contains("travel"));
        screenshot(main, "F5-category-feed");
        // turned, the screen opens home again and goes back to the feed and the categories
        controller.recreate();
        // controller.get() is read again after recreate, because recreate replaces the activity
        // and main still points at the old instance.
        controller.get().onBackPressed();
        controller.get().onBackPressed();
        waitFor("the categories grid again", () -> controller.get().findViewById(R.id.gv_category_list) != null);
    }

    /**
     * A deep link opens a hashtag feed whose close button finishes the screen. A search result
     * opens one inside the home screen, where close only hides the hashtag bar.
     */
    @Test
    public void F6_hashtagFeedFromALinkOrASearchAndItsRemoval() throws Exception {
        UserHolder me = signIn(register("tags"));
        String tag = "knots" + System.nanoTime();
        String tagged = post(me, "Which knot holds? #" + tag, 2).CydetoID;
        // This post has the tag's text but not as a hashtag, so it must not be in the hashtag
        // feed.
        post(me, "Untagged " + tag.toUpperCase(), 2);
        MainActivity linked = show(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cydeto://hashtagtoexplore/#" + tag))).get();
        waitForText(() -> linked.findViewById(R.id.lv_explore), serverPost(tagged).caption);
        assertNull(find(linked.findViewById(R.id.lv_explore), tag.toUpperCase()));
        assertEquals("#" + tag, ((TextView) linked.findViewById(R.id.tv_hashtag)).getText().toString());
        ((ViewGroup) linked.findViewById(R.id.rl_hashtag)).getChildAt(1).performClick();
        assertTrue(linked.isFinishing());

        ActivityController<MainActivity> controller = show(MainActivity.class, null);
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Stopping and restarting before the result mirrors coming back from the search screen.
        // onActivityResult then runs before resume, as it does on a device.
        controller.pause().stop().restart();
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(main.getString(R.string.search_extra_hash), tag));
        controller.resume().postResume();
        waitForText(() -> main.findViewById(R.id.fl_left_content_frame), serverPost(tagged).caption);
        ((ViewGroup) main.findViewById(R.id.rl_hashtag)).getChildAt(1).performClick();
        // Here closing only removes the hashtag filter: the screen stays open and the bar is
        // hidden.
        assertFalse(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.rl_hashtag).getVisibility());
    }

    /**
     * Thirteen tagged posts make a first page of ten plus a second page. The test also checks that
     * a recycled card drops the related posts shown for its old post.
     */
    @Test
    public void pagingAsksForThePostsAfterTheLastShown() throws Exception {
        UserHolder me = signIn(register("pager"));
        String tag = "pages" + System.nanoTime();
        List<String> sent = new ArrayList<String>();
        // Each post is inserted at the front, so sent lists them newest first, which is the order
        // the feed is expected to show.
        for (int i = 0; i < 13; i++)
            sent.add(0, post(me, "Post " + i + " #" + tag, 2).CydetoID);
        MainActivity main = show(MainActivity.class, new Intent().putExtra(MainActivity.FILTER_HASH_EXTRA, "#" + tag)).get();
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.lv_explore);
        // The first page holds 10 of the 13 posts.
        waitFor("the first page", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 10);
        ExploreFragmentSupport page = (ExploreFragmentSupport) main.getSupportFragmentManager().findFragmentById(R.id.fl_left_content_frame);
        // a vote on the first card shows its related posts
        View card = feed.getChildAt(0), related = card.findViewById(R.id.rl_related_cydeto);
        // Touching the first frame casts a vote, which must reveal the card's related posts.
        touch(((ViewGroup) card.findViewById(R.id.iv_frame_1)).getChildAt(0));
        waitFor("the related posts", () -> related.getVisibility() == View.VISIBLE);
        feed.setItemViewCacheSize(0); // cards scrolled off are reused at once
        // Scrolling to the last loaded post and flinging asks for the next page. This repeats for
        // at most 20 tries until all 13 are loaded.
        for (int tries = 0; page.array_cydeto.size() < 13 && tries < 20; tries++) {
            feed.scrollToPosition(page.array_cydeto.size() - 1);
            waitFor("the list to settle", () -> true);
            feed.fling(0, 8000);
            waitFor("the next page", () -> true);
        }
        // The same ids in the same order means no post was repeated or skipped across the two
        // pages.
        assertEquals(sent, ids(page.array_cydeto));
        // the card, reused for another post at the end, drops them
        feed.scrollToPosition(12);
        waitFor("the last cards", () -> feed.getChildAdapterPosition(feed.getChildAt(0)) >= 11);
        // The first card's view now shows another post, and the related posts it showed before
        // must be gone.
        assertNotEquals("Post 12 #" + tag, ((TextView) card.findViewById(R.id.tv_question)).getText().toString());
        assertEquals(View.GONE, related.getVisibility());
    }

    /**
     * Keeps the posts' order, so the lists can be compared with assertEquals.
     */
    private static List<String> ids(List<Cydeto> posts) {
        List<String> ids = new ArrayList<String>();
        for (Cydeto post : posts)
            ids.add(post.CydetoID);
        return ids;
    }

    /**
     * Opens the profile, find friends and settings from the drawer, then switches between the
     * coupons fragment and home. It checks that the coupons fragment leaves the bus while hidden
     * and is reused, and that it comes back after the activity is recreated.
     */
    @Test
    public void F7_drawerOpensProfileCouponsCategoriesFriendsAndSettings() throws Exception {
        UserHolder me = signIn(register("drawer"));
        // One saved coupon makes the drawer's coupons entry visible, and the wait below depends on
        // that.
        server.state().userById(me.UserID).savedCoupons.add("5e0000000000000000000002");
        ActivityController<MainActivity> controller = show(MainActivity.class, null);
        MainActivity main = controller.get();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        waitFor("the coupons entry", () -> drawer.getMenu().findItem(R.id.drawer_coupons).isVisible());
        // The drawer header opens the signed-in user's own profile.
        drawer.getHeaderView(0).performClick();
        assertEquals(me.UserID, nextStarted(UserActivity.class).getStringExtra("UserID"));
        tapDrawer(drawer, R.id.drawer_find_friends);
        nextStarted(InviteFacebookActivity.class);
        tapDrawer(drawer, R.id.drawer_settings);
        nextStarted(SettingsActivity.class);
        tapDrawer(drawer, R.id.drawer_coupons);
        waitFor("my coupons", () -> main.getSupportFragmentManager().findFragmentByTag("Coupon") instanceof CouponsForUserFragment);
        Fragment coupons = main.getSupportFragmentManager().findFragmentByTag("Coupon");
        tapDrawer(drawer, R.id.drawer_home);
        waitFor("home", () -> main.getSupportFragmentManager().findFragmentByTag("Home").isVisible());
        // Switching to home must unregister the coupons fragment from the event bus.
        assertFalse(EventBus.getDefault().isRegistered(coupons));
        tapDrawer(drawer, R.id.drawer_coupons);
        waitFor("my coupons again", () -> coupons.isVisible());
        // Going back to coupons reuses the same fragment instance instead of creating a new one.
        assertSame(coupons, main.getSupportFragmentManager().findFragmentByTag("Coupon"));
        // turned, the screen opens home again and goes back to them
        controller.recreate();
        controller.get().onBackPressed();
        waitForText(() -> controller.get().findViewById(R.id.couponsGridView), "Free drink");
    }

    /**
     * A rate counter of 0 makes the start show the rate dialog. Answering no and sending feedback
     * must open a mail chooser.
     */
    @Test
    public void F8_rateDialogLeadsToFeedbackMail() throws Exception {
        signIn(register("rater"));
        prefs().edit().putInt("com.cydeto.app_rate_counter", 0).commit();
        MainActivity main = show(MainActivity.class, null).get();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.bt_rate));
        rate.findViewById(R.id.bt_no).performClick();
        // Answering no sets the counter to -50 and opens the feedback dialog.
        assertEquals(-50, prefs().getInt("com.cydeto.app_rate_counter", 0));
        Dialog feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.bt_send_feedback).performClick();
        waitFor("the mail", () -> {
            // an empty feed's answer may open SuggestActivity meanwhile: that one is passed over
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Each poll takes one started intent, so intents other than the chooser are skipped
            // until the mail chooser wrapping a message/rfc822 intent turns up.
            return chooser != null && Intent.ACTION_CHOOSER.equals(chooser.getAction()) && ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType().equals("message/rfc822");
        });
    }

    /**
     * Both posts must be on screen before the screen is left, so that each counts as shown.
     */
    @Test
    public void F16_postsShownOnTheFeedAreReportedViewedWhenTheScreenStops() throws Exception {
        UserHolder me = signIn(register("viewer"));
        String tag = "seen" + System.nanoTime();
        String a = post(me, "A #" + tag, 2).CydetoID, b = post(me, "B #" + tag, 2).CydetoID;
        // The tag is passed here without the leading '#'.
        ActivityController<MainActivity> controller = show(MainActivity.class, new Intent().putExtra(MainActivity.FILTER_HASH_EXTRA, tag));
        waitForText(() -> controller.get().findViewById(R.id.lv_explore), "A #" + tag);
        waitForText(() -> controller.get().findViewById(R.id.lv_explore), "B #" + tag);
        leave(controller);
        // Waits until the server has recorded an action "8" by this user for each of the two
        // posts.
        waitFor("both views reported", () -> activity(me, a, "8") != null && activity(me, b, "8") != null);
        // Each record's origin must end with "/" plus the id of its own post.
        assertTrue(activity(me, a, "8").OriginUrL.endsWith("/" + a) && activity(me, b, "8").OriginUrL.endsWith("/" + b));
    }

    /** Taps the drawer's entry as a finger does (the drawer then checks it). */
    private static void tapDrawer(View view, int id) {
        // Searches the whole drawer tree and clicks every menu item view with that id. If none is
        // found, nothing happens.
        if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == id)
            view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tapDrawer(((ViewGroup) view).getChildAt(i), id);
    }

    /**
     * Returns -1 for an unknown category, and the grid calls that follow would then fail.
     */
    private static int indexOf(String category) {
        for (int i = 0; i < MainActivity.categoryList.size(); i++)
            if (MainActivity.categoryList.get(i).Description.equals(category))
                return i;
        return -1;
    }

    /** The home page of that tag (its fragment's view): "highlights", "" for favourites, a category. */
    private static View page(MainActivity main, String tag) {
        // Returns null while the fragment does not exist yet, and waitForText treats that as not
        // ready.
        ExploreFragmentSupport feed = feed(main, tag);
        return feed == null ? null : feed.getView();
    }

    private static ExploreFragmentSupport feed(MainActivity main, String tag) {
        // A null tag search becomes "null" through String.valueOf and then "", so the Favourites
        // page matches the tag "".
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("Home").getChildFragmentManager().getFragments())
            if (f instanceof ExploreFragmentSupport && tag.equals(String.valueOf(((ExploreFragmentSupport) f).getTagSearch()).replace("null", "")))
                return (ExploreFragmentSupport) f;
        return null;
    }
}
