/*
 * Drives the composer's three web pickers: a picker is opened from the composer with an open type,
 * or straight from a shared text intent, waits for its grid to fill from the test server, has
 * cells checked with pick, and then crops walks its crop screens so that each saved crop is added
 * to the shared frames list. Each screen started for a result is handled with started, then run,
 * then back, in that order, because Robolectric records a started screen without running it. The
 * tests then check the frames' source number, title colour and source URL.
 */
package com.cydeto.compose;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.support.v7.view.menu.MenuView;
import android.webkit.WebView;
import android.widget.*;
import com.cydeto.R;
import com.cydeto.Server.Send.InputFrame;
import com.cydeto.UI.activity.*;
import com.cydeto.Utils.ImgElement;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import java.net.*;
import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * C3 web image search, C4 a web page shared from the browser, C5 Instagram: pictures picked in a
 * grid, then cropped one after another into frames.
 */
public class PickerTest extends Device {

    @Test
    public void webSearchPicksAreCroppedEvenWhenOneIsGoneOrCancelled() throws Exception {
        // Opening the composer with OPEN_WEB makes it start the search screen for a result;
        // started polls until that request exists.
        InputActivity composer = composer(InputActivity.OPEN_WEB);
        IntentForResult searching = started(composer);
        WebSearchActivity search = run(searching);
        search.onQueryTextSubmit("cat");
        GridView grid = (GridView) search.findViewById(R.id.gv_web);
        // The count alone is not enough: the fourth cell's drawable must also be set, so that the
        // screenshot and the taps come after the thumbnails have loaded.
        waitFor("four cats and their thumbnails", () -> grid.getAdapter().getCount() == 4 && grid.getChildCount() == 4
                && ((ImageView) grid.getChildAt(3)).getDrawable() != null);
        pick(grid, 0, 1, 2); // the ginger, the black, and the grey one whose picture is gone
        look(search, "C3-web-search");
        // Three crop screens follow. With cancelFirst the first one that shows a picture is left
        // with back, and the screen for the gone picture is already finishing when it runs, so
        // only one crop is saved.
        crops(search, 3, true);
        back(composer, searching, search);

        assertEquals("the one saved, after one cancelled and one gone", 1, frames.size());
        InputFrame frame = frames.get(0);
        assertEquals("source 2: the web", 2, frame.data.FrameInputSource);
        // like allows for JPEG rounding; pixel (9, 9) lies inside the saved crop, and colorOf
        // turns the title's first word into the colour the server drew for that picture.
        assertTrue("the title is its picture's", like(colorOf(frame.data.Title), frame.picture.getPixel(9, 9)));
        // SourceUrl is the page the image was found on, not the image's own URL.
        assertEquals(server.url() + "/web/pets.html", frame.data.SourceUrl);
    }

    @Test
    public void pageSharedFromTheBrowserGivesItsPicturesAfterThoseTaken() throws Exception {
        // Two frames already in the composer leave room for two more, so of three taps only the
        // first two are checked.
        took(Color.RED, Color.GREEN);
        String page = server.url() + "/web/pets.html";
        WebScrapeActivity scrape = open(WebScrapeActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page));
        GridView grid = (GridView) scrape.findViewById(R.id.gv_web);
        waitFor("the page's three pictures", () -> grid.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++)
            assertTrue(((ImgElement) grid.getAdapter().getItem(i)).url.startsWith(server.url() + "/images/solid/"));
        pick(grid, 0, 1, 2);
        assertEquals("two more fit after the two taken", 2, grid.getCheckedItemCount());
        assertEquals("Max number of pic's selected", ShadowToast.getTextOfLatestToast());
        look(scrape, "C4-web-page");
        // Neither crop is cancelled, so both are saved, and after the last one the picker starts
        // the composer itself rather than returning a result.
        crops(scrape, 2, false);

        assertEquals(InputActivity.class.getName(), started(scrape).intent.getComponent().getClassName());
        assertEquals(4, frames.size());
        // Frames 0 and 1 are the two taken earlier; the page's pictures are appended after them.
        for (InputFrame frame : frames.subList(2, 4)) {
            assertEquals(page, frame.data.SourceUrl);
            assertTrue(like(colorOf(frame.data.Title), frame.picture.getPixel(9, 9)));
        }
        // With frames emptied, cropping the same two checked cells again must start the composer a
        // second time.
        frames.clear(); // the composer left with back
        crops(scrape, 2, false);
        assertEquals("a second batch opens it again", InputActivity.class.getName(), started(scrape).intent.getComponent().getClassName());
    }

    @Test
    public void sharedTextThatIsNoLinkFindsNothing() throws Exception {
        // A crash on a background thread would not fail the test by itself, so the default handler
        // is swapped for one that records it; finally puts the old handler back for later tests.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            WebScrapeActivity scrape = open(WebScrapeActivity.class,
                    new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at these cats"));
            waitFor("the spinner to stop", () -> scrape.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // Text that is not a link gets the same connection-error toast, and the grid stays
            // empty.
            assertEquals(scrape.getString(R.string.server_error_connection), ShadowToast.getTextOfLatestToast());
            assertNull(crash[0]);
            assertEquals(0, ((GridView) scrape.findViewById(R.id.gv_web)).getAdapter().getCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void instagramSignInThenTagSearchPageByPage() throws Exception {
        InputActivity composer = composer(InputActivity.OPEN_INSTAGRAM);
        IntentForResult searching = started(composer);
        InstagramSearchActivity insta = run(searching);
        // Before sign-in, onQueryTextSubmit returns false and starts no search.
        assertFalse("no search before signing in", insta.onQueryTextSubmit("sunset"));

        // Instagram's sign-in page, in the dialog's web view, sends the browser back with a token.
        WebView web = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        // The sign-in URL the dialog loaded is fetched directly with redirects turned off, so the
        // 302 and its Location header can be read and handed to the WebViewClient as a browser
        // would.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        // A return value of true means the client consumed the redirect URL and took the token
        // from it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location")));

        assertTrue(insta.onQueryTextSubmit("sunset"));
        GridView grid = (GridView) insta.findViewById(R.id.gv_web);
        // A count of 12 shows that the second page was appended after the first.
        waitFor("both pages of #sunset", () -> grid.getAdapter().getCount() == 12);
        pick(grid, 3);
        // Searching again reloads the same 12 items; the check below shows the earlier pick is not
        // kept.
        insta.onQueryTextSubmit("sunset");
        waitFor("#sunset again", () -> grid.getAdapter().getCount() == 12);
        assertEquals("a new search starts unselected", 0, grid.getCheckedItemCount());
        pick(grid, 0, 9);
        look(insta, "C5-instagram");
        crops(insta, 2, false);
        back(composer, searching, insta);

        assertEquals(2, frames.size());
        for (InputFrame frame : frames) {
            assertEquals("source 3: Instagram", 3, frame.data.FrameInputSource);
            // Titles count from 1 and post paths from 0: the title "#sunset number 10" gives n = 9
            // and /instagram/p/sunset_9/.
            int n = Integer.parseInt(frame.data.Title.replace("#sunset number ", "")) - 1;
            assertEquals(server.url() + "/instagram/p/sunset_" + n + "/", frame.data.SourceUrl);
        }
    }

    /** The colour of the stand-in's cat pictures, by their title. */
    static int colorOf(String title) {
        // Any title that starts with neither Ginger nor Black gets the light grey.
        return title.startsWith("Ginger") ? 0xffcc7733 : title.startsWith("Black") ? 0xff333333 : 0xffeeeeee;
    }

    /**
     * getChildAt takes an index among the visible children, so the first visible position is
     * subtracted; a position outside the visible cells would pass a null view. Each position is
     * also used as the row id.
     */
    static void pick(GridView grid, int... positions) {
        for (int p : positions)
            grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, p);
    }

    /**
     * Taps the selection bar's crop action, then works through the crop screens: each that shows a
     * picture is saved, or with cancelFirst the first one is left with back.
     */
    static void crops(Activity picker, int count, boolean cancelFirst) throws Exception {
        // The crop action is looked up by its menu item id among the decor view's menu item views
        // and then clicked.
        find(picker.getWindow().getDecorView(), v -> v instanceof MenuView.ItemView
                && ((MenuView.ItemView) v).getItemData().getItemId() == R.id.move_to_crop).performClick();
        for (int i = 0; i < count; i++) {
            IntentForResult cropping = started(picker);
            CropImage crop = run(cropping);
            // A crop screen that is already finishing closed itself, so it is neither cancelled
            // nor saved, and cancelFirst stays set for the next screen.
            if (!crop.isFinishing() && cancelFirst) {
                cancelFirst = false;
                crop.onBackPressed();
            } else if (!crop.isFinishing())
                tap(crop, R.string.crop_save);
            // back waits for the crop screen to finish and delivers its result, after which the
            // picker starts the next crop, which started finds on the next pass.
            back(picker, cropping, crop);
        }
    }
}
