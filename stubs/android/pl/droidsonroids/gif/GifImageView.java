// Stand-in for pl.droidsonroids.gif.GifImageView (its native decoder cannot load under
// Robolectric): an ImageView whose android:src or image resource becomes a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGifFromAttrs(attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGifFromAttrs(attrs);
    }

    private void setGifFromAttrs(AttributeSet attrs) {
        int id = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (id != 0) {
            setImageResource(id);
        }
    }

    /** A picture resource is shown as a GifDrawable; anything else as ImageView shows it. */
    @Override
    public void setImageResource(int resId) {
        try {
            setImageDrawable(new GifDrawable(getResources(), resId));
        } catch (IOException | Resources.NotFoundException e) {
            Log.w("GifImageView", "Not a picture, shown as a plain drawable", e);
            super.setImageResource(resId);
        }
    }
}
