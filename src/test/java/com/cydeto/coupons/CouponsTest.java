/*
 * Robolectric tests that drive the coupon screens against a local server whose state each test
 * seeds and then reads back. They cover the My coupons list reached from the drawer, a long
 * scrolling coupon list, the coupon card opened from a post's frame, and that card's handling of
 * cached, early and null replies. Started activities go into one application-wide queue, and
 * next() takes the oldest entry from it. So each click that should open something is followed by
 * exactly one next(), or a later check reads the wrong intent. The page, text and codeShown
 * helpers look views up again on each call, so they can be polled by waitFor.
 */
package com.cydeto.coupons;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Recieve.Cydeto.Creator;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.CouponContentActivity;
import com.cydeto.UI.activity.CouponsForUserActivity;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.activity.EngageCardActivity;
import com.cydeto.UI.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.State;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * P1 My coupons (from the drawer) and P2 the coupons of a post (from its coupon frame), against
 * the stand-in's seeded coupons.
 */
public class CouponsTest extends StandInTest {
    /**
     * Ids of two posts and three coupons that the server state already holds. The tests only pass
     * them on and compare them. SWEET and MARGH get saved in the first test, and VERDE is the
     * coupon behind the pizza post's second frame.
     */
    static final String PIZZA_POST = "5b0000000000000000000001", DESSERT_POST = "5b0000000000000000000002", MARGH = "5e0000000000000000000001",
            VERDE = "5e0000000000000000000002", SWEET = "5e0000000000000000000003";

    /**
     * Walks one saved coupon through each card action in turn: redeem, fine print, share, then
     * delete. The later steps reuse the card views found at the start, so they assume the grid
     * keeps those two children.
     */
    @Test
    public void myCouponsFromDrawerListRedeemFinePrintShareDelete() throws Exception {
        final UserHolder me = signIn(register("p1"));
        // The coupons go straight onto the server's user record before the main screen starts, so
        // its first load already counts two.
        server.state().userById(me.UserID).savedCoupons.addAll(Arrays.asList(MARGH, SWEET));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        // The drawer shows the count at the end of the entry's title, and it arrives
        // asynchronously, so the test polls the title until it ends in " 2".
        waitFor("the drawer to count 2 coupons", () -> drawer.getMenu().findItem(R.id.drawer_coupons).getTitle().toString().endsWith(" 2"));
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_coupons));
        // The grid is absent until the coupons fragment has inflated, so a null counts as not
        // ready yet rather than a failure.
        waitFor("two coupon cards", () -> {
            GridView grid = (GridView) main.findViewById(R.id.couponsGridView);
            return grid != null && grid.getChildCount() == 2;
        });
        GridView grid = (GridView) main.findViewById(R.id.couponsGridView);
        screenshot(main, "P1-my-coupons");
        // The children come in expiry order, and the offer check on the next line confirms that
        // the first child is the dessert coupon.
        View sweet = grid.getChildAt(0), margh = grid.getChildAt(1); // sorted by expiry
        assertEquals("1+1 dessert", text(sweet, R.id.offerTextView));

        // Redeem does two things, both checked here: it copies the coupon's code to the clipboard
        // and starts a view intent on its redeem address.
        margh.findViewById(R.id.engage_button).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("MARGH20", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("https://bellapizza.example/redeem/MARGH20", next().getDataString());

        margh.findViewById(R.id.fine_print).performClick();
        Intent fine = next();
        // The default passed here is true, so a missing extra fails this check just as a true one
        // would.
        assertFalse("an empty FinePrintsUrl shows the text", fine.getBooleanExtra(CouponContentActivity.IS_WEB_CONTENT, true));
        // Builds the content screen from the very intent that was started, to check that it shows
        // the plain fine-print text.
        Activity content = Robolectric.buildActivity(CouponContentActivity.class, fine).setup().get();
        assertEquals("Dine-in or takeaway. One per customer.", text(content.getWindow().getDecorView(), R.id.contentText));
        sweet.findViewById(R.id.fine_print).performClick();
        // This coupon has a fine-print address, so the address itself is passed as the CONTENT
        // extra to be loaded as a web page.
        assertEquals("https://bellapizza.example/terms", next().getStringExtra(CouponContentActivity.CONTENT));

        margh.findViewById(R.id.couponShareButton).performClick();
        // Share opens a dialog that lists apps. Clicking its first row starts that app with the
        // coupon's link.
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_share_apps);
        apps.performItemClick(null, 0, 0);
        // toUri(0) flattens the action, data and extras into one string, so the host is found
        // wherever the link was put.
        assertTrue("the share app gets the coupon's link", next().toUri(0).contains("bellapizza.example"));

        // On a coupon that is already saved, the save button removes it.
        margh.findViewById(R.id.couponSaveButton).performClick();
        waitFor("the server to drop the coupon", () -> !server.state().userById(me.UserID).savedCoupons.contains(MARGH));
        // After the server drops the coupon, three places must agree on one coupon left: the
        // adapter, the numOfCoupons preference and the drawer title.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, main.getSharedPreferences("com.cydeto", 0).getInt("numOfCoupons", -1));
        assertTrue(drawer.getMenu().findItem(R.id.drawer_coupons).getTitle().toString().endsWith(" 1"));
    }

    /** 32 saved coupons: every other one has no redeem button, every third no code. */
    @Test
    public void manyCouponsScrollEachCardWithItsOwnCodeAndButton() throws Exception {
        final UserHolder me = signIn(register("p1m"));
        // With i from 10 to 41 there are 32 coupons. Every i has two digits, so each id keeps the
        // same length and each expiry minute is valid (00:10 to 00:41).
        for (int i = 10; i < 42; i++) {
            State.Coupon c = new State.Coupon();
            c.id = "5e00000000000000000000" + i;
            c.creatorId = "5a0000000000000000000002";
            c.offer = "Offer " + i;
            c.description = "Coupon " + i;
            // Every third coupon has no code. For example i = 12 gets null, while i = 13 gets
            // "CODE13".
            c.code = i % 3 == 0 ? null : "CODE" + i;
            // Type 0 (even i) must show the redeem button and type 1 (odd i) must hide it, as the
            // check below asserts.
            c.callToActionType = i % 2;
            // The minute grows with i, so expiry order puts i = 10 first and i = 41 last.
            c.expirationDate = "2030-01-01T00:" + i + ":00Z"; // shown in this order
            server.state().coupons.put(c.id, c);
            server.state().userById(me.UserID).savedCoupons.add(c.id);
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_coupons));
        waitFor("the coupon cards", () -> main.findViewById(R.id.couponsGridView) != null
                && ((GridView) main.findViewById(R.id.couponsGridView)).getCount() == 32);
        final GridView grid = (GridView) main.findViewById(R.id.couponsGridView);
        for (int p = 31; p >= 0; p--) { // from the last one, as a jump there leaves it
            final int at = p;
            // Each jump is followed by a wait until that position is on screen. Then every visible
            // card is checked, which covers recycled views at each stop.
            grid.setSelection(at);
            waitFor("card " + at, () -> grid.getFirstVisiblePosition() <= at && at <= grid.getLastVisiblePosition());
            for (int v = 0; v < grid.getChildCount(); v++) {
                View card = grid.getChildAt(v);
                // "Coupon " is 7 characters long, so for example "Coupon 27" gives 27. That number
                // sets the expected code "CODE27" and, being odd, a hidden button.
                int i = Integer.parseInt(text(card, R.id.descriptiontextView).substring(7));
                // A coupon without a code must show empty text, not a leftover code from a
                // recycled card.
                assertEquals(i % 3 == 0 ? "" : "CODE" + i, text(card, R.id.codeTextViewEngage));
                assertEquals(i % 2 == 0 ? View.VISIBLE : View.INVISIBLE, card.findViewById(R.id.engage_button).getVisibility());
            }
        }
    }

    /**
     * Opens the pizza post, taps its second frame to reach the coupon card, then saves, redeems,
     * swipes pages and unsaves.
     */
    @Test
    public void couponFrameOpensItsCouponToSaveRedeemAndSwipe() throws Exception {
        final UserHolder me = signIn(register("p2"));
        final Activity post = Robolectric.buildActivity(CydetoActivity.class,
                new Intent().putExtra("CYDETO_ID", PIZZA_POST)).setup().get();
        // A one-element array lets the polling lambda record the started intent.
        final Intent[] opened = new Intent[1];
        // Each poll taps the frame's first child if it has loaded yet, then checks the queue.
        // Tapping is repeated until a start is recorded.
        waitFor("the post's Verde frame, tapped, to open its coupon", () -> {
            ViewGroup frame = (ViewGroup) post.findViewById(R.id.iv_frame_2);
            if (frame != null && frame.getChildCount() > 0)
                touch(frame.getChildAt(0));
            // The assignment inside the test keeps the intent for the checks after the wait.
            return (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        assertEquals(EngageCardActivity.class.getName(), opened[0].getComponent().getClassName());
        final EngageCardActivity card = Robolectric.buildActivity(EngageCardActivity.class, opened[0]).setup().get();
        // The card is expected to open on the coupon of the tapped frame, and its code arrives
        // asynchronously.
        waitFor("the Verde coupon's code", () -> "VERDEDRINK".equals(text(card.getWindow().getDecorView(), R.id.code_textView)));
        screenshot(card, "P2-engage-card");

        // The page is found by its offer text, because the pager's child order need not follow the
        // page index.
        page(card, "FREE DRINK").findViewById(R.id.saveEngagement).performClick();
        waitFor("the server to save the coupon", () -> server.state().userById(me.UserID).savedCoupons.contains(VERDE));
        // Saving from the card also updates the local coupon count, here to 1.
        assertEquals(1, card.getSharedPreferences("com.cydeto", 0).getInt("numOfCoupons", -1));
        card.findViewById(R.id.engage_button).performClick();
        assertEquals("https://bellapizza.example/redeem/VERDEDRINK", next().getDataString());

        // Page 0 holds the post's other coupon, so moving there must show its code. Moving back to
        // item 1 is needed before the next save click.
        ViewPager pager = (ViewPager) card.findViewById(R.id.engage_pager);
        pager.setCurrentItem(0);
        assertEquals("MARGH20", text(card.getWindow().getDecorView(), R.id.code_textView));
        pager.setCurrentItem(1);
        // A second click on the same save button removes the coupon, and the count returns to 0.
        page(card, "FREE DRINK").findViewById(R.id.saveEngagement).performClick();
        waitFor("the server to drop the coupon again", () -> !server.state().userById(me.UserID).savedCoupons.contains(VERDE));
        assertEquals(0, card.getSharedPreferences("com.cydeto", 0).getInt("numOfCoupons", -1));
    }

    /**
     * A reply from the cache (its request id an equal String, not the same one) fills the card
     * while the server is held; clicks before any coupon and a null reply change nothing. Closed
     * coupon screens leave the bus.
     */
    @Test
    public void engageCardTakesCachedReplyIgnoresEarlyClicksAndNullReply() throws Exception {
        // The first card is built from the intent the post screen would build. Its reply fills the
        // cache that the later card reads.
        signIn(register("p2c"));
        final ActivityController<EngageCardActivity> card = Robolectric.buildActivity(EngageCardActivity.class, engage(PIZZA_POST)).setup();
        final EngageCardActivity first = card.get();
        waitFor("the first card's coupons", codeShown(first, "MARGH20"));
        // The user's coupon screen is created and destroyed only to check that it leaves the event
        // bus.
        ActivityController<CouponsForUserActivity> mine = Robolectric.buildActivity(CouponsForUserActivity.class).setup();
        // Full teardown through pause, stop and destroy must unregister both screens. The two
        // assertions below check this.
        card.pause().stop().destroy();
        mine.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(first));
        assertFalse(EventBus.getDefault().isRegistered(mine.get()));
        // Any server work that synchronizes on this same state object waits until the block ends,
        // so the screens inside cannot get a fresh answer from it.
        synchronized (server.state()) {
            // The dessert post's card has no coupons yet. Its two clicks and the null reply must
            // start nothing.
            EngageCardActivity early = Robolectric.buildActivity(EngageCardActivity.class, engage(DESSERT_POST)).setup().get();
            early.findViewById(R.id.engage_button).performClick();
            early.findViewById(R.id.fine_print).performClick();
            // The request id "coupons_" plus the post id has the form a card's request uses. The
            // data is null.
            EventBus.getDefault().post(new DataRecivedEvent(null, "coupons_" + DESSERT_POST, false));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // This card rebuilds the pizza request id as a new String, equal to the first one but
            // not the same object, and must still take the cached reply.
            EngageCardActivity again = Robolectric.buildActivity(EngageCardActivity.class, engage(PIZZA_POST)).setup().get();
            waitFor("the cached coupons", codeShown(again, "MARGH20"));
            // Back must finish the card even though it never received coupons.
            early.findViewById(R.id.ib_back).performClick();
            assertTrue(early.isFinishing());
        }
    }

    /**
     * The text is read again on each call, so waitFor can poll it until the code appears.
     */
    static Callable<Boolean> codeShown(Activity card, String code) {
        return () -> code.equals(text(card.getWindow().getDecorView(), R.id.code_textView));
    }

    /** The intent CydetoView.CouponClicked builds for a post of the business user. */
    static Intent engage(String cydetoId) {
        // Only the creator fields that the extras use are set.
        Creator creator = new Creator();
        creator.UserID = "5a0000000000000000000002";
        creator.UserName = "bellapizza";
        creator.FullName = "Bella Pizza";
        // The frame id is one fixed value. The card is expected to show the post's coupons no
        // matter which frame opened it.
        return new Intent(RuntimeEnvironment.getApplication(), EngageCardActivity.class)
                .putExtra(EngageCardActivity.K_CYDETO_EXTRA, cydetoId).putExtra(EngageCardActivity.K_USER_NAME_EXTRA, creator.UserName)
                .putExtra(EngageCardActivity.K_FRAME_EXTRA, "5d0000000000000000000101").putExtra(EngageCardActivity.K_CREATOR_ID, creator);
    }

    /**
     * Takes the oldest started intent not yet taken. A null means nothing was started since the
     * last call, which fails the test.
     */
    static Intent next() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("an activity was started", i != null);
        return i;
    }

    /**
     * Only pages the pager has already created are its children. An offer on a page not yet
     * created is not found, and the method throws.
     */
    static View page(Activity card, String offer) {
        ViewGroup pager = (ViewGroup) card.findViewById(R.id.engage_pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (offer.equals(text(pager.getChildAt(i), R.id.offreTextView)))
                return pager.getChildAt(i);
        throw new AssertionError("no page " + offer);
    }

    /**
     * If no view with that id is under root, findViewById returns null and this throws a
     * NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
