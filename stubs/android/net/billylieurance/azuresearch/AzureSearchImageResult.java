// Stand-in for net.billylieurance.azuresearch.AzureSearchImageResult (not served): one image of
// a Bing image search reply.
package net.billylieurance.azuresearch;

public class AzureSearchImageResult {
    String title;
    String mediaUrl;
    String sourceUrl;
    Thumbnail thumbnail;

    /** The smaller copy Bing keeps of the image. */
    public static class Thumbnail {
        String mediaUrl;

        public String getMediaUrl() {
            return mediaUrl;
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

    public Thumbnail getThumbnail() {
        return thumbnail;
    }
}
