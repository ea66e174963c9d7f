package io.raindrop.raindropio.helpers;

/**
 * One media item of a bookmark: its type (e.g. "image") and its link.
 */
public class BookmarkMedia {
    String type;
    String link;

    public BookmarkMedia(String type, String link) {
        this.type = type;
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
