package com.cydeto.compose;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.widget.TextView;
import com.cydeto.Server.Send.InputFrame;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.*;
import org.junit.Before;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import java.io.*;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the composer runs on: a camera whose shots are JPEGs, storage mounted, a gallery in
 * the content resolver, and the composer's statics as a new process has them. Helpers start
 * screens as the app does and hand their results back.
 */
@Config(qualifiers = "w360dp-h640dp", shadows = { Device.Lens.class, Device.Gallery.class })
abstract class Device extends StandInTest {

    static final List<InputFrame> frames = SendCydetoActivity.imagesStack;

    /** The camera: a shot is a 640x480 JPEG of the colour `shot`, its lower half `under` if set. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        static int shot, under;
        /** Held by another app: it cannot be opened. */
        static boolean busy;
        static Camera opened;
        @RealObject
        Camera camera;

        @Implementation
        protected static Camera open(int id) {
            if (busy)
                throw new RuntimeException("Fail to connect to camera service");
            return opened = ShadowCamera.open(id);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap scene = picture(shot, 640, 480);
            Canvas lower = new Canvas(scene);
            lower.clipRect(0, 240, 640, 480);
            lower.drawColor(under != 0 ? under : shot);
            jpeg.onPictureTaken(jpeg(scene), camera);
        }

        /** The focus the app asked for is reached: it shoots. */
        static void focus() {
            ((Lens) Shadow.extract(opened)).invokeAutoFocusCallback(true, opened);
        }
    }

    /** MediaStore's picture reader as the framework has it (Robolectric's gives a blank). */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Lens.busy = false;
        Lens.under = 0;
        frames.clear();
        SendCydetoActivity.location_name = SendCydetoActivity.question = null;
        SendCydetoActivity.latitude = SendCydetoActivity.longitude = 0;
        SendCydetoActivity.num_contects_selected = SendCydetoActivity.flag_first_time = 0;
        SendCydetoActivity.restoreContacts = false;
        InputActivity.setOpenInEdit(false);
    }

    static byte[] jpeg(int color, int width, int height) {
        return jpeg(picture(color, width, height));
    }

    static byte[] jpeg(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Pictures left in the composer, as its camera took them. */
    static void took(int... colors) {
        for (int color : colors) {
            InputFrame frame = new InputFrame();
            frame.picture = picture(color, 160, 160);
            frames.add(frame);
        }
    }

    /** Colours equal but for JPEG's rounding. */
    static boolean like(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    /** A picture in the phone's gallery. */
    Uri galleryPicture(int number, int color) {
        byte[] data = jpeg(color, 1200, 900);
        Uri uri = Uri.parse("content://media/external/images/media/" + number);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    /** The composer as the main screen opens it: on the camera, or on another source. */
    InputActivity composer(int openType) {
        return open(InputActivity.class, new Intent(app, InputActivity.class).putExtra(InputActivity.OPEN_TYPE, openType));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started for a result. */
    static IntentForResult started(Activity from) throws Exception {
        IntentForResult[] next = new IntentForResult[1];
        waitFor(from.getLocalClassName() + " to start a screen", () -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** Runs the started screen, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T run(IntentForResult request) throws Exception {
        return (T) open((Class<T>) Class.forName(request.intent.getComponent().getClassName()), request.intent);
    }

    /** Hands the finished screen's result back to the one that started it. */
    static void back(Activity from, IntentForResult request, Activity screen) throws Exception {
        waitFor(screen.getLocalClassName() + " to finish", screen::isFinishing);
        shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Saves what the screen shows once it is laid out. */
    static void look(Activity screen, String name) throws Exception {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        screenshot(screen, name);
    }
}
