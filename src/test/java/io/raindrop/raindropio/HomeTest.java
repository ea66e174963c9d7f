/*
 * Robolectric tests that drive the Home screen against the API server: FolderAdapter paging and
 * search, the per-collection views, the reader screen, BookmarkJS timeouts and
 * Helpers.ObjectToBookmark. Each test first builds its data through the API: add and col post
 * forms and return the new _id. It then opens a collection through Home's static openCollection
 * and polls with waitFor. The polling stops once the RecyclerView's laid-out rows, or the static
 * state in Home, FolderAdapter, BookmarksBinder and ChildBinder, match what is wanted. Some checks
 * read private fields by reflection (FolderAdapter.loading, SwipeRefreshLayout.mListener), so they
 * depend on those names. Activities that a click starts are taken from nextStarted and built by
 * hand with Robolectric, which does not launch them itself.
 */
package io.raindrop.raindropio;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import io.raindrop.raindropio.adapters.BookmarksBinder;
import io.raindrop.raindropio.adapters.ChildBinder;
import io.raindrop.raindropio.adapters.FolderAdapter;
import io.raindrop.raindropio.helpers.DialogListItem;
import io.raindrop.raindropio.helpers.OnParseListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
    /**
     * Posts kv as alternating form keys and values (for example "title", "One") and returns the
     * new item's _id from the answer's item object.
     */
    private static int add(String path, String... kv) throws Exception {
        return api("POST", path, kv).getJSONObject("item").getInt("_id");
    }

    /**
     * parent is either "root" for the top level or a collection id; String.valueOf turns either
     * into the parentId form value.
     */
    private static int col(String title, Object parent) throws Exception {
        return add("collection", "title", title, "parentId", String.valueOf(parent));
    }

    /** The rows the list shows: headers, collection tiles and bookmark titles. */
    private static String rows(Home h) {
        RecyclerView g = h.findViewById(R.id.gridView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Only the children the RecyclerView has laid out are read, so on a long list this is
            // a prefix of the content. A child that is itself a TextView is read directly;
            // otherwise its item_Title view gives the text, or its title view when item_Title is
            // absent. Each text is followed by a bar, so an empty list gives "".
            TextView t = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.item_Title);
            s.append((t != null ? t : (TextView) v.findViewById(R.id.title)).getText()).append('|');
        }
        return s.toString();
    }

    /** Waits for the rows, and for the list's last page request to be answered before the test goes on. */
    private static void waitRows(final Home h, final String want) throws Exception {
        // The private loading field is read by reflection, so renaming it in FolderAdapter breaks
        // every test that waits here.
        final Field loading = FolderAdapter.class.getDeclaredField("loading");
        loading.setAccessible(true);
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return rows(h).equals(want) && !(Boolean) loading.get(Home.bookmarksAdapter);
                }
            });
        } catch (AssertionError e) {
            assertEquals(want, rows(h));
        }
    }

    /**
     * Titles in BookmarksBinder's static data list. These can differ from what is laid out: right
     * after a refresh this list still holds the earlier answer.
     */
    private static String cached() {
        StringBuilder s = new StringBuilder();
        for (Bookmark b : BookmarksBinder.data) s.append(b.getTitle()).append('|');
        return s.toString();
    }

    /** The DialogPlus sheet shown last. */
    private static View sheet(Home h) {
        ViewGroup content = h.findViewById(android.R.id.content);
        // Relies on the sheet being added as the last child of the activity's content view, so it
        // must be read right after the menu click that opens it.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * The layout manager's simple class name is how these tests tell the views apart:
     * GridLayoutManager for grid, StaggeredGridLayoutManager for masonry, LinearLayoutManager for
     * the plain list.
     */
    private static String layout(Home h) {
        return ((RecyclerView) h.findViewById(R.id.gridView)).getLayoutManager().getClass().getSimpleName();
    }

    /**
     * The menu click must come first, so that sheet finds the newly shown sheet as the last child
     * before the option inside it is clicked.
     */
    private static void pickView(Home h, int id) {
        shadowOf(h).clickMenuItem(R.id.action_more);
        sheet(h).findViewById(id).performClick();
    }

    /**
     * Reading holds Kid and two bookmarks, listed newest first. The server's page 0 holds both
     * bookmarks and page 1 is empty, and the test expects FolderAdapter.page to have stopped at 1.
     */
    @Test
    public void homeListsACollectionWithNestedOnesRefreshesFromCacheAndShowsEmpty() throws Exception {
        final Home h = home();
        int c = col("Reading", "root");
        col("Kid", c);
        add("raindrop", "title", "One", "link", "http://a.test/1", "collectionId", "" + c);
        add("raindrop", "title", "Two", "link", "http://a.test/2", "collectionId", "" + c);
        Home.openCollection(c);
        waitRows(h, "Nested collections|Kid|2 Bookmarks|Two|One|");
        assertEquals(1, FolderAdapter.page);

        add("raindrop", "title", "Three", "link", "http://a.test/3", "collectionId", "" + c);
        // The refresh listener is taken from SwipeRefreshLayout's private mListener and called
        // directly, standing in for a swipe.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(h.findViewById(R.id.refresh))).onRefresh();
        // Straight after onRefresh the binder must still hold the old titles. Three appears only
        // once the server's answer is handled, which the next wait checks.
        assertEquals("Two|One|", cached());
        waitRows(h, "Nested collections|Kid|3 Bookmarks|Three|Two|One|");

        ((RecyclerView) h.findViewById(R.id.gridView)).getChildAt(1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The empty state of Kid itself: its title comes with the server's answer.
                return Home.currentCollection.getTitle().equals("Kid") && h.findViewById(R.id.noItems).getVisibility() == View.VISIBLE
                        && ((TextView) h.findViewById(R.id.noItemsText)).getText().toString().equals(h.getString(R.string.collectionEmpty))
                        && h.findViewById(R.id.gridView).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * Reading is opened from a collection object built from the API's answer, rather than by id,
     * and Other is read the same way before the server goes down.
     */
    @Test
    public void anAnswerFromBeforeTheLastResetIsDroppedAndFailedAnswersStillSettleTheList() throws Exception {
        final Home h = home();
        int c = col("Reading", "root"), d = col("Other", "root");
        col("Kid", d);
        add("raindrop", "title", "One", "link", "http://a.test/1", "collectionId", "" + c);
        Home.openCollection(Helpers.ObjectToCollection(api("GET", "collection/" + c).getJSONObject("item")));
        Collection other = Helpers.ObjectToCollection(api("GET", "collection/" + d).getJSONObject("item"));
        Thread.sleep(500); // Reading's answers are in, not yet handed to the list
        // While down is set, every request gets 503, so every answer for Other fails. The list
        // must still settle on its empty view, and Reading's earlier answers must not fill the
        // binder, hence cached() is "".
        server.down = true;
        try {
            Home.openCollection(other);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return h.findViewById(R.id.noItems).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals("", cached());
        } finally {
            server.down = false;
        }
    }

    @Test
    public void viewsAreKeptPerCollectionAndSavedOnTheServer() throws Exception {
        final Home h = home();
        final int c = col("Pics", "root");
        Home.openCollection(c);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Home.currentCollection.getId() == c;
            }
        });
        // Picking grid changes the layout at once. The choice is then saved on the server, which
        // the next wait reads back as the collection's view "grid".
        pickView(h, R.id.viewGrid);
        assertEquals("GridLayoutManager", layout(h));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api("GET", "collection/" + c).getJSONObject("item").getString("view").equals("grid");
            }
        });
        // Masonry picked while Inbox is open stays with Inbox: All, opened next, still shows the
        // plain list.
        h.openCollectionInbox(null);
        pickView(h, R.id.viewMasonry);
        assertEquals("StaggeredGridLayoutManager", layout(h));
        h.openCollectionAll(null);
        assertEquals("LinearLayoutManager", layout(h));
        // Reopening Pics needs a wait before its grid returns, since its view comes with the
        // collection's answer.
        Home.openCollection(c);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return layout(h).equals("GridLayoutManager");
            }
        });
        // Inbox's masonry is asserted with no wait, so it must be set as soon as Inbox opens.
        h.openCollectionInbox(null);
        assertEquals("StaggeredGridLayoutManager", layout(h));
    }

    @Test
    public void searchByWordTagAndDomainThenTheTagsDialogThenCancel() throws Exception {
        final Home h = home();
        int c = col("Mix", "root");
        // Cats news has dogs.test only in its link's path and its domain is cats.test. So the
        // domain search for dogs.test matches only Dog, whose domain it is. The #news tag search
        // also matches only Dog, although "news" is in Cats news's title.
        add("raindrop", "title", "Cats news", "link", "http://cats.test/dogs.test", "tags[0]", "pets", "collectionId", "" + c);
        add("raindrop", "title", "Dog", "link", "http://dogs.test/b", "tags[0]", "news", "collectionId", "" + c);
        Home.openCollection(c);
        waitRows(h, "2 Bookmarks|Dog|Cats news|");
        shadowOf(h).clickMenuItem(R.id.action_search);
        TextView box = h.findViewById(R.id.search_input);
        // Each setText must start a search without a submit; the waits after it see the filtered
        // rows.
        box.setText("cats");
        waitRows(h, "1 Bookmarks|Cats news|");
        box.setText("#news");
        waitRows(h, "1 Bookmarks|Dog|");
        box.setText("dogs.test");
        waitRows(h, "1 Bookmarks|Dog|");

        shadowOf(h).clickMenuItem(R.id.action_tags);
        final ListView tags = sheet(h).findViewById(R.id.dialogplus_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tags.getAdapter().getCount() == 3;
            }
        });
        // The server lists tags by count and then by name, so news comes before pets. With one
        // more entry ahead of them the dialog has 3 rows, and pets sits at position 2.
        assertEquals("pets", ((DialogListItem) tags.getItemAtPosition(2)).getTitle());
        tags.performItemClick(null, 2, 2);
        waitRows(h, "1 Bookmarks|Cats news|");

        // Cancelling hides the search bar and brings back the unfiltered rows of the same
        // collection.
        shadowOf(h).clickMenuItem(R.id.action_cancel_search);
        assertEquals(View.GONE, h.findViewById(R.id.search_wrap).getVisibility());
        waitRows(h, "2 Bookmarks|Dog|Cats news|");
        assertEquals(c, Home.currentCollection.getId());
    }

    @Test
    public void viewShowsTheLinkOrTheArticleInReaderFormAndEdits() throws Exception {
        final Home h = home();
        int c = col("Read", "root");
        add("raindrop", "title", "Page", "link", "http://a.test/p", "collectionId", "" + c);
        int art = add("raindrop", "title", "Essay", "type", "article", "html", "<p>Body text</p>", "link", "http://a.test/e", "collectionId", "" + c);
        Home.openCollection(c);
        waitRows(h, "2 Bookmarks|Essay|Page|");
        RecyclerView g = h.findViewById(R.id.gridView);
        // Child 0 is the count header and the newest bookmark comes first, so Essay is child 1 and
        // Page is child 2.
        g.getChildAt(2).performClick();
        ViewActivity page = Robolectric.buildActivity(ViewActivity.class, nextStarted()).setup().get();
        // A plain link opens its own URL in the WebView.
        assertEquals("http://a.test/p", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // The reader settings, as another client sets them, arrive with the drawer's GET user.
        api("PUT", "userConfig", "font_size", "22", "font_color", "#333333", "font_family", "sans-serif");
        // Calling loadSidebar directly makes the drawer fetch the user again. The wait below
        // checks only font_family in default shared preferences and assumes the other two settings
        // were stored along with it.
        Home.mNavigationDrawerFragment.loadSidebar();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(h).getString("font_family", "").equals("sans-serif"));
        g.getChildAt(1).performClick();
        ViewActivity essay = Robolectric.buildActivity(ViewActivity.class, nextStarted()).setup().get();
        final ShadowWebView web = shadowOf((WebView) essay.findViewById(R.id.webView));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return web.getLastLoadDataWithBaseURL() != null;
            }
        });
        assertEquals("http://a.test/e", web.getLastLoadDataWithBaseURL().baseUrl);
        // The article page carries the stored font settings in its CSS, and the title as an h1
        // ahead of the bookmark's html; it is loaded with the link as base URL.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("font-size:22px;color:#333333;font-family:sans-serif;"));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h1>Essay</h1><p>Body text</p>"));
        shadowOf(essay).clickMenuItem(R.id.edit);
        Intent edit = nextStarted();
        assertEquals(BookmarkActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the bookmark's id, the art returned by add.
        assertEquals(art, edit.getIntExtra("id", 0));
    }

    @Test
    public void bookmarkJsGivesThePagesItemOrAnEmptyOneAfterTenSeconds() throws Exception {
        ShadowChoreographer.setPaused(true); // frames by the clock: the dialog's looping preloader runs while it waits
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> got = new ArrayList<>();
        BookmarkJS js = new BookmarkJS(a);
        js.setOnParse(new OnParseListener() {
            public void onStart() {
                got.add("start");
            }

            public void onDone(JSONObject data) {
                got.add(data.toString());
            }
        });
        // Timeline: the first parse starts at 0 s and is answered with T at once. The second
        // starts at 5 s, so the first parse's 10 s timeout falls inside it and must not end it. U
        // arrives at 11 s, and the second parse's timeout at 15 s must add nothing, because U
        // already finished that parse.
        js.startParse();
        js.sendParseItem("{\"title\":\"T\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A second parse within the first one's ten seconds: the first timeout leaves it alone.
        js.startParse();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        js.sendParseItem("{\"title\":\"U\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("[start, {\"title\":\"T\"}, start, {\"title\":\"U\"}]", got.toString());
        got.clear();
        // A parse that gets no answer ends after ten seconds with an empty object, and the page's
        // late answer is then dropped.
        js.startParse();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        js.sendParseItem("{\"title\":\"late\"}");
        assertEquals("[start, {}]", got.toString());
    }

    @Test
    public void folderAdapterAppendsPagesStopsOnAnEmptyOneCachesPageZeroAndMarksSections() throws Exception {
        final Home h = home();
        int c = col("Many", "root");
        col("Kid", c);
        // 101 bookmarks are one more than the first load holds: the binder has 100 after opening.
        for (int i = 0; i < 101; i++) add("raindrop", "title", "b" + i, "link", "http://a.test/" + i, "collectionId", "" + c);
        Home.openCollection(c);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(h).startsWith("Nested collections|Kid|101 Bookmarks|b100|b99|");
            }
        });
        // page is still 0 here: only b100 down to b1 are in, and b0 needs a scroll.
        assertEquals(0, FolderAdapter.page);
        assertEquals(100, BookmarksBinder.data.size());
        final RecyclerView g = h.findViewById(R.id.gridView);
        // Each poll scrolls to the last item, which asks for the next page. Page 1 brings b0 alone
        // and page 2 comes back empty, leaving page at 2.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                g.scrollToPosition(Home.bookmarksAdapter.getItemCount() - 1);
                return FolderAdapter.page == 2 && rows(h).endsWith("|b1|b0|");
            }
        });
        // Thirty more scrolls, with the main looper idled each time, must not ask for more: page
        // stays 2 and the binder keeps 101 bookmarks.
        for (int i = 0; i < 30; i++) {
            g.scrollToPosition(Home.bookmarksAdapter.getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, FolderAdapter.page);
        assertEquals(101, BookmarksBinder.data.size());
        FolderAdapter a = Home.bookmarksAdapter;
        // Rows are "Nested collections", Kid, "101 Bookmarks", b100, so positions 0 and 2 are the
        // sections and 1 and 3 are not.
        assertTrue(a.isSection(0));
        assertFalse(a.isSection(1));
        assertTrue(a.isSection(2));
        assertFalse(a.isSection(3));

        // These checks run with no wait for the server. Reopening must put back the first 100
        // bookmarks and keep Kid in ChildBinder straight away.
        Home.openCollection(Home.currentCollection);
        assertEquals(100, BookmarksBinder.data.size());
        assertEquals("Kid", ChildBinder.data.get(0).getTitle());
    }

    @Test
    public void searchNowBuildsTagDomainAndWordQueries() throws Exception {
        Home h = home();
        shadowOf(h).clickMenuItem(R.id.action_search);
        TextView box = h.findViewById(R.id.search_input);
        // Pairs of typed text and the expected "key val". A leading # gives a tag search and
        // dotted text a domain search. "#news today" shows that text with more words after the #
        // stays a word search with the whole text. "##x" shows that only one # is removed.
        String[] cases = {"#news", "tag news", "mail.example.org", "domain mail.example.org",
                "#news today", "word #news today", "news", "word news", "##x", "tag #x"};
        for (int i = 0; i < cases.length; i += 2) {
            box.setText(cases[i]);
            // searchQuery is read straight after setText, so it must be built synchronously; each
            // query repeats its value under q.
            JSONObject q = new JSONArray(FolderAdapter.searchQuery).getJSONObject(0);
            assertEquals(cases[i + 1], q.getString("key") + " " + q.getString("val"));
            assertEquals(q.getString("val"), q.getString("q"));
            // Searching switches to collection 0, whatever collection was open.
            assertEquals(0, Home.currentCollection.getId());
        }
    }

    @Test
    public void objectToBookmarkMapsTheFieldsAndFallsBack() throws Exception {
        Bookmark b = Helpers.ObjectToBookmark(new JSONObject("{_id: 7, link: 'http://a.test/x', title: 'T', excerpt: 'E',"
                + " cover: 'http://a.test/c.png', coverId: 1, domain: 'a.test', type: 'article', tags: ['x', 'y'],"
                + " media: [{type: 'image', link: 'http://a.test/c.png'}, {type: 'image', link: 'http://a.test/d.png'}],"
                + " collection: {'$id': 5}, html: '<p>h</p>'}"), 3);
        // getTagsString gives "#x #y " with a trailing space, hence the two spaces before the
        // cover id 1. The collection id 5 comes from collection.$id, not from the second argument.
        assertEquals("7 http://a.test/x T E a.test article #x #y  1 5 <p>h</p>", b.getId() + " " + b.getLink() + " " + b.getTitle()
                + " " + b.getExcerpt() + " " + b.getDomain() + " " + b.getType() + " " + b.getTagsString() + " " + b.getCoverId()
                + " " + b.getCollectionId() + " " + b.getHtml());
        assertEquals("http://a.test/d.png", b.getMedia().get(1).getLink());
        // The cover is not the raw link but a makethumb URL on BASE_URL with the encoded link and
        // width 460.
        assertEquals(RaindropApplication.BASE_URL + "/makethumb/?url=http%3A%2F%2Fa.test%2Fc.png&width=460", b.getCover());

        // Fallbacks: missing _id, link and domain give 0, "" and "". The type becomes link, a null
        // coverId becomes 0, and the missing collection becomes the second argument, 3. The media
        // item without a link is dropped, so the media size is 0.
        Bookmark e = Helpers.ObjectToBookmark(new JSONObject("{title: 'T', coverId: null, media: [{type: 'image'}]}"), 3);
        assertEquals("0  T  link  0 3 0", e.getId() + " " + e.getLink() + " " + e.getTitle() + " " + e.getDomain() + " "
                + e.getType() + " " + e.getTagsString() + " " + e.getCoverId() + " " + e.getCollectionId() + " " + e.getMedia().size());
    }
}
