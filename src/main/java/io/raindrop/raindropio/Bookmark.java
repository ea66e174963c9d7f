/*
 * Holds one bookmark's fields and turns them into request parameters for the API. The defaults
 * describe a blank bookmark of type "link", with empty strings and zero ids. getCover does not
 * return the stored cover: it builds a display URL in the same way as ApiClient.makeThumb.
 * getParams flattens the fields and the media list into RequestParams, leaving out html when
 * editing.
 */
package io.raindrop.raindropio;

import com.loopj.android.http.RequestParams;

import io.raindrop.raindropio.helpers.BookmarkMedia;
import io.raindrop.raindropio.helpers.EncodingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bookmark {
    int id = 0;
    String link = "";
    String title = "";
    String excerpt = "";
    String cover = "";
    int coverId = 0;
    int collectionId = 0;
    String domain = "";
    String type = "link";
    String html = "";
    String mode = "";
    ArrayList<BookmarkMedia> media = new ArrayList<>();
    /**
     * The no-argument constructor sets this to an empty array. If it is null, getTagsString throws
     * NullPointerException.
     */
    String[] tags;


    Bookmark(){
        this.tags = new String[0];
    }

    /**
     * collectionId, html, mode and media keep their field defaults; the tags array is stored as
     * given.
     */
    Bookmark(int id, String link, String title, String excerpt, String cover, String domain, String type, String[] tags){
        this.id = id;
        this.link = link;
        this.title = title;
        this.excerpt = excerpt;
        this.cover = cover;
        this.domain = domain;
        this.type = type;
        this.tags = tags;
        this.coverId = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getCover() {
        if (!cover.contains("://")) {
            return ApiClient.fixURL(cover);
        }
        return RaindropApplication.BASE_URL + "/makethumb/?url="+ EncodingUtil.encodeURIComponent(cover)+"&width=460";
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getCoverId() {
        return coverId;
    }

    public void setCoverId(int coverId) {
        this.coverId = coverId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * Each tag gets a "#" in front and a space after, including the last one: {"a","b"} gives "#a
     * #b ", and an empty array gives "".
     */
    public String getTagsString() {
        String str = "";
        for (int i = 0; i < this.tags.length; i++) {
            str += "#" + tags[i] + " ";
        }
        return str;
    }

    public String getHtml() {
        return this.html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public ArrayList<BookmarkMedia> getMedia() {
        return this.media;
    }

    public void setMedia(ArrayList<BookmarkMedia> media) {
        this.media = media;
    }

    public String getMode() {
        return this.mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * "url" and "link" both carry the same link. "cover" sends the numeric coverId, not the cover
     * URL string.
     */
    public RequestParams getParams(Boolean edit){
        RequestParams params = new RequestParams();
        params.put("url", this.link);

        params.put("link", this.link);
        params.put("id", this.id);

        params.put("title", this.title);
        params.put("excerpt", this.excerpt);
        params.put("cover", this.coverId);
        params.put("type", this.type);
        params.put("tags", this.tags);
        params.put("collectionId", this.collectionId);


        // Each media item becomes a map with its type and link, and the list is added even when it
        // is empty.
        List<Map<String, String>> listOfMaps =  new ArrayList<Map<String, String>>();

        for (int i = 0; i < this.media.size(); i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("type", this.media.get(i).getType());
            item.put("link", this.media.get(i).getLink());
            listOfMaps.add(item);
        }

        params.put("media", listOfMaps);

        // html is sent only when edit is false; a null edit throws NullPointerException when it is
        // unboxed here.
        if (!edit) {
            params.put("html", this.html);
        }

        return params;
    }


}
