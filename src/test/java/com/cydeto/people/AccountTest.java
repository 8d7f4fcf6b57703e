/*
 * Drives the own-account screens under Robolectric against a local test server, and checks both
 * what the app keeps in its preferences and what the server records. Each test registers and signs
 * in a fresh user, then builds each activity by hand from the intent the previous screen started.
 * It waits for the background requests to land before asserting. Results between screens are
 * handed over with receiveResult. Tests that make a route fail keep the handler it replaced and
 * put it back in a finally block, so later tests see the normal server.
 */
package com.cydeto.people;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cydeto.R;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.activity.ProfileEditActivity;
import com.cydeto.UI.activity.SettingsActivity;
import com.cydeto.UI.activity.SettingsPictureActivity;
import com.cydeto.UI.activity.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own account: editing the profile, its picture and cover, the advanced settings, logging
 * out and deleting the account.
 */
public class AccountTest extends StandInTest {

    @Test
    public void editedProfileIsSavedAndTheOwnProfileShowsAndKeepsIt() throws Exception {
        UserHolder me = signIn(register("editor"));
        ActivityController<UserActivity> own = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("UserID", me.UserID)).setup();
        // On the own profile this button starts the profile editor, and its intent is captured and
        // replayed into a hand-built ProfileEditActivity.
        own.get().findViewById(R.id.ib_refresh).performClick();
        Intent edit = shadowOf(own.get()).getNextStartedActivity();
        // The profile is paused and stopped as if the editor covered it, so that restarting it
        // later has to fetch the profile again.
        own.pause().stop();
        ProfileEditActivity editor = Robolectric.buildActivity(ProfileEditActivity.class, edit).setup().get();
        EditText name = (EditText) editor.findViewById(R.id.et_full_name), bio = (EditText) editor.findViewById(R.id.et_bio);
        // The fields are edited only after the downloaded full name has filled them, so the typed
        // values are the ones that get saved.
        waitFor("the downloaded profile", () -> name.getText().toString().equals(me.FullName));
        name.setText("Renamed " + me.UserName);
        bio.setText("Chess on Sundays");
        screenshot(editor, "U10-edit-profile");
        // The save handler is called directly with a null view, as a click on its button would
        // call it.
        editor.onSave(null);
        // The wait below reads the same server record again and again, so it relies on the server
        // updating that record in place.
        State.User mine = server.state().userById(me.UserID);
        waitFor("the saved profile", () -> editor.isFinishing() && "Chess on Sundays".equals(mine.bio));
        assertEquals("Renamed " + me.UserName, mine.fullName);

        own.restart().start().resume();
        waitFor("the profile fetched again", () -> shows(own.get(), "Chess on Sundays") && shows(own.get(), "Renamed " + me.UserName));
        own.pause().stop();
        // Once the profile is left, the stored full name must be the edited one rather than the
        // name from registration.
        assertEquals("leaving keeps the new name", "Renamed " + me.UserName, prefs().getString("com.cydeto.user.FullName", ""));
    }

    @Test
    public void coverIsPickedCroppedAndSentThenRemoved() throws Exception {
        UserHolder me = signIn(register("painter"));
        // External storage is reported as mounted before the picker and crop flow that follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProfileEditActivity editor = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        editor.onCoverPicture(null);
        Intent opened = shadowOf(editor).getNextStartedActivity();
        SettingsPictureActivity picture = Robolectric.buildActivity(SettingsPictureActivity.class, opened).setup().get();
        // The picture screen opened from the cover button must be titled with the cover string.
        assertTrue(shows(picture, picture.getString(R.string.profile_cover)));
        screenshot(picture, "U11-picture");

        picture.onGallery(null);
        ShadowActivity.IntentForResult pick = shadowOf(picture).getNextStartedActivityForResult();
        // The gallery answer is a green PNG, and the crop result below is magenta, so the two
        // images differ.
        File chosen = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen.png"), Color.GREEN);
        shadowOf(picture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        ShadowActivity.IntentForResult crop = shadowOf(picture).getNextStartedActivityForResult();
        // The crop step is answered by writing a PNG to the very output path the app asked for,
        // then returning that path.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(output.getPath()), Color.MAGENTA);
        shadowOf(picture).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        State.User mine = server.state().userById(me.UserID);
        waitFor("the cover sent", () -> picture.isFinishing() && mine.cover != null);
        // The stored cover URL has to end with the name the server saved for the cover.
        assertTrue(prefs().getString("com.cydeto.user.ProfileCoverUrl", "").endsWith(mine.cover));

        // A new picture screen from the same intent shows the cover again, and removing it needs
        // the yes button of the confirmation dialog.
        SettingsPictureActivity again = Robolectric.buildActivity(SettingsPictureActivity.class, opened).setup().get();
        again.onRemovePicture(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        waitFor("the cover removed", () -> again.isFinishing() && mine.cover == null);

        // A one-element array lets the route lambda count requests.
        int[] asked = {0};
        // Each upload route in turn answers as unavailable, while a removal is attempted from a
        // fresh screen.
        for (String upload : new String[] { "/api/Cydeto/UploadCoverPhoto", "/api/Cydeto/UploadProfilePicture" }) {
            StandInServer.Handler old = server.route(upload, r -> {
                asked[0]++;
                return PeopleTest.unavailable();
            });
            try {
                asked[0] = 0;
                SettingsPictureActivity away = Robolectric.buildActivity(SettingsPictureActivity.class, opened).setup().get();
                away.onRemovePicture(null);
                ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
                told();
                // Exactly three requests mean the app retried twice and then gave up, and the
                // screen stays open after the failure.
                assertEquals(upload, 3, asked[0]);
                assertFalse(away.isFinishing());
            } finally {
                server.route(upload, old);
            }
            // The image_type setting is reset to 0 after each pass, before the next screen is
            // built.
            prefs().edit().putInt("com.cydeto.settings.image_type", 0).commit();
        }
    }

    @Test
    public void settingsGoToTheServerAndComeBackWithMuteMeaningSoundsOff() throws Exception {
        UserHolder me = signIn(register("tuner"));
        // The Facebook connection flag is set first, so that the Facebook toggle below can switch
        // sharing on.
        prefs().edit().putBoolean("com.cydeto.isFacebookConnected", true).commit();
        State.User mine = server.state().userById(me.UserID);
        SettingsActivity settings = settings();
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_mute_all_sounds)).isChecked());
        settings.findViewById(R.id.cb_vote_notification).performClick();
        settings.findViewById(R.id.tb_settings_facebook).performClick();
        assertTrue(prefs().getBoolean("com.cydeto.isFacebookEnabled", false));
        // Leaving the screen is what uploads the settings.
        settings.onBackPressed();
        waitFor("the votes setting sent", () -> mine.votesOn);
        // sharingOn is a bit mask: 2 is Facebook and 1 is community sharing, so with both on it is
        // 3, and 3 & 2 = 2 while 3 & 1 = 1.
        assertEquals("facebook sharing", 2, mine.sharingOn & 2);
        assertTrue("untouched sounds stay on", mine.soundsOn);
        assertTrue("untouched comments stay on", mine.commentsOn);
        assertEquals("community sharing", 1, mine.sharingOn & 1);

        settings = settings();
        // Muting must reach the server as soundsOn false, the inverse of the checkbox.
        settings.findViewById(R.id.cb_mute_all_sounds).performClick();
        settings.onBackPressed();
        waitFor("muting sent as sounds off", () -> !mine.soundsOn);

        // With the local votes flag removed, the third screen can only tick the votes box from the
        // downloaded settings; the mute box is ticked because the server now has sounds off.
        prefs().edit().remove("com.cydeto.AreVotesEnabled").commit();
        SettingsActivity third = settings();
        waitFor("the downloaded votes setting", () -> ((CheckBox) third.findViewById(R.id.cb_vote_notification)).isChecked());
        assertTrue(((CheckBox) third.findViewById(R.id.cb_mute_all_sounds)).isChecked());
        screenshot(third, "U12-settings");
    }

    @Test
    public void logOutEndsTheSessionAndLeavesANewGuest() throws Exception {
        UserHolder me = signIn(register("leaver"));
        SettingsActivity settings = settings();
        settings.onLogout(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        // The screen finishes and a new non-empty user ID is stored, the ID of the guest that
        // replaces the user.
        waitFor("the guest", () -> settings.isFinishing() && !prefs().getString("com.cydeto.UserID", "").isEmpty());
        // Logging out must drop the old token on the server.
        assertFalse(server.state().userById(me.UserID).tokens.contains(me.Token));
        State.User guest = server.state().userById(prefs().getString("com.cydeto.UserID", ""));
        assertTrue(guest.guest);
        assertFalse(prefs().getBoolean("com.cydeto.connected", true));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void settingsUploadLogoutAndNewGuestStopAfterThreeTriesWhenTheServerIsAway() throws Exception {
        // The paths, the counters and the saved handlers share one index: 0 settings upload, 1
        // logout, 2 guest creation.
        String[] paths = { "/api/User/UploadAdvanceSettings", "/api/User/LogOut", "/api/user/CreateUser" };
        int[] asked = new int[3];
        StandInServer.Handler[] old = new StandInServer.Handler[3];
        try {
            for (int i = 0; i < 3; i++) {
                // A final copy of the index is needed for the lambda.
                final int n = i;
                old[i] = server.route(paths[i], r -> {
                    asked[n]++;
                    return PeopleTest.unavailable();
                });
            }
            signIn(register("unsaved"));
            settings().onBackPressed();
            waitFor("the uploads", () -> asked[0] >= 3);
            // Two settles after at least three uploads let any late fourth try arrive before the
            // exact count is checked.
            settle();
            settle();
            assertEquals("uploads", 3, asked[0]);
            for (int i = 1; i < 3; i++) {
                signIn(register("unheard"));
                SettingsActivity settings = settings();
                settings.onLogout(null);
                ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
                told();
                assertEquals(paths[i], 3, asked[i]);
                server.route(paths[1], old[1]);
            }
        } finally {
            // Every route is restored here even if a pass failed; restoring logout a second time
            // only sets it back again.
            for (int i = 0; i < 3; i++)
                server.route(paths[i], old[i]);
        }
    }

    /** Waits for the toast that the server could not be reached, then for anything sent after it. */
    private static void told() throws Exception {
        // The toast count is taken first, so an older connection-error toast cannot satisfy the
        // wait.
        int before = ShadowToast.shownToastCount();
        waitFor("the failure told", () -> ShadowToast.shownToastCount() > before
                && RuntimeEnvironment.getApplication().getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
        // The settle lets anything the app sends after the toast arrive before the caller counts
        // requests.
        settle();
    }

    @Test
    public void deletingTheAccountFromItsProfileClosesTheSettingsAsALogOutAndLeavesANewGuest() throws Exception {
        // Another user's post is made before signing in, so the guest left after the deletion has
        // something to vote on.
        String id = post(register("stayer"), "Stay or go?", 2).CydetoID;
        UserHolder me = signIn(register("goner"));
        SettingsActivity settings = settings();
        settings.onEditProfile(null);
        ShadowActivity.IntentForResult edit = shadowOf(settings).getNextStartedActivityForResult();
        ProfileEditActivity editor = Robolectric.buildActivity(ProfileEditActivity.class, edit.intent).setup().get();
        editor.onDeleteAccount(null);
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.bt_yes).performClick();
        waitFor("the account deleted", () -> editor.isFinishing() && server.state().userById(me.UserID) == null);
        shadowOf(settings).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Deletion closes the settings with RESULT_OK, just as a logout does.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        String guest = prefs().getString("com.cydeto.UserID", "");
        assertTrue(server.state().userById(guest).guest);
        // The post page must accept the guest's vote, proving the new guest session works against
        // the server.
        CydetoActivity page = Robolectric.buildActivity(CydetoActivity.class, new Intent().putExtra("CYDETO_ID", id)).setup().get();
        waitFor("the post", () -> page.findViewById(R.id.iv_frame_1) != null && ((ViewGroup) page.findViewById(R.id.iv_frame_1)).getChildCount() > 0);
        touch(((ViewGroup) page.findViewById(R.id.iv_frame_1)).getChildAt(0));
        waitFor("the guest's vote", () -> server.state().postById(id).votes.containsKey(guest));
    }

    /** The settings screen, as the drawer opens it, once the server's settings are in. */
    private static SettingsActivity settings() throws Exception {
        // The Twitter flag is removed so that its reappearance marks the settings download as
        // handled; the screen is returned only then.
        prefs().edit().remove("com.cydeto.isTwitterEnabled").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor("the downloaded settings", () -> prefs().contains("com.cydeto.isTwitterEnabled"));
        return settings;
    }

    /**
     * Writes a 120 by 80 PNG of one colour and returns the file for use in a Uri; PNG is lossless,
     * so the quality of 100 has no effect.
     */
    private static File png(File file, int color) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        picture(color, 120, 80).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
