/*
 * Drives bookmark creation, editing, removal and sharing through the app's UI. It checks results
 * both in the app's static state (BookmarksBinder.data, FolderAdapter.cId) and on the server, via
 * requests made with the app's own ApiClient and session. A local HTTP server serves test HTML
 * pages, giving the server's link parse real pages to fetch. Helpers create collections and
 * bookmarks straight through the API, open BookmarkActivity sheets and wait until their loading
 * view is hidden. Every wait goes through AppTest.waitFor, so asynchronous answers are delivered
 * on the main looper.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import io.raindrop.raindropio.adapters.BookmarksBinder;
import io.raindrop.raindropio.adapters.FolderAdapter;
import io.raindrop.raindropio.adapters.SectionBinder;
import io.raindrop.raindropio.helpers.BookmarkMedia;
import io.raindrop.raindropio.helpers.DialogListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookmarkTest extends AppTest {
    /**
     * Created on first use and kept for the rest of the run. PAGES maps each path to its html and
     * is never cleared.
     */
    static HttpServer pages;
    static final Map<String, String> PAGES = new HashMap<>();

    /** Serves the html on 127.0.0.1, where the stand-in's parse can fetch it; returns its address. */
    static String page(String html) throws Exception {
        if (pages == null) {
            // Port 0 lets the system pick a free port, read back through getAddress when building
            // URLs.
            pages = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            pages.createContext("/", ex -> {
                // An unknown path gets a 404 with an empty body.
                String h = PAGES.get(ex.getRequestURI().getPath());
                byte[] b = (h == null ? "" : h).getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count, so non-ASCII html
                // is sent whole.
                ex.sendResponseHeaders(h == null ? 404 : 200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            pages.start();
        }
        // The path comes from the map size before the put, so pages get /p0, /p1 and so on, each
        // unique because entries are never removed.
        String path = "/p" + PAGES.size();
        PAGES.put(path, html);
        return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
    }

    /** A request through the app's own client and session. */
    static JSONObject call(boolean post, String path, RequestParams p) throws Exception {
        // The one-element array lets the callbacks hand back a result. onFailure stores an empty
        // object so the wait still ends, and a failure reads as "{}".
        final JSONObject[] r = new JSONObject[1];
        ApiClient.callback cb = new ApiClient.callback() {
            public void onSuccess(int s, Header[] h, JSONObject json) { r[0] = json; }
            public void onFailure() { r[0] = new JSONObject(); }
        };
        // POST goes through ApiClient.create and GET through ApiClient.get; GET callers pass null
        // params.
        if (post) ApiClient.create(path, p, cb);
        else ApiClient.get(path, p, cb);
        waitFor(() -> r[0] != null);
        return r[0];
    }

    static int collection(String title) throws Exception {
        RequestParams p = new RequestParams();
        p.put("title", title);
        p.put("parentId", "root");
        // Creates a top-level collection and returns the _id the server gave it.
        return call(true, "collection", p).getJSONObject("item").getInt("_id");
    }

    static Bookmark bookmark(int collectionId) throws Exception {
        Bookmark b = new Bookmark();
        // Each bookmark links to a fresh page, so no two tests share a link.
        b.setLink(page("<title>x</title>"));
        b.setTitle("Old");
        b.setHtml("<p>kept</p>");
        b.setCollectionId(collectionId);
        ArrayList<BookmarkMedia> m = new ArrayList<>();
        m.add(new BookmarkMedia("image", "http://127.0.0.1/a.png"));
        m.add(new BookmarkMedia("image", "http://127.0.0.1/b.png"));
        b.setMedia(m);
        // getParams(false) includes the html (checked in a later test). The server's id is stored
        // back on the object so later edits and lookups use it.
        b.setId(call(true, "raindrop", b.getParams(false)).getJSONObject("item").getInt("_id"));
        return b;
    }

    static JSONObject item(int id) throws Exception {
        return call(false, "raindrop/" + id, null).getJSONObject("item");
    }

    static BookmarkActivity sheet(Intent i) throws Exception {
        final BookmarkActivity a = Robolectric.buildActivity(BookmarkActivity.class, i).setup().get();
        // A hidden loading view marks the sheet as done loading its bookmark or parsed link.
        waitFor(() -> a.view.findViewById(R.id.loading).getVisibility() == View.GONE);
        return a;
    }

    static BookmarkActivity edit(int id) throws Exception {
        return sheet(new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class).putExtra("id", id));
    }

    static void waitText(final TextView v, final String text) throws Exception {
        waitFor(() -> v.getText().toString().equals(text));
    }

    static void open(final int cid) throws Exception {
        Home.openCollection(cid);
        // Opening is asynchronous; it counts as done once the adapter's static cId equals cid.
        waitFor(() -> FolderAdapter.cId == cid);
    }

    static boolean listed(int id) {
        // A linear scan of the app's static bookmark list.
        for (Bookmark b : BookmarksBinder.data) if (b.getId() == id) return true;
        return false;
    }

    /**
     * The same depth-first search as the text lookup in AccountTest, but with any predicate.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void save(final BookmarkActivity s) throws Exception {
        s.mSave.performClick();
        // Only a successful save finishes the sheet; a failed save leaves it open, as a later test
        // shows.
        waitFor(s::isFinishing);
    }

    @Test
    public void fabLinkIsParsedSavedIntoTheOpenCollectionAndListed() throws Exception {
        Home home = home();
        int cid = collection("Reading");
        // The link should land in the collection opened here.
        open(cid);
        String url = page("<html><head><title>Tea notes</title><meta name=\"description\" content=\"All about tea\">"
                + "</head><body><article>Green tea.</article></body></html>");
        home.fabClick(null);
        // Idling lets the fab sheet be laid out before its list is read.
        shadowOf(home.getMainLooper()).idle();
        ListView list = (ListView) home.getWindow().getDecorView().findViewById(R.id.dialogplus_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // The row is found by the DialogListItem id "bookmark", not by position.
            if (o instanceof DialogListItem && ((DialogListItem) o).getId().equals("bookmark"))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(url);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BookmarkActivity s = sheet(waitForStart(BookmarkActivity.class));
        // The sheet is prefilled with the open collection, the page's title and its meta
        // description.
        waitText((TextView) s.view.findViewById(R.id.collectionName), "Reading");
        assertEquals("Tea notes", s.mTitle.getText().toString());
        assertEquals("All about tea", s.mExcerpt.getText().toString());
        save(s);
        waitFor(() -> !BookmarksBinder.data.isEmpty() && BookmarksBinder.data.get(0).getTitle().equals("Tea notes"));
        Bookmark b = BookmarksBinder.data.get(0);
        // The section binder at index 2 shows the count of bookmarks in the open collection.
        assertEquals("1 " + home.getString(R.string.bookmarks), ((SectionBinder) Home.bookmarksAdapter.getDataBinder(2)).getText());
        assertEquals(cid, b.getCollectionId());
        assertEquals(url, b.getLink());
        // The server classifies a page with an article element as type "article".
        assertEquals("article", item(b.getId()).getString("type"));
    }

    @Test
    public void editSavesFieldsPickedCollectionAndCycledCover() throws Exception {
        home();
        int work = collection("Work"), later = collection("Later");
        Bookmark b = bookmark(work);
        BookmarkActivity s = edit(b.getId());
        TextView name = (TextView) s.view.findViewById(R.id.collectionName);
        waitText(name, "Work");
        s.mTitle.setText("New");
        s.mExcerpt.setText("Notes");
        // The tag text is split on commas and trimmed; an ampersand and non-ASCII letters survive.
        s.mTags.setText(" tea & cake, ünï ");
        s.mType.setSelection(1);
        name.performClick();
        Intent pick = waitForStart(CollectionPickerActivity.class);
        final CollectionPickerActivity p = Robolectric.buildActivity(CollectionPickerActivity.class, pick).setup().get();
        waitFor(() -> p.mProgressBar.getVisibility() == View.GONE);
        // The picker's adapter is searched for the child whose id is later; its group is expanded,
        // then the row is clicked by its flat list position.
        for (int g = 0; g < CollectionPickerActivity.mCollectionPickerAdapter.getGroupCount(); g++) {
            for (int c = 0; c < CollectionPickerActivity.mCollectionPickerAdapter.getChildrenCount(g); c++) {
                if (((Collection) CollectionPickerActivity.mCollectionPickerAdapter.getChild(g, c)).getId() == later) {
                    p.mListView.expandGroup(g);
                    p.mListView.performItemClick(null, p.mListView.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(g, c)), c);
                }
            }
        }
        // The picker's result is handed back to the sheet as the answer to the pick intent.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals("Later", name.getText().toString());
        // One click on the cover moves it to coverId 1, the second media entry, b.png.
        s.mCover.performClick();
        save(s);
        JSONObject o = item(b.getId());
        assertEquals("New", o.getString("title"));
        assertEquals("Notes", o.getString("excerpt"));
        assertEquals("[\"tea & cake\",\"ünï\"]", o.getJSONArray("tags").toString());
        assertEquals("article", o.getString("type"));
        assertEquals(later, o.getJSONObject("collection").getInt("$id"));
        assertEquals(1, o.getInt("coverId"));
        assertEquals("http://127.0.0.1/b.png", o.getString("cover"));
        // An edit must leave the stored html as created.
        assertEquals("<p>kept</p>", o.getString("html"));
    }

    @Test
    public void removeFromTheRowsSheetMovesToTrashAndLeavesTheList() throws Exception {
        home();
        // Collection -1 is the one the app shows as Inbox (see the video test).
        Bookmark b = bookmark(-1);
        open(-1);
        waitFor(() -> listed(b.getId()));
        // Idling lets the grid rows be bound before the search.
        shadowOf(Home.activity.getMainLooper()).idle();
        // The row's "more" button carries the bookmark id as its tag.
        find(Home.gridView, v -> v.getId() == R.id.more && Integer.valueOf(b.getId()).equals(v.getTag())).performClick();
        BookmarkActivity s = sheet(waitForStart(BookmarkActivity.class));
        assertEquals(View.VISIBLE, s.mRemove.getVisibility());
        s.mRemove.performClick();
        waitFor(s::isFinishing);
        assertFalse(listed(b.getId()));
        // -99 is the collection the removed bookmark moves to, the trash.
        assertEquals(-99, item(b.getId()).getJSONObject("collection").getInt("$id"));
    }

    @Test
    public void sharedLinkIsSavedIntoTheLastUsedCollection() throws Exception {
        home();
        int cid = collection("Shared");
        open(cid);
        String url = page("<title>Parsed</title>");
        // The link is taken out of the shared text "Look: <url>", and the subject becomes the
        // title.
        BookmarkActivity s = sheet(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), BookmarkActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look: " + url).putExtra(Intent.EXTRA_SUBJECT, "From a friend"));
        waitText((TextView) s.view.findViewById(R.id.collectionName), "Shared");
        save(s);
        // The first item of the collection's list on the server must be the shared link.
        JSONObject o = call(false, "raindrops/" + cid, null).getJSONArray("items").getJSONObject(0);
        assertEquals("From a friend", o.getString("title"));
        assertEquals(url, o.getString("link"));
    }

    @Test
    public void emptyTitleOrAFailedSaveShowsItsMessageAndTheFormAndAnEditLeavesHtmlOut() throws Exception {
        home();
        Bookmark b = bookmark(-1);
        BookmarkActivity s = edit(b.getId());
        // A title of only a space counts as empty: it shows server6, keeps the form open and sends
        // nothing.
        s.mTitle.setText(" ");
        s.mSave.performClick();
        shadowOf(s.getMainLooper()).idle();
        TextView msg = (TextView) find(s.getWindow().getDecorView(), v -> v.getId() == R.id.snackbar_text);
        assertEquals(s.getString(R.string.server6), msg.getText().toString());
        assertFalse(s.isFinishing());
        assertEquals(View.GONE, s.view.findViewById(R.id.loading).getVisibility());
        assertEquals("Old", item(b.getId()).getString("title"));
        // getParams(true), used for edits, leaves html out; getParams(false) sends it.
        assertFalse(b.getParams(true).has("html"));
        assertTrue(b.getParams(false).has("html"));
        // The bookmark is gone for good (trash, then out of it): the save answers false.
        api("DELETE", "raindrop/" + b.getId());
        api("DELETE", "raindrop/" + b.getId());
        s.mTitle.setText("New");
        s.mSave.performClick();
        waitFor(() -> find(s.getWindow().getDecorView(), v -> v.getId() == R.id.snackbar_text
                && ((TextView) v).getText().toString().equals(s.getString(R.string.saveError))) != null);
        assertEquals(View.GONE, s.view.findViewById(R.id.loading).getVisibility());
        assertFalse(s.isFinishing());
        // An error status with a JSON body reaches the caller's onFailure.
        assertEquals("{}", call(false, "no/such/path", null).toString());
    }

    @Test
    public void parsedVideoFromAllIsOfferedAsVideoAndSavedToInbox() throws Exception {
        home();
        // Saving from the "all" view goes to Inbox, and a page with a video element is offered as
        // a video, with the button text "Save Video".
        Home.saveLink(page("<title>Clip</title><video src=\"c.mp4\"></video>"));
        BookmarkActivity s = sheet(waitForStart(BookmarkActivity.class));
        assertEquals("Inbox", ((TextView) s.view.findViewById(R.id.collectionName)).getText().toString());
        assertEquals("Video", s.mType.getSelectedItem());
        assertEquals("Save Video", s.mSave.getText().toString());
        save(s);
        // After saving, the Inbox (-1) is open and its list has loaded, with the new bookmark
        // first.
        waitFor(() -> FolderAdapter.cId == -1 && !BookmarksBinder.data.isEmpty());
        Bookmark b = BookmarksBinder.data.get(0);
        assertEquals("Clip", b.getTitle());
        assertEquals("video", item(b.getId()).getString("type"));
        // Edited later, it is still offered and saved as a video.
        BookmarkActivity e = edit(b.getId());
        assertEquals("Video", e.mType.getSelectedItem());
        save(e);
        assertEquals("video", item(b.getId()).getString("type"));
    }
}
