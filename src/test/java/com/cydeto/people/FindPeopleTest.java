/*
 * Tests how a signed-in user finds others: the search screen reached from the own tag list, the
 * suggestions that an empty favourites feed opens, and the list of Facebook friends. Each test
 * registers users on the local test server and builds each activity from the intent the previous
 * screen started. It then waits for background requests and checks both the screens and the
 * server's records. The failure test swaps the search routes for a 503 handler, and the
 * suggestions test delays the feeds route. Both restore the previous handlers in finally blocks.
 */
package com.cydeto.people;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.InviteFacebookActivity;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.UI.activity.SearchActivity;
import com.cydeto.UI.activity.SuggestActivity;
import com.cydeto.UI.activity.UserActivity;
import com.cydeto.UI.activity.UserListsActivity;
import com.cydeto.UI.fragments.ExploreFragmentSupport;
import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;

import standin.StandInServer;
import standin.State;

import static com.cydeto.people.PeopleTest.open;
import static com.cydeto.people.PeopleTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding people and tags: the search (SearchActivity), the suggestions of an empty favourites
 * feed (SuggestActivity) and the Facebook friends (InviteFacebookActivity).
 */
public class FindPeopleTest extends StandInTest {

    @Test
    public void searchFromTheEmptyTagListFindsUsersAndTagsSuggestsWhenNothingMatchesAndOpensTheTag() throws Exception {
        UserHolder me = register("seeker"), other = register("zq");
        // The other user posts a tag equal to its own user name, so one query finds both the user
        // and the tag.
        post(other, "Which board? #" + other.UserName, 2);
        signIn(me);
        // The extras open the own lists on the tag list, whose empty state offers the "Search for
        // tags" entry clicked below.
        Intent ownTags = new Intent(RuntimeEnvironment.getApplication(), UserListsActivity.class).putExtra("USER_ID", me.UserID)
                .putExtra("START_TAB", 2).putExtra("TAGS", 0).putExtra("ISPROFILE", true);
        UserListsActivity lists = Robolectric.buildActivity(UserListsActivity.class, ownTags).setup().get();
        find(lists.getWindow().getDecorView(), "Search for tags").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(lists).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, asked.intent).setup().get();
        SearchView[] field = new SearchView[1];
        // The SearchView is found by walking the view tree, and the array carries it out of the
        // lambda.
        waitFor("the search field", () -> (field[0] = (SearchView) find(search.getWindow().getDecorView(), v -> v instanceof SearchView)) != null);

        field[0].setQuery(other.UserName, true);
        waitFor("the user and the tag found", () -> shows(search, other.FullName) && shows(search, "#" + other.UserName));
        screenshot(search, "U6-search");

        // The nanoTime suffix makes the query unique, so nothing matches; both not-found notes
        // must show, with suggestion rows filled under them.
        field[0].setQuery("nomatch" + System.nanoTime(), true);
        ListView users = (ListView) search.findViewById(R.id.searchUserListView), tags = (ListView) search.findViewById(R.id.searchHashListView);
        waitFor("suggestions under the not-found notes", () -> search.findViewById(R.id.tv_no_user_found_search).isShown()
                && search.findViewById(R.id.tv_search_hash_not_found).isShown() && users.getChildCount() > 0 && tags.getChildCount() > 0);
        screenshot(search, "U6-search-suggestions");

        TextView tag = (TextView) tags.getChildAt(0).findViewById(R.id.tv_hashtag_description);
        tag.performClick();
        // The tag row's text starts with '#', which is stripped: "#chess" becomes "chess", the
        // form expected in the feed's filter extra.
        String chosen = tag.getText().toString().substring(1);
        assertTrue(search.isFinishing());
        // The search result is handed back to the lists screen, which must then start MainActivity
        // filtered by that tag.
        shadowOf(lists).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Intent feed = shadowOf(lists).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(chosen, feed.getStringExtra("FILTER_HASH_EXTRA"));
    }

    @Test
    public void aTurnedSearchStillFindsAndASearchThatCannotReachTheServerStopsAndSaysSo() throws Exception {
        UserHolder other = register("zr");
        signIn(register("turner"));
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        // Recreating the activity imitates a turned screen, and the field is looked up in the
        // recreated activity.
        controller.recreate();
        SearchActivity search = controller.get();
        SearchView[] field = new SearchView[1];
        waitFor("the search field", () -> (field[0] = (SearchView) find(search.getWindow().getDecorView(), v -> v instanceof SearchView)) != null);
        field[0].setQuery(other.UserName, true);
        waitFor("the user found", () -> shows(search, other.FullName));

        // Both search routes answer 503 with an empty body.
        StandInServer.Handler away = r -> new StandInServer.Reply(503, "text/plain", new byte[0]);
        StandInServer.Handler users = server.route("/api/User/SearchUsersByUserNameOrName", away);
        StandInServer.Handler tags = server.route("/api/Cydeto/SearchForHashTags", away);
        try {
            field[0].setQuery("anyone", true);
            // Every tab's progress bar must be gone, and the latest toast must be the connection
            // error.
            waitFor("the loaders stopped and the failure told", () -> {
                for (Fragment tab : search.getSupportFragmentManager().getFragments())
                    if (tab.getView().findViewById(R.id.progressBar).getVisibility() != View.GONE)
                        return false;
                return search.getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast());
            });
        } finally {
            server.route("/api/User/SearchUsersByUserNameOrName", users);
            server.route("/api/Cydeto/SearchForHashTags", tags);
        }
    }

    /** F3 and U7: an empty favourites feed opens the suggestions, whose follows it then shows. */
    @Test
    public void suggestionsOfAnEmptyFavouritesFeedFollowAndTheApprovedFeedShowsWhatTheyBring() throws Exception {
        UserHolder me = register("newcomer");
        signIn(me);
        // the app's categories answer makes the feed's pages again: the feeds answer once it is handled
        CountDownLatch categorised = new CountDownLatch(1);
        // The array lets the lambda call the handler that route returns, which is stored only
        // after the lambda is built.
        StandInServer.Handler[] feeds = new StandInServer.Handler[1];
        feeds[0] = server.route("/api/Cydeto/GetWhichitsByFilter", r -> {
            // the stand-in answers under the lock of its state: waiting on it lets the categories through
            for (int i = 0; i < 600 && categorised.getCount() > 0; i++)
                server.state().wait(50);
            return feeds[0].handle(r);
        });
        MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A non-empty categories preference shows the categories answer was handled.
            waitFor("the categories handled", () -> !prefs().getString("categories", "").isEmpty());
        } finally {
            // Counting down releases any held feeds request before the original handler is put
            // back.
            categorised.countDown();
            server.route("/api/Cydeto/GetWhichitsByFilter", feeds[0]);
        }
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitFor("the suggestions", () -> (asked[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && asked[0].intent.getComponent().getClassName().equals(SuggestActivity.class.getName()));
        settle();
        // A second SuggestActivity start would mean the empty feed asked twice.
        assertNull("the suggestions open once", shadowOf(main).getNextStartedActivityForResult());
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, asked[0].intent).setup().get();
        ListView users = (ListView) suggest.findViewById(R.id.lv_suggest_users), tags = (ListView) suggest.findViewById(R.id.lv_suggest_hashtag);
        waitFor("the suggested rows", () -> users.getChildCount() > 0 && tags.getChildCount() > 0);
        screenshot(suggest, "U7-suggestions");
        // The first entries of SuggestActivity's static arrays are read as the first user and tag
        // that follow is clicked on below.
        String user = SuggestActivity.suggest_users[0].UserID, tag = SuggestActivity.suggest_hashtags[0];
        users.getChildAt(0).findViewById(R.id.bt_follow_action).performClick();
        tags.getChildAt(0).findViewById(R.id.bt_follow_action).performClick();
        State.User mine = server.state().userById(me.UserID);
        // Following a suggested user may be recorded as a request instead of a follow, so either
        // counts.
        waitFor("the follows", () -> (mine.following.contains(user) || mine.requested.contains(user)) && mine.hashTags.contains(tag));

        suggest.onAprove(null);
        // Approving is forwarded as the suggestions' result, which makes the home screen fetch its
        // feeds again.
        shadowOf(main).receiveResult(asked[0].intent, shadowOf(suggest).getResultCode(), shadowOf(suggest).getResultIntent());
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("Home");
        waitFor("the favourites feed fetched again", () -> {
            // The page without a tag search is taken as the favourites feed, and its list must now
            // have items.
            for (Fragment page : home.getChildFragmentManager().getFragments())
                if (((ExploreFragmentSupport) page).getTagSearch() == null || ((ExploreFragmentSupport) page).getTagSearch().isEmpty())
                    return ((RecyclerView) page.getView().findViewById(R.id.lv_explore)).getAdapter().getItemCount() > 0;
            return false;
        });
        // The main activity is finished by hand at the end of the test.
        main.finish();
    }

    @Test
    public void facebookFriendsAreListedFollowAllFollowsThemAndARowUnfollows() throws Exception {
        UserHolder me = register("fbfriend");
        signIn(me);
        // Signed in to Facebook as the seed's free id, a friend of Dana and Omer.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-app", "1000000000100", null, null, null, null, null));
        try {
            UserActivity profile = open(me, false);
            // The own profile's empty received list shows the button for finding Facebook friends.
            waitFor("the own profile's empty received list", () -> profile.findViewById(R.id.bt_find_fb_friends).isShown());
            profile.findViewById(R.id.bt_find_fb_friends).performClick();
            InviteFacebookActivity screen = Robolectric.buildActivity(InviteFacebookActivity.class,
                    shadowOf(profile).getNextStartedActivity()).setup().get();
            waitFor("the friends", () -> shows(screen, "Dana Levi") && shows(screen, "Omer Cohen"));
            // Follow all must make the server record both friends as followed.
            screen.findViewById(R.id.bt_follow_all).performClick();
            State.User mine = server.state().userById(me.UserID);
            String dana = server.state().userByUserName("dana").id, omer = server.state().userByUserName("omer").id;
            waitFor("both followed", () -> mine.following.contains(dana) && mine.following.contains(omer));
            settle(); // the rows hear of it
            screenshot(screen, "U8-facebook-friends");
            // The row's own follow button, pressed after follow all, unfollows that friend.
            row(screen, "Dana Levi").findViewById(R.id.bt_follow_action).performClick();
            waitFor("Dana unfollowed", () -> !mine.following.contains(dana));
        } finally {
            // The access token is cleared so that later tests are not signed in to Facebook.
            AccessToken.setCurrentAccessToken(null);
        }
    }
}
