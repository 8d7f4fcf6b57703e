// Stand-in for net.billylieurance.azuresearch.AzureSearchImageResult (not served): one image of
// a Bing image search reply.
package net.billylieurance.azuresearch;

public class AzureSearchImageResult {
    String title;
    String mediaUrl;
    String sourceUrl;
    int width;
    int height;
    Thumbnail thumbnail;

    /** The smaller copy Bing keeps of the image. */
    public static class Thumbnail {
        String mediaUrl;
        int width;
        int height;

        public String getMediaUrl() {
            return mediaUrl;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public String getTitle() {
        return title;
    }

    /** The full-size image. */
    public String getMediaUrl() {
        return mediaUrl;
    }

    /** The page the image was found on. */
    public String getSourceUrl() {
        return sourceUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }
}
