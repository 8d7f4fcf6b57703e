// Stand-in for pl.droidsonroids.gif.GifDrawable (its native decoder cannot load under
// Robolectric): shows the first frame of the GIF, decoded as a still Bitmap.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, decode(res, id));
    }

    private static Bitmap decode(Resources res, int id) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        if (bitmap == null) {
            throw new IOException("Not an image: " + res.getResourceName(id));
        }
        return bitmap;
    }

    /** Rewinds to the first frame and redraws; with a still picture that frame is the picture. */
    public void reset() {
        invalidateSelf();
    }
}
