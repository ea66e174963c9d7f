/*
 * Shows one collection as a four-part list: a header, its child collections, a second header, then
 * its bookmarks, each held by a binder. loadChilds and loadBookmarks each fetch from ApiClient. On
 * page 0 they first draw any JSON array cached in SharedPreferences, then replace it with the
 * server's answer and re-cache it. reset must run before bookmarks can load, because noMore starts
 * true. setCountLabel waits until neither load is pending, then fills the headers and reports to
 * the listener.
 */
package io.raindrop.raindropio.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.loopj.android.http.RequestParams;
import com.yqritc.recyclerviewmultipleviewtypesadapter.ListBindAdapter;

import io.raindrop.raindropio.ApiClient;
import io.raindrop.raindropio.Bookmark;
import io.raindrop.raindropio.Helpers;
import io.raindrop.raindropio.Home;
import io.raindrop.raindropio.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderAdapter extends ListBindAdapter {
    /**
     * These are static, so the view mode, sort, search text, collection id and page are shared by
     * every instance and can be set from outside before a load.
     */
    public static String viewType = "grid";
    public static String orderBy = "sort";
    public static String searchQuery = "";
    public static int cId = -1;
    public static int page = 0;
    SharedPreferences sp;

    String bookmarksCacheURL = "";
    int count = 0;
    /**
     * Starts true, so loadBookmarks and moreBookmarks do nothing until reset sets it false.
     */
    Boolean noMore = true;
    Boolean loading = false;
    /**
     * Set once the first-draw animation has run or cached rows were shown, so firstDraw runs at
     * most once per reset.
     */
    Boolean animated = false;
    Activity context;
    MyListener listener;

    String childsCacheURL = "";
    Boolean childsLoading = false;
    /**
     * Counts resets, so an answer to a request sent before the last reset is dropped.
     */
    int resets = 0;


    public interface MyListener {
        void onStart();
        void onDone(boolean haveItems, int page, boolean fromCache);
    }

    public FolderAdapter(Activity activityContext, MyListener listener){
        // The order fixes the binder indices used throughout: 0 child header, 1 ChildBinder, 2
        // bookmark header, 3 BookmarksBinder.
        addAllBinder(
            new SectionBinder(this),
            new ChildBinder(this, activityContext),
            new SectionBinder(this),
            new BookmarksBinder(this, activityContext, new BookmarksBinder.MyListener() {
                @Override
                public void onMore() {
                    moreBookmarks();
                }
            })
        );

        context = activityContext;
        this.listener = listener;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public boolean loadBookmarks() {
        // noMore is set true before the request, so paging stays blocked until a successful answer
        // decides it; on failure it stays true.
        if(!loading && !noMore) {
            loading = true;
            noMore = true;
            listener.onStart();

            RequestParams params = new RequestParams();
            params.put("perpage", "100");
            params.put("page", Integer.toString(page));
            params.put("sort", orderBy);
            if(!searchQuery.equals("")) {
                params.put("search", searchQuery);
            }

            String url = "raindrops/" + Integer.toString(cId);
            // The reset count is captured here, and the callbacks compare it so that an answer
            // arriving after a newer reset is ignored.
            final int reset = resets;

            if(page == 0) {
                // Only page 0 is cached. The key is Base64 of the URL plus the encoded params, so
                // each collection, sort and search gets its own entry.
                bookmarksCacheURL = Base64.encodeToString((url + "/" + params.toString()).getBytes(), Base64.NO_WRAP);
                try {
                    // When nothing is cached, the empty string fails to parse; the JSONException
                    // is caught and nothing is drawn.
                    JSONArray cacheArray = new JSONArray(sp.getString(bookmarksCacheURL, ""));
                    JSONtoBookmarks(cacheArray);
                    if(cacheArray.length() > 0) {
                        // Passing fromCache=true lets the labels update even though loading is
                        // still true.
                        this.setCountLabel(true, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            ApiClient.get(url, params, new ApiClient.callback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
                    if(reset != resets) return;
                    try{
                        if(page == 0) {
                            // On page 0, the cached rows drawn earlier are cleared before the
                            // fresh ones are appended, so nothing is listed twice.
                            BookmarksBinder binder = (BookmarksBinder) getDataBinder(3);
                            binder.data.clear();

                            SharedPreferences.Editor ed = sp.edit();
                            // The cache is overwritten with the server items, or with "" when
                            // there are none, which later parses as nothing.
                            ed.putString(bookmarksCacheURL, timeline.has("items") ? timeline.getJSONArray("items").toString() : "");
                            ed.commit();
                        }

                        if(timeline.has("items")) {
                            // An empty page ends paging. For example, if page 2 returns 0 items,
                            // noMore becomes true and moreBookmarks stops.
                            noMore = JSONtoBookmarks(timeline.getJSONArray("items"));
                        } else {
                            noMore = true;
                        }

                        if(timeline.has("count")) {
                            count = timeline.getInt("count");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    loading = false;
                    setCountLabel(true, false);
                }

                @Override
                public void onFailure() {
                    // noMore stays true, so only a reset asks again.
                    if(reset != resets) return;
                    loading = false;
                    setCountLabel(true, false);
                    ApiClient.onFailure();
                }
            });
        }


        // Always returns true, whether a request was started or not.
        return true;
    }

    /**
     * Appends each parsed bookmark to binder 3 and returns true only for an empty array. If
     * parsing fails partway, the items already added stay.
     */
    public boolean JSONtoBookmarks(JSONArray array){
        try {
            for (int i = 0; i < array.length(); i++) {
                BookmarksBinder binder = (BookmarksBinder) getDataBinder(3);
                binder.data.add(Helpers.ObjectToBookmark(array.getJSONObject(i), cId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return (array.length() == 0);
    }

    public final void moreBookmarks(){
        // Also waits for child collections, so the next page is not requested while the first
        // screen is still settling.
        if(!loading && !noMore && !childsLoading) {
            page++;
            loadBookmarks();
        }
    }

    public boolean loadChilds(){
        if(!childsLoading) {
            // A cId of 0 or below gets no child fetch. The labels are still refreshed so the
            // bookmark load can finish the screen.
            if (cId <= 0) {
                setCountLabel(true, false);
                return true;
            }

            childsLoading = true;

            String url = "collections?parent=" + Integer.toString(cId);
            final int reset = resets;

            // This reads the shared bookmarks page, so child collections are cached and cleared
            // only on the first page.
            if(page == 0) {
                // The key is Base64 of the URL alone, because this request carries no params.
                childsCacheURL = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
                try {
                    JSONArray cacheArray = new JSONArray(sp.getString(childsCacheURL, ""));
                    JSONtoChildrens(cacheArray);
                    if(cacheArray.length() > 0) {
                        this.setCountLabel(true, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            ApiClient.get(url, null, new ApiClient.callback() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject children) {
                    if(reset != resets) return;
                    try{
                        if(page == 0) {
                            ChildBinder binder = (ChildBinder) getDataBinder(1);
                            binder.data.clear();

                            SharedPreferences.Editor ed = sp.edit();
                            ed.putString(childsCacheURL, children.has("items") ? children.getJSONArray("items").toString() : "");
                            ed.commit();
                        }

                        if(children.has("items")) {
                            JSONtoChildrens(children.getJSONArray("items"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    childsLoading = false;
                    setCountLabel(true, false);
                }

                @Override
                public void onFailure() {
                    if(reset != resets) return;
                    childsLoading = false;
                    setCountLabel(true, false);
                    ApiClient.onFailure();
                }
            });
        }

        return true;
    }


    /**
     * Appends each parsed collection to binder 1. Items parsed before a JSONException are kept.
     */
    public void JSONtoChildrens(JSONArray array){
        try {
            for (int i = 0; i < array.length(); i++) {
                ChildBinder binder = (ChildBinder) getDataBinder(1);
                binder.data.add(Helpers.ObjectToCollection(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        ((BookmarksBinder)getDataBinder(3)).reset();
        ((ChildBinder)getDataBinder(1)).reset();

        ((SectionBinder)getDataBinder(0)).setText("");
        ((SectionBinder)getDataBinder(2)).setText("");

        // Bumping resets makes any in-flight callbacks return early; clearing noMore and both
        // loading flags allows a fresh page-0 load.
        resets++;
        page = 0;
        noMore = false;
        loading = false;
        childsLoading = false;
        animated = false;
        searchQuery = "";

        notifyDataSetChanged();
    }

    public final void changeView(String type) {
        viewType = type;
        ((BookmarksBinder)getDataBinder(3)).viewType = viewType;
        ((ChildBinder)getDataBinder(1)).viewType = viewType;
    }

    public final boolean setCountLabel(boolean update, boolean fromCache) {
        // This runs when no load is pending, or always for cached data, so the UI can show cache
        // while network requests are open.
        if(!loading && !childsLoading || fromCache == true) {

            // Headers and onDone(true) happen only when some rows exist.
            if(((BookmarksBinder)getDataBinder(3)).data.size() > 0 || ((ChildBinder)getDataBinder(1)).data.size() > 0) {


                if (((ChildBinder)getDataBinder(1)).data.size() > 0) {
                    ((SectionBinder)getDataBinder(0)).setText(context.getResources().getString(R.string.nestedCollections));
                }

                // A server count labels the bookmark header and is also pushed to the collection
                // entry in the navigation drawer.
                if(count > 0) {
                    ((SectionBinder) getDataBinder(2)).setText(count + " " + context.getResources().getString(R.string.bookmarks));

                    //refresh collection data
                    Home.mNavigationDrawerFragment.collectionsAdapter.updateCollection(cId, "count", Integer.toString(count));
                } else if(fromCache == true) {
                    ((SectionBinder) getDataBinder(2)).setText(context.getResources().getString(R.string.bookmarks));
                }

                if(fromCache) {
                    animated = true;
                }

                // firstDraw runs only for the first page and only if neither cached data nor an
                // earlier call already set animated.
                if(page == 0 && !animated) {
                    ((BookmarksBinder) getDataBinder(3)).firstDraw();
                    ((ChildBinder) getDataBinder(1)).firstDraw();
                }
                animated = true;


                listener.onDone(true, page, fromCache);
            } else if(!fromCache) {
                listener.onDone(false, page, fromCache);
            }

            if(update) {
                notifyDataSetChanged();
            }
        }

        return true;
    }


    /**
     * Removes both cache entries for the current view, so the next page-0 load does not first show
     * rows that were edited.
     */
    public void cleanCache() {
        SharedPreferences.Editor ed = sp.edit();
        if(!bookmarksCacheURL.equals("")) {
            ed.remove(bookmarksCacheURL);
        }

        if(!childsCacheURL.equals("")) {
            ed.remove(childsCacheURL);
        }
        ed.commit();
    }
    /**
     * Inserts at the top and notifies just that row, so setCountLabel is called without a full
     * refresh; the count rises by one.
     */
    public final void addBookmark(Bookmark bookmark) {
        ((BookmarksBinder)getDataBinder(3)).data.add(0, bookmark);
        ((BookmarksBinder)getDataBinder(3)).notifyBinderItemInserted(0);

        count += 1;
        setCountLabel(false, false);

        cleanCache();
    }


    /**
     * Replaces the first bookmark with the same id and stops there; if none matches, nothing
     * changes and the cache is kept.
     */
    public final void updateBookmark(Bookmark bookmark) {
        for (int i = 0; i < ((BookmarksBinder) getDataBinder(3)).data.size(); i++) {
            if (((BookmarksBinder) getDataBinder(3)).data.get(i).getId() == bookmark.getId()) {
                ((BookmarksBinder) getDataBinder(3)).data.set(i, bookmark);
                ((BookmarksBinder) getDataBinder(3)).notifyBinderItemChanged(i);

                cleanCache();
                return;
            }
        }
    }

    /**
     * Removes the first bookmark with that id and lowers the count by one; an unknown id changes
     * nothing.
     */
    public final void removeBookmark(int bookmarkId) {
        for (int i = 0; i < ((BookmarksBinder) getDataBinder(3)).data.size(); i++) {
            if (((BookmarksBinder) getDataBinder(3)).data.get(i).getId() == bookmarkId) {
                ((BookmarksBinder) getDataBinder(3)).notifyBinderItemRemoved(i);
                ((BookmarksBinder) getDataBinder(3)).data.remove(i);

                count -= 1;
                setCountLabel(false, false);

                cleanCache();
                return;
            }
        }
    }


    /**
     * A header shows only when its text is non-empty. For example, with 3 children the child
     * header is at 0, the children are at 1–3, and the bookmark header is at 4; with no child
     * header it is at 0.
     */
    public boolean isSection(int position) {
        boolean hasChilds = !((SectionBinder) getDataBinder(0)).getText().equals("");
        boolean hasBookmarks = !((SectionBinder) getDataBinder(2)).getText().equals("");
        int childsCount = (hasChilds) ? ((ChildBinder)getDataBinder(1)).data.size() + 1 : 0;

        return ((position == 0 && hasChilds) || (hasBookmarks && position == childsCount));
    }

}
