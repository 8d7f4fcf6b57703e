/*
 * Loads an image URL into an ImageView as a circle through the application's shared Picasso
 * instance, with an optional coloured border. The constructor's Context must belong to an app
 * whose application object is ApplicationHolder.
 */
package com.cydeto.Utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;
import com.cydeto.R;

public class UrlToView {
    private ApplicationHolder application;
    Context context;

    public UrlToView(Context ctx) {
        context = ctx;
        application = (ApplicationHolder) ctx.getApplicationContext();
    }

    public void setImageOnImageView(String url, ImageView imageView, boolean showBorder) {
        // A null or empty URL returns without touching imageView, so it keeps whatever it showed.
        if (url == null)
            return;
        if (url.isEmpty())
            return;
        try {
            Transformation transformation;
            if (showBorder) {
                // The border uses the new_font_cydeto colour, width 2.
                transformation = new CircleTransform(context.getResources().getColor(R.color.new_font_cydeto), 2);
            } else {
                transformation = new CircleTransform();
            }
            application.picasso.load(url).transform(transformation).into(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
