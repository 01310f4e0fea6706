/*
 * Holds one watermark's image address, position and size, all kept as strings. The fields are
 * private, with no constructor or setters, so they get values only from something that sets fields
 * by reflection.
 */
package app.shared.data;

/** A stream watermark as stored under live_video_info/<app>/<live>/overlay_images/<index>. */
public class OverlayImage {
    private String image_url;
    private String x;
    private String y;
    private String height;
    private String width;

    public String getImage_url() {
        return image_url;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public String getHeight() {
        return height;
    }

    public String getWidth() {
        return width;
    }
}
