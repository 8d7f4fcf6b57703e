/*
 * Drives the picture composer (InputActivity), the crop screen, comment pictures and pictures
 * shared into the app. It uses the Device base class: Lens is a camera whose next shot colour is
 * set before each capture, frames is the list of pictures the composer holds, and started, run and
 * back handle screens. started takes the next activity started for a result, run runs it, and back
 * returns its result to the screen that asked. Colours are checked with like at points a few
 * pixels inside a picture, so each frame can be traced back to the shot or gallery picture it came
 * from.
 */
package com.cydeto.compose;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Surface;
import android.widget.*;
import com.cydeto.R;
import com.cydeto.UI.activity.*;
import com.soundcloud.android.crop.CropImageActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.util.*;
import standin.State;

import static com.soundcloud.android.crop.R.id.btn_cancel;
import static com.soundcloud.android.crop.R.id.btn_done;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * C1 camera, C2 gallery and crop (F15's comment pictures too), C6 editing a frame, C12 pictures
 * shared into the app.
 */
public class ComposerTest extends Device {

    @Test
    public void cameraShotsFillTwoToFourFrames() throws Exception {
        // -1 opens the composer on the camera; OPEN_GALLERY (below) opens the picker first.
        InputActivity composer = composer(-1);
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
        for (int i = 0; i < 4; i++) {
            // Before shot i there are i frames. The move-on button is enabled from i = 2, after
            // red and green.
            assertEquals("two pictures are needed to move on", i >= 2, composer.findViewById(R.id.moveToAskButton).isEnabled());
            Lens.shot = colors[i];
            composer.findViewById(R.id.captureButton).performClick();
            // The capture finishes only once Lens.focus() runs, so the shot is stored before the
            // next loop.
            Lens.focus();
        }
        look(composer, "C1-composer");
        // One frame per shot, in capture order, so index 3 is the yellow shot.
        assertEquals(4, frames.size());
        assertEquals("a square of the shot", frames.get(3).picture.getHeight(), frames.get(3).picture.getWidth());
        assertTrue(like(Color.YELLOW, frames.get(3).picture.getPixel(9, 9)));
        // Source 0 marks a camera frame; the gallery test expects 1.
        assertEquals("source 0: camera", 0, frames.get(0).data.FrameInputSource);

        // A fifth capture is refused with a toast, and frames stays at 4.
        composer.findViewById(R.id.captureButton).performClick();
        assertEquals("no fifth picture", 4, frames.size());
        assertEquals("Max content reached. Continue to ask opinion", ShadowToast.getTextOfLatestToast());
        composer.findViewById(R.id.moveToAskButton).performClick();
        assertEquals(SendCydetoActivity.class.getName(), started(composer).intent.getComponent().getClassName());
    }

    @Test
    public void galleryPictureIsCroppedToASquare() throws Exception {
        InputActivity composer = composer(InputActivity.OPEN_GALLERY);
        IntentForResult pick = started(composer);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returns a picked picture's Uri to the composer, which then starts the crop screen.
        shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(1, Color.MAGENTA)));
        crop(composer, btn_done, "C2-crop");
        waitFor("the cropped picture in the composer", () -> frames.size() == 1);
        assertEquals("a square", frames.get(0).picture.getHeight(), frames.get(0).picture.getWidth());
        assertTrue(like(Color.MAGENTA, frames.get(0).picture.getPixel(9, 9)));
        assertEquals("source 1: gallery", 1, frames.get(0).data.FrameInputSource);
    }

    /** F15: a comment's picture from the gallery is cropped and sent, with text and without. */
    @Test
    public void commentPicturesFromTheGalleryAreCroppedAndSent() throws Exception {
        // Another user signs in, so the comments come from someone other than the poster.
        String id = post(register("baker"), "Bread or cake?", 2).CydetoID;
        signIn(register("taster"));
        CommentsActivity comments = open(CommentsActivity.class, new Intent(app, CommentsActivity.class).putExtra("CYDETO_ID", id));
        waitFor("the post", () -> CydetoActivity.cydeto != null);
        // The server's own comment list for the post; it grows as the comments arrive.
        List<State.Comment> sent = server.state().postById(id).comments;
        // One comment has text and one has an empty text, so both a captioned picture and a
        // picture-only comment are sent.
        String[] texts = { "Cake, see", "" };
        for (int i = 0; i < texts.length; i++) {
            comments.onCommentCamera(null);
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_choose_gallery).performClick();
            // Each comment gets its own gallery picture (40, then 41).
            shadowOf(comments).receiveResult(started(comments).intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(40 + i, Color.MAGENTA)));
            crop(comments, btn_done, null);
            TextView box = (TextView) comments.findViewById(R.id.autocomplete);
            box.setText(texts[i]);
            // The comment box is given focus before onCommentSend runs.
            shadowOf(comments).setCurrentFocus(box);
            comments.onCommentSend(null);
            // Copied into a final local so the lambda can use it; for example, after the first
            // send, count is 1.
            int count = i + 1;
            waitFor("the picture comment", () -> sent.size() == count && sent.get(count - 1).picture != null);
            assertEquals(texts[i], sent.get(i).text);
        }
        ListView list = (ListView) comments.findViewById(R.id.lv_comments_list);
        // Both rows must exist and both must show their photo views.
        waitFor("both rows with their pictures", () -> list.getChildCount() == 2
                && list.getChildAt(0).findViewById(R.id.iv_comment_photo).isShown() && list.getChildAt(1).findViewById(R.id.iv_comment_photo).isShown());
        look(comments, "F15-comment-pictures-from-gallery");
    }

    @Test
    public void switchingToAFrontCameraOfOtherSizesPreviewsAtOneOfItsOwn() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 1 is a front camera whose only preview size is 352x288. After the switch, the
        // preview must use that size rather than one of the back camera's sizes.
        ShadowCamera.addCameraInfo(1, front);
        Camera.open(1).getParameters().set("preview-size-values", "352x288");
        InputActivity composer = composer(-1);
        composer.findViewById(R.id.buttonSwitchCamera).performClick();
        Camera.Size size = Lens.opened.getParameters().getPreviewSize();
        assertEquals("352x288", size.width + "x" + size.height);
        assertTrue(shadowOf(Lens.opened).isPreviewing());
        // back to the back camera, which the app keeps for its next screens
        composer.findViewById(R.id.buttonSwitchCamera).performClick();
    }

    @Test
    public void cameraHeldByAnotherAppLeavesTheGallery() throws Exception {
        // With the camera busy, the composer must still take a picture from the gallery.
        Lens.busy = true;
        InputActivity composer = composer(-1);
        composer.findViewById(R.id.fab_input_gallery).performClick();
        shadowOf(composer).receiveResult(started(composer).intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(2, Color.RED)));
        crop(composer, btn_done, null);
        waitFor("the gallery picture in the composer", () -> frames.size() == 1);
        composer.findViewById(R.id.thumb1).performClick();
        // Tapping a thumbnail puts the top text to the delete string, which means that frame is
        // open to edit.
        assertEquals("open to edit", composer.getString(R.string.delete), text(composer, R.id.textViewScreenTop));
        composer.findViewById(R.id.ib_input_cancel).performClick();
        composer.findViewById(R.id.thumb1).performClick();
        composer.findViewById(R.id.rl_del).performClick();
        assertEquals(0, frames.size());
        // A new composer opened with OPEN_GALLERY starts the picker at once.
        assertEquals(Intent.ACTION_GET_CONTENT, started(composer(InputActivity.OPEN_GALLERY)).intent.getAction());
    }

    /** The back camera's shot with the phone turned left is stored upright; a pause lets the camera go. */
    @Test
    public void shotInLandscapeIsUprightAndPauseFreesTheCamera() throws Exception {
        ActivityController<InputActivity> controller = Robolectric.buildActivity(InputActivity.class,
                new Intent(app, InputActivity.class)).setup();
        InputActivity composer = controller.get();
        // ROTATION_90 is the phone turned left.
        shadowOf(composer.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Lens.shot = Color.RED; // the sensor's top, which is up when the phone is turned left
        // shot colours the sensor's top half and under its bottom half. After turning, red must be
        // at the top and blue at the bottom, each 9 px in from the edge.
        Lens.under = Color.BLUE;
        composer.findViewById(R.id.captureButton).performClick();
        Lens.focus();
        Bitmap taken = frames.get(0).picture;
        assertTrue("red above", like(Color.RED, taken.getPixel(taken.getWidth() / 2, 9)));
        assertTrue("blue below", like(Color.BLUE, taken.getPixel(taken.getWidth() / 2, taken.getHeight() - 9)));

        Camera held = Lens.opened;
        // Pausing must release the camera it holds; resuming must open a new Camera object, not
        // reuse the released one.
        controller.pause();
        assertTrue("released", shadowOf(held).isReleased());
        controller.resume();
        assertNotSame("opened again", held, Lens.opened);
    }

    @Test
    public void frameTappedOnTheSendScreenIsEditedAndDeleted() throws Exception {
        ActivityController<InputActivity> controller = Robolectric.buildActivity(InputActivity.class,
                new Intent(app, InputActivity.class)).setup();
        InputActivity composer = controller.get();
        for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE }) {
            Lens.shot = color;
            composer.findViewById(R.id.captureButton).performClick();
            Lens.focus();
        }
        composer.findViewById(R.id.moveToAskButton).performClick();
        // The send screen is taken as the result request and run by hand. The composer is paused
        // and stopped meanwhile, as if it were covered.
        IntentForResult asking = started(composer);
        controller.pause().stop();
        SendCydetoActivity send = run(asking);
        send.findViewById(R.id.iv_send_image2).performClick();
        // The send screen's result goes back to the composer after the second image was tapped.
        // The composer then restarts with frame 2 (green) open.
        back(composer, asking, send);
        controller.restart().start().resume();

        TextView top = (TextView) composer.findViewById(R.id.textViewScreenTop);
        assertEquals("the second picture is open to edit", composer.getString(R.string.delete), top.getText().toString());
        composer.findViewById(R.id.ib_edit_frame_data).performClick();
        ((EditText) composer.findViewById(R.id.et_frame_title_input)).setText("Green hills");
        ((EditText) composer.findViewById(R.id.et_frame_url_input)).setText("not a link");
        look(composer, "C6-edit-frame");
        composer.findViewById(R.id.ib_edit_farme_data_ok).performClick();
        // A source that is not a link refuses the whole edit, so even the title is not stored.
        assertNull("a source that is no link is refused", frames.get(1).data.Title);
        ((EditText) composer.findViewById(R.id.et_frame_url_input)).setText("http://hills.example/green");
        composer.findViewById(R.id.ib_edit_farme_data_ok).performClick();
        assertEquals("Green hills", frames.get(1).data.Title);
        assertEquals("http://hills.example/green", frames.get(1).data.SourceUrl);
        // Only the frame being edited changes; frame 0 keeps no title.
        assertNull(frames.get(0).data.Title);

        controller.pause().resume();
        // Once the edit is done, a pause and resume bring the composer back to the camera.
        assertEquals("edited once, it opens on the camera", composer.getString(R.string.screenDescriptionCamera), top.getText().toString());
        composer.findViewById(R.id.thumb2).performClick();
        composer.findViewById(R.id.rl_del).performClick();
        // Deleting green leaves red and blue, so blue moves to index 1.
        assertEquals(2, frames.size());
        assertTrue(like(Color.BLUE, frames.get(1).picture.getPixel(9, 9)));
    }

    @Test
    public void sharedPicturesAreCroppedIntoTheComposer() throws Exception {
        // Cyan, a content Uri that cannot be read, then gray. Crops run from the last picture to
        // the first: gray is cropped, the unreadable one fails, and cyan is cancelled, so only
        // gray remains.
        ArrayList<Uri> shared = new ArrayList<Uri>(Arrays.asList(galleryPicture(11, Color.CYAN),
                Uri.parse("content://media/external/images/media/404"), galleryPicture(12, Color.GRAY)));
        CameraFromShareActivity share = open(CameraFromShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        crop(share, btn_done, null); // the last shared comes first
        // Button 0 taps nothing; the crop screen finishes by itself when the picture fails to
        // load.
        crop(share, 0, null); // unreadable: the crop fails
        crop(share, btn_cancel, null);
        IntentForResult composing = started(share);
        assertEquals(InputActivity.class.getName(), composing.intent.getComponent().getClassName());
        assertEquals(1, frames.size());
        assertTrue(like(Color.GRAY, frames.get(0).picture.getPixel(9, 9)));
        look(run(composing), "C12-shared-into-composer");
    }

    /** The share screen made anew while a crop shows keeps its frames and queues no crop again. */
    @Test
    public void shareScreenMadeAnewWhileCroppingKeepsItsFrames() throws Exception {
        // The first crop is done, then the share screen is recreated while the second crop is
        // open.
        ArrayList<Uri> shared = new ArrayList<Uri>(Arrays.asList(galleryPicture(13, Color.CYAN), galleryPicture(14, Color.GRAY)));
        ActivityController<CameraFromShareActivity> sharing = Robolectric.buildActivity(CameraFromShareActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)).setup();
        crop(sharing.get(), btn_done, null);
        CameraFromShareActivity share = sharing.recreate().get();
        assertEquals("the cropped one kept", 1, frames.size());
        // Finishing the crop started before recreation adds the second frame.
        crop(share, btn_done, null); // the second, started before
        assertEquals(2, frames.size());
        // After the last crop, the next screen started is the composer, not another crop.
        assertEquals("no crop again", InputActivity.class.getName(), started(share).intent.getComponent().getClassName());
    }

    @Test
    public void moreThanFourSharedOrAFullComposerTakesNone() throws Exception {
        // Five pictures are more than the composer's four, so the share screen finishes without
        // starting anything.
        ArrayList<Uri> five = new ArrayList<Uri>();
        for (int i = 0; i < 5; i++)
            five.add(galleryPicture(20 + i, Color.RED));
        CameraFromShareActivity share = open(CameraFromShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, five));
        assertTrue(share.isFinishing());
        assertNull(shadowOf(share).getNextStartedActivityForResult());

        // Four frames already in the composer, so even one shared picture is refused with a toast.
        took(Color.RED, Color.RED, Color.RED, Color.RED);
        share = open(CameraFromShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, galleryPicture(30, Color.RED)));
        assertTrue(share.isFinishing());
        assertNull(shadowOf(share).getNextStartedActivityForResult());
        assertEquals("can't select more then 4 pic's", ShadowToast.getTextOfLatestToast());
        assertEquals(4, frames.size());
    }

    /** The crop screen the activity starts: once it shows the picture, the button is tapped. */
    static void crop(Activity from, int button, String screen) throws Exception {
        // Takes the crop request the screen has just started and runs the crop activity by hand.
        IntentForResult cropping = started(from);
        CropImageActivity crop = run(cropping);
        if (screen != null)
            look(crop, screen);
        // Each poll taps the button until the crop screen finishes; 0 means it is left to finish
        // by itself.
        waitFor("the crop screen to close", () -> {
            if (button != 0)
                crop.findViewById(button).performClick();
            return crop.isFinishing();
        });
        // Returns the crop's result to the screen that started it, where the frame is added.
        back(from, cropping, crop);
    }
}
