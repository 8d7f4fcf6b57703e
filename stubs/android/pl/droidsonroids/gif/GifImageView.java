// Stand-in for pl.droidsonroids.gif.GifImageView (its native decoder cannot load under
// Robolectric): an ImageView whose android:src picture becomes a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** A source that is no picture stays as ImageView shows it. */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (id != 0) {
            try {
                setImageDrawable(new GifDrawable(getResources(), id));
            } catch (IOException e) {
                Log.w("GifImageView", "Not a picture, shown as a plain drawable", e);
            }
        }
    }
}
