/*
 * Warms Picasso's cache in the background by fetching frame and creator thumbnails for an array of
 * items, pairing the i-th item from each end.
 */
package com.cydeto.Utils;

import com.squareup.picasso.Picasso;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;

public class WHPrefetchThread extends Thread {

    private final Picasso picasso;
    private final Cydeto[] whichits;

    public WHPrefetchThread(Picasso picasso, Cydeto[] whichits) {
        this.picasso = picasso;
        this.whichits = whichits;
    }

    @Override
    public void run() {
        super.run();
        int len = whichits.length;
        // With 6 items, i runs 0 to 1 and fetches pairs (0,5) and (1,4) but not items 2 and 3;
        // fewer than 4 items fetch nothing, and each item's last frame is skipped.
        for (int i = 0; i < len / 2 - 1; ++i) { // prefetch from both ends of the list
            for (int j = 0, lenFrames = whichits[i].Frames.length; j < lenFrames - 1; ++j) {
                try {
                    picasso.load(whichits[i].Frames[j].SmallPictureUrl).fetch(); // bottom to up
                    picasso.load(whichits[i].Creator.SmallProfilePictureUrl).fetch();
                    picasso.load(whichits[len - i - 1].Frames[j].SmallPictureUrl).fetch(); // up to bottom
                    picasso.load(whichits[len - i - 1].Creator.SmallProfilePictureUrl).fetch();
                } catch (Exception e) {
                }
            }
        }
    }
}
