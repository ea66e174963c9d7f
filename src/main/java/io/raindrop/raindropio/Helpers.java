/*
 * Static helpers shared by the app's screens: they turn server JSON into Bookmark, Collection and
 * Group objects, send group and collection edits through ApiClient, and supply small URL, plural,
 * color and layout utilities. The network helpers return at once and act later inside ApiClient
 * callbacks, so their callers get results only through the Runnable, SimpleCallback or listener
 * they pass in. The collection-path lookup shares three static fields (parentsCache,
 * collectionParents, collectionParentsLastId). getCollectionPath resets them, fills the cache if
 * needed, walks parent links with getCollectionPathById, then fetches the top collection's title
 * before reporting the joined path.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.loopj.android.http.RequestParams;

import io.raindrop.raindropio.helpers.BookmarkMedia;
import io.raindrop.raindropio.helpers.SimpleCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {

    /**
     * Flat array of collection objects, each read for "_id", "title" and "parent.$id". It stays
     * filled across lookups until clearParentsCache, and setCollectionParents replaces it on every
     * lookup.
     */
    static JSONArray parentsCache;
    getCollectionPathListener getCollectionPathListener;

    /**
     * Shows a themed list dialog with an icon per entry; the tapped row's position is passed to
     * WelcomeSocial as "socialIndex".
     */
    public static void socialLoginDialog(final Activity activity, int title){

        // Keep both arrays the same length and order, because the index sent to WelcomeSocial is
        // just the row position.
        final String items[] = new String[]{"Google", "Facebook", "Twitter", "Вконтакте"};
        final Integer icons[] = new Integer[]{R.drawable.google, R.drawable.facebook, R.drawable.twitter, R.drawable.vk};

        ListAdapter adapter = new ArrayAdapterWithIcon(activity, items, icons);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
        builder.setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                Intent intent = new Intent(activity,WelcomeSocial.class);
                Bundle b = new Bundle();
                b.putInt("socialIndex", item);
                intent.putExtras(b);
                activity.startActivity(intent);

            }
        }).show();

    }

    public static Collection defaultCollection(Activity activity, int id){

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activity);

        Collection collection;

        switch (id){
            case -1:
                collection = new Collection(
                    id,
                    activity.getResources().getString(R.string.defaultCollection__1),
                    "",
                    "drawable://" + R.drawable.ic_marker_catch_up,
                    0,
                    false,
                        sPref.getString("default_collection_" + Integer.toString(id) + "_view", "list")
                );
                break;
            case 0:
                collection = new Collection(
                    id,
                    activity.getResources().getString(R.string.allBookmarks),
                    "",
                    "drawable://" + R.drawable.ic_hub,
                    0,
                    false,
                        sPref.getString("default_collection_" + Integer.toString(id) + "_view", "list")
                );
                break;
            case -2:
                collection = new Collection(
                    id,
                    activity.getResources().getString(R.string.favoriteSites),
                    "",
                    "drawable://" + R.drawable.ic_marker_favorite,
                    0,
                    false,
                        sPref.getString("default_collection_" + Integer.toString(id) + "_view", "simple")
                );
                break;
            case -3:
                collection = new Collection(
                        id,
                        activity.getResources().getString(R.string.articles),
                        "",
                        "drawable://" + R.drawable.ic_marker_favorite,
                        0,
                        false,
                        sPref.getString("default_collection_" + Integer.toString(id) + "_view", "list")
                );
                break;
            case -99:
                collection = new Collection(
                        id,
                        activity.getResources().getString(R.string.defaultCollection__99),
                        "",
                        "drawable://" + R.drawable.ic_marker_trash,
                        0,
                        false,
                        sPref.getString("default_collection_" + Integer.toString(id) + "_view", "list")
                );
                break;
            default:
                collection = new Collection(
                    id,
                    activity.getResources().getString(R.string.defaultCollection_0),
                    "",
                    "",
                    0,
                    false,
                    "list"
                );
        }

        return collection;
    }

    /**
     * Returns 1, 2 or 5 to pick the plural form for a count. n=12 gives 5, because 12%100 is in
     * 5..19. n=21 gives 1, since the last digit 1 maps to index 0. n=3 gives 2, and n=0 gives 5. n
     * must be non-negative, since a negative remainder would index before the dictionary.
     */
    public static int sclon(int n) {
        int[] sclonDictionary = {2, 0, 1, 1, 1, 2};
        int[] variants = {1, 2, 5};
        return variants[(n % 100 > 4 && n % 100 < 20) ? 2 : sclonDictionary[(n % 10 < 5) ? n % 10 : 5]];
    }

    public static String isURL(String s) {

        String regex = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

        if(s != null) {
            s = s.trim();

            // The fallback is built after trimming, so surrounding whitespace cannot make the
            // whole-string match fail.
            String v = "http://" + s;
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(s);
            // find() looks for the pattern anywhere in the text, while matches() below requires
            // the entire prefixed string to fit it.
            if (m.find()) {
                s = m.group(0);
            } else if (v.matches(regex)) {
                s = v;
            } else {
                s = "";
            }
        } else {
            s = "";
        }

        return s;
    }

    /**
     * Maps one bookmark JSON object to a Bookmark, using defaults for absent keys. Each group of
     * fields is parsed in its own try, so a bad value in one group does not discard the others. If
     * the constructor call throws, the empty Bookmark from the first line is kept, and the later
     * setters still apply to it.
     */
    public static Bookmark ObjectToBookmark(JSONObject b, int defaultCid){

        Bookmark bookmark = new Bookmark();
        // Stays empty when "tags" is absent. If a tag read fails partway, the later slots of the
        // sized array remain null.
        String[] tags = new String[0];
        try {
            if (b.has("tags")) {
                JSONArray Tags = b.getJSONArray("tags");
                tags = new String[Tags.length()];
                for (int t = 0; t < Tags.length(); t++) {
                    tags[t] = Tags.getString(t);
                }
            }
        } catch (JSONException ignored) {
        }



        try {
            bookmark = new Bookmark(
                b.has("_id") ? b.getInt("_id") : 0,
                b.has("link") ? b.getString("link") : "",
                b.has("title") ? b.getString("title") : "",
                b.has("excerpt") ? b.getString("excerpt") : "",
                b.has("cover") ? b.getString("cover") : "",
                b.has("domain") ? b.getString("domain") : "",
                b.has("type") ? b.getString("type") : "link",
                tags
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (b.has("media")) {
                // The list is set on the bookmark only after every entry parses; one malformed
                // media item leaves media unset.
                ArrayList<BookmarkMedia> media = new ArrayList<>();
                JSONArray Media = b.getJSONArray("media");

                for (int t = 0; t < Media.length(); t++) {
                    media.add(new BookmarkMedia(Media.getJSONObject(t).getString("type"), Media.getJSONObject(t).getString("link")));
                }

                bookmark.setMedia(media);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // "coverId" may be JSON null, and getInt would throw on it, so null is skipped.
            if (b.has("coverId") && !b.isNull("coverId")) {
                bookmark.setCoverId(b.getInt("coverId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The owning collection comes from the nested "$id"; bookmarks without it are
            // attributed to defaultCid.
            if (b.has("collection")) {
                bookmark.setCollectionId(b.getJSONObject("collection").getInt("$id"));
            }else{
                bookmark.setCollectionId(defaultCid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (b.has("html")) {
                bookmark.setHtml(
                    b.getString("html")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bookmark;
    }

    /**
     * Maps one collection JSON object to a Collection, passing the first cover URL through
     * ApiClient.fixURL. Everything runs in one try. A failure before the constructor returns the
     * empty Collection(). A failure after it keeps the built collection without the remaining
     * parent, level or author values.
     */
    public static Collection ObjectToCollection(JSONObject c){

        Collection clean = new Collection();

        try {
            String cover = "";
            if(c.has("cover")){
                JSONArray covers = c.getJSONArray("cover");
                if(covers.length() > 0){
                    cover = ApiClient.fixURL(covers.getString(0));
                }
            }

            clean = new Collection(
                    c.has("_id") ? c.getInt("_id") : 0,
                    c.has("title") ? c.getString("title") : "",
                    c.has("excerpt") ? c.getString("excerpt") : "",
                    cover,
                    c.has("count") ? c.getInt("count") : 0,
                    c.has("public") ? c.getBoolean("public") : false,
                    c.has("view") ? c.getString("view") : "list"
            );

            if(c.has("parent")){
                if(c.getJSONObject("parent").has("$id")) {
                    clean.setParentId(c.getJSONObject("parent").getInt("$id"));
                }
            }
            if(c.has("level")){
                clean.setLevel(c.getInt("level"));
            }
            if(c.has("author")){
                clean.setIsAuthor(c.getBoolean("author"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return clean;

    }

    /**
     * Builds the group list: it appends a synthetic default group to the caller's groups array
     * (mutating it) and maps every listed collection id to its parsed Collection. Each group
     * receives the collections it names, and the default group collects the ones no group claimed.
     * The result is ordered by GroupsSorter.
     */
    public static ArrayList<Group> ObjectToGroups(JSONArray groups, JSONObject collections, String mDefaultGroupTitle){
        /* Create default Group */
        JSONObject defaultGroup = null;

        try {
            // The marker "default": true is what the loop below checks, and sort -1 is stored with
            // it.
            defaultGroup = new JSONObject("{\"title\": \"" + mDefaultGroupTitle + "\", \"hidden\": false, \"sort\": -1, \"default\": true}");
        } catch (JSONException ignored) { }

        // Added last, so by the time the default group is processed, the backup list holds only
        // ids that no real group claimed.
        groups.put(defaultGroup);

        ArrayList<Collection> collectionsList = new ArrayList<>();
        ArrayList<Integer> collectionsIds = new ArrayList<>();
        ArrayList<Integer> collectionsIdsBackup = new ArrayList<>();

        ArrayList<Group> mGroups = new ArrayList<>();

        try {
            if(collections.has("items")) {
                JSONArray clts = collections.getJSONArray("items");
                for (int i = 0; i < clts.length(); i++) {

                    JSONObject c = clts.getJSONObject(i);

                    if(c.has("cover")){
                        JSONArray covers = c.getJSONArray("cover");
                        if(covers.length() > 0){
                            ApiClient.fixURL(covers.getString(0));
                        }
                    }

                    collectionsList.add(ObjectToCollection(c));

                    // collectionsIds stays index-aligned with collectionsList for lookups.
                    // collectionsIdsBackup shrinks as ids get assigned, leaving the unassigned
                    // ones.
                    collectionsIds.add(c.has("_id") ? c.getInt("_id") : 0);
                    collectionsIdsBackup.add(c.has("_id") ? c.getInt("_id") : 0);
                }
            }

            for(int i = 0; i < groups.length(); i++){
                JSONObject group = groups.getJSONObject(i);

                // A group with neither "collections" nor "default" is still added, with no
                // collections.
                Boolean addThisGroup = true;

                ArrayList<Collection> forGroup = new ArrayList<>();
                if(group.has("collections")){
                    JSONArray cIds = group.getJSONArray("collections");
                    for(int c = 0; c < cIds.length(); c++){

                        // Ids listed by a group but missing from the collections response are
                        // skipped.
                        int cIndex = collectionsIds.indexOf(cIds.getInt(c));
                        if(cIndex >= 0){
                            forGroup.add(collectionsList.get(cIndex));
                            // remove(int) removes by position. If an id is listed in two groups,
                            // both groups get the collection, and the second lookup here finds -1.
                            int cbIndex = collectionsIdsBackup.indexOf(cIds.getInt(c));
                            if(cbIndex >= 0) {
                                collectionsIdsBackup.remove(cbIndex);
                            }
                        }

                    }
                }else{
                    // The default group takes the leftovers. If there are none, it is kept only
                    // when no earlier group was added, so the result is never empty. For example,
                    // groups A and B covering all collections drop it, while no groups and no
                    // collections yield one empty default group.
                    if(group.has("default")){
                        if(collectionsIdsBackup.size() > 0) {
                            for (int c = 0; c < collectionsIdsBackup.size(); c++) {
                                forGroup.add(collectionsList.get(collectionsIds.indexOf(collectionsIdsBackup.get(c))));
                            }
                        }else if(mGroups.size() == 0){
                            addThisGroup = true;
                        }else{
                            addThisGroup = false;
                        }
                    }
                }
                if(addThisGroup) {
                    Group g = new Group(
                            group.has("title") ? group.getString("title") : "",
                            group.has("hidden") ? group.getBoolean("hidden") : false,
                            group.has("sort") ? group.getInt("sort") : 0,
                            forGroup
                    );

                    mGroups.add(g);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mGroups.size() > 0) {
            Collections.sort(mGroups, new GroupsSorter());
        }

        return mGroups;
    }

    /**
     * Serializes groups as {"groups":[{title, hidden, sort, collections:[ids]}]} and sends it as
     * an update of "userConfig". The "default" flag is not written, so a saved default group comes
     * back as an ordinary group listing its ids. afterSave runs only on success.
     */
    public static void saveGroupChanges(ArrayList<Group> mGroups, final Runnable afterSave){

        JSONObject params = new JSONObject();
        JSONArray groups = new JSONArray();

        try {

            for(int i = 0; i < mGroups.size(); i++){

                JSONObject group = new JSONObject();
                group.put("title", mGroups.get(i).getTitle());
                group.put("hidden", mGroups.get(i).getHidden());
                group.put("sort", mGroups.get(i).getSort());


                JSONArray collections = new JSONArray();

                for(int j = 0; j < mGroups.get(i).collections.size(); j++){

                    collections.put(mGroups.get(i).collections.get(j).getId());

                }
                group.put("collections", collections);

                groups.put(group);

            }

            params.put("groups", groups);


        } catch (JSONException ignored) { }

        StringEntity se = null;
        try {
            // UTF-8 keeps non-ASCII group titles intact in the request body.
            se = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException ignored) { }

        ApiClient.update("userConfig", se, new ApiClient.callback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                if (afterSave != null) afterSave.run();
            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Form parameters for a collection update: cover_path is sent only when non-empty, and public
     * is sent as 1 or 0. getCover_path must not return null, because equals is called on it.
     */
    public static RequestParams getParamsFromCollection(Collection collection){

        RequestParams params = new RequestParams();

        params.put("title", collection.getTitle());
        if(!collection.getCover_path().equals("")) {
            params.put("cover_path", collection.getCover_path());
        }
        params.put("public", collection.getIsPublic() ? 1 : 0);
        params.put("view", collection.getView());

        return params;

    }

    /**
     * Linear scan across every group; returns the first collection with that id, or null if none
     * has it.
     */
    public static Collection getCollectionById(ArrayList<Group> mGroups, int id){
        for(int i = 0; i < mGroups.size(); i++){
            for(int j = 0; j < mGroups.get(i).collections.size(); j++){
                if(mGroups.get(i).collections.get(j).getId() == id){
                    return mGroups.get(i).collections.get(j);
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when the id is not found, which cannot be told apart from a match in the first
     * group.
     */
    public static int getGroupIndexByCollectionId(ArrayList<Group> mGroups, int id){
        for(int i = 0; i < mGroups.size(); i++){
            for(int j = 0; j < mGroups.get(i).collections.size(); j++){
                if(mGroups.get(i).collections.get(j).getId() == id){
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Sends the collection's fields to "collection/<id>". Success gives no message. A false or
     * missing "result" shows the saveError snackbar, and a transport failure goes to
     * ApiClient.onFailure.
     */
    public static void saveCollection(final Activity mContext, Collection collection){

        RequestParams params = getParamsFromCollection(collection);

        ApiClient.update("collection/" + Integer.toString(collection.getId()), params, new ApiClient.callback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                try {
                    if (!json.getBoolean("result")) {
                        Snackbar.make(mContext.findViewById(android.R.id.content), R.string.saveError, Snackbar.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Snackbar.make(mContext.findViewById(android.R.id.content), R.string.saveError, Snackbar.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Deletes "raindrop/<rId>". On success it runs the callback, shows a snackbar and removes the
     * bookmark from Home's adapter when Home is active. It then finishes the calling activity, so
     * the callback must not rely on that activity staying open.
     */
    public static void removeBookmark(final Activity activity, final int rId, final SimpleCallback callback){
        ApiClient.del("raindrop/" + Integer.toString(rId), new ApiClient.callback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                callback.onDone();
                Snackbar.make(activity.findViewById(android.R.id.content), R.string.removeSuccess, Snackbar.LENGTH_SHORT).show();
                if(Home.active) {
                    Home.bookmarksAdapter.removeBookmark(rId);
                }
                activity.finish();
            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Layout params that are full-width, wrap-content and bottom-aligned, with a dp margin on one
     * side. size 16 at density 2.0 becomes 32 px (truncated). Any pos other than "top" or "bottom"
     * adds no margin.
     */
    public static RelativeLayout.LayoutParams makeMargin(Activity activity, int size, String pos){

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        int dps = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, activity.getResources().getDisplayMetrics());

        if("top".equals(pos)) {
            params.setMargins(0, dps, 0, 0);
        }else if("bottom".equals(pos)){
            params.setMargins(0, 0, 0, dps);
        }

        return params;
    }

    public static String getHost(String url) {
        if(url == null || url.length() == 0) {
            return "";
        }

        int doubleslash = url.indexOf("//");
        if(doubleslash == -1) {
            doubleslash = 0;
        } else {
            doubleslash += 2;
        }

        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();

        int port = url.indexOf(':', doubleslash);
        end = (port > 0 && port < end) ? port : end;

        return url.substring(doubleslash, end);
    }

    /**
     * Keeps the last two labels of the host: "a.b.example.com" advances the start past each dot
     * until the next dot is the last one, leaving "example.com". A host with one dot or none is
     * returned whole.
     */
    public static String getBaseDomain(String url) {
        String host = getHost(url);

        int startIndex = 0;
        int nextIndex = host.indexOf('.');
        int lastIndex = host.lastIndexOf('.');
        while (nextIndex < lastIndex) {
            startIndex = nextIndex + 1;
            nextIndex = host.indexOf('.', startIndex);
        }
        if (startIndex > 0) {
            host = host.substring(startIndex);
        }

        return host;
    }

    /**
     * Finishes the caller so Back does not return to a screen that needs a login.
     */
    public static void goToWelcomePage(final Activity activity){
        Intent intent = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Runs the callback only when the "logged" preference is true. Otherwise it redirects to the
     * welcome page, and the callback never runs.
     */
    public static void checkLogin(final Activity activity, final SimpleCallback callback){

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if(!sPref.getBoolean("logged", false)) {
            goToWelcomePage(activity);
        }else{
            callback.onDone();
        }

    }

    /**
     * Darkens colors whose average channel exceeds 150 by factor 1 - (mid - 150)/100. An average
     * of 200 gives factor 0.5, so (200,200,200) becomes (100,100,100). An average of 250 or more
     * gives factor 0 or below, which darkenColor clamps to black. Darker colors are returned
     * unchanged.
     */
    public static int onlyDarkColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int mid = (r + g + b) / 3;
        int border = 150;
        float fact = 1f;
        if(mid > border){
            float diff = (float) (mid - border) / 100;
            fact -= diff;
            color = Helpers.darkenColor(color, fact);
        }

        return color;
    }

    /**
     * Scales each RGB channel by fraction and keeps alpha. The max with 0 handles the negative
     * factors onlyDarkColor can pass.
     */
    public static int darkenColor(int color, float fraction) {

        int A = Color.alpha(color);
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);

        R = Math.max((int)(R * fraction), 0);
        G = Math.max((int)(G * fraction), 0);
        B = Math.max((int)(B * fraction), 0);

        return Color.argb(A, R, G, B);
    }

    /**
     * Titles gathered from the start collection upward. getCollectionPath clears it, so only one
     * path lookup may run at a time.
     */
    static ArrayList<String> collectionParents = new ArrayList<>();
    /**
     * The last id visited: the first ancestor not found in parentsCache, whose title is then
     * fetched separately.
     */
    static int collectionParentsLastId = 0;

    /**
     * Recursively follows "parent.$id" through parentsCache, adding each ancestor's title but not
     * the starting collection's. Example: collection 5 with parent 4 ("B"), whose parent 1 is
     * absent from the cache. It visits 5 and skips it, visits 4 and adds "B", then visits 1, finds
     * no entry and leaves collectionParentsLastId at 1. Requires parentsCache to be non-null.
     */
    static public void getCollectionPathById(int id, int rootId){

        collectionParentsLastId = id;

        for(int i = 0; i < parentsCache.length(); i++) {
            try {
                if (parentsCache.getJSONObject(i).getInt("_id") == id) {

                    if(parentsCache.getJSONObject(i).getInt("_id") != rootId) {
                        collectionParents.add(parentsCache.getJSONObject(i).getString("title"));
                    }

                    getCollectionPathById(parentsCache.getJSONObject(i).getJSONObject("parent").getInt("$id"), rootId);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forces the next getCollectionPath call to refetch "childrens".
     */
    public static void clearParentsCache(){
        parentsCache = null;
    }

    public interface getCollectionPathListener {
        public void onDone(String path);
    }

    /**
     * Entry point for the path lookup. It resets the shared state, then uses the cache or first
     * downloads "childrens". The listener receives the path later, from a network callback.
     */
    public static void getCollectionPath(final int id, final getCollectionPathListener getCollectionPathListener){

        collectionParentsLastId = 0;
        collectionParents.clear();

        if(parentsCache != null){
            setCollectionParents(id, parentsCache, getCollectionPathListener);
        }else {

            String url = "childrens";
            ApiClient.get(url, null, new ApiClient.callback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                    try {
                        JSONArray items = json.getJSONArray("items");
                        setCollectionParents(id, items, getCollectionPathListener);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    ApiClient.onFailure();
                }
            });
        }

    }

    /**
     * Stores items as the cache, walks the parents, then fetches the topmost id's title. With the
     * earlier example, the list [B, R] is reversed to give "R / B". A collection missing from the
     * cache gets only its own fetched title.
     */
    public static void setCollectionParents(final int id, JSONArray items, final getCollectionPathListener getCollectionPathListener){
        parentsCache = items;
        getCollectionPathById(id, id);

        String url = "collection/" + Integer.toString(collectionParentsLastId);
        ApiClient.get(url, null, new ApiClient.callback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                try {
                    // If this read fails, the listener is still called, with the path lacking its
                    // top title. On a network failure the listener is never called.
                    collectionParents.add(json.getJSONObject("item").getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Titles were collected from child to root, and reversing puts the root first.
                Collections.reverse(collectionParents);
                System.out.println(collectionParents.toString());

                getCollectionPathListener.onDone(TextUtils.join(" / ", collectionParents));

            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * True for the large and xlarge screen-size buckets, which the masked value compares as
     * integers.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Fixed 400 dp width on tablets; full width elsewhere.
     */
    public static int dialogPlusWidth(Context context){
        if(isTablet(context)){
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, context.getResources().getDisplayMetrics());
        }else{
            return WindowManager.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Three grid columns on tablets, two elsewhere.
     */
    public static int getDisplayColumns(Activity activity){
        int columnCount = 2;

        if(Helpers.isTablet(activity)){
            columnCount = 3;
        }

        return columnCount;
    }

    /**
     * Opens a site page in the browser: "pro" adds its path, and any other name opens the site
     * root. URL is never empty, so the check below always passes.
     */
    public static void openStandartPage(Context context, String pageName){
        String URL = "https://raindrop.io/";

        switch (pageName){
            case "pro":
                URL += "static/pro";
                break;
        }

        if(!URL.equals("")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            context.startActivity(browserIntent);
        }
    }
}
