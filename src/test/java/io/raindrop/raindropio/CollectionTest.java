/*
 * Robolectric and JUnit tests that drive the app's collection screens against a test server. Each
 * test signs up a user, opens Home, a collection sheet or the picker, and taps or types into the
 * real views. It then checks two things: the group lists held by the drawer and picker adapters,
 * and the server's state read back through the app's own ApiClient. The helpers share static
 * state. open records the signed-up email, and keep clears the shared answer field that create and
 * api wait on, so their requests must not overlap. Group contents are compared as strings from
 * titles: each title followed by its nesting level.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import io.raindrop.raindropio.helpers.CollectionPickerAdapter;
import io.raindrop.raindropio.helpers.DialogListItem;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CollectionTest extends AppTest {
    /**
     * Set by each open call; a later test reads it to make the same user pro with server.setPro.
     */
    static String email;

    /** A new user's Home with its drawer groups loaded; pro if asked (set on the stand-in before Home reads the user). */
    static Home open(boolean pro) throws Exception {
        email = signUp("Ann Lee");
        if (pro) server.setPro(email, true);
        // The preference is committed synchronously before Home is built, so Home already sees
        // false when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("openFirstCollections", false).commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // setup() returns before the drawer's load completes. Waiting for a group lets callers
        // index mGroups.get(0) right away.
        waitFor(() -> drawer().getGroupCount() > 0);
        return home;
    }

    /**
     * Reached through Home's static fragment field, so it reflects whichever Home was built most
     * recently.
     */
    static CollectionsAdapter drawer() {
        return Home.mNavigationDrawerFragment.collectionsAdapter;
    }

    /**
     * The JSON body of the latest successful keep() reply; null means no reply has arrived yet.
     */
    static JSONObject answer;

    static ApiClient.callback keep() {
        // Cleared before the request is sent, so the caller's waitFor waits for this reply and not
        // an earlier one. Two requests in flight at once would write the same field.
        answer = null;
        return new ApiClient.callback() {
            public void onSuccess(int s, Header[] h, JSONObject json) { answer = json; }
            // A failure leaves answer null, so the caller's wait on answer never sees a result.
            public void onFailure() {}
        };
    }

    /**
     * Sends a GET with no params and returns the reply body. For example, api("collections") gives
     * an object whose items array the tests count.
     */
    static JSONObject api(String path) throws Exception {
        ApiClient.get(path, null, keep());
        waitFor(() -> answer != null);
        return answer;
    }

    /** Set-up only: a collection made on the server through the app's client. */
    static int create(String title, int parent, boolean pub) throws Exception {
        Collection c = new Collection();
        c.setTitle(title);
        c.setParentId(parent);
        c.setIsPublic(pub);
        // getParams(false, 0) sends a positive parent as parentId and omits it at 0, so parent 0
        // makes a top-level collection.
        ApiClient.create("collection", c.getParams(false, 0), keep());
        waitFor(() -> answer != null);
        // The new id is read from item._id in the server's reply.
        return answer.getJSONObject("item").getInt("_id");
    }

    /**
     * Depth-first, pre-order walk that adds v and then every descendant to out. out is also
     * returned, so callers can pass a fresh list inline.
     */
    static ArrayList<View> views(View v, ArrayList<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Matches by substring over every TextView in the window's view tree, so a message can be
     * found by a fragment such as "only in PRO".
     */
    static boolean shown(Activity a, String text) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        return false;
    }

    /** Taps the row (by item id or title) of the newest DialogPlus sheet holding it. */
    static void tap(Activity a, String key) {
        ListView found = null;
        int at = -1;
        // The loop never breaks. A match later in traversal order replaces an earlier one.
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v.getId() != com.orhanobut.dialogplus.R.id.dialogplus_list) continue;
            ListView l = (ListView) v;
            for (int p = 0; p < l.getAdapter().getCount(); p++) {
                Object o = l.getAdapter().getItem(p);
                // A row matches by either its id or its title, so keys like "edit", "share" or a
                // member's full name all work.
                if (o instanceof DialogListItem && (((DialogListItem) o).getId().equals(key) || ((DialogListItem) o).getTitle().equals(key))) {
                    found = l;
                    at = p;
                }
            }
        }
        assertNotNull("no row " + key, found);
        // getView with a null convertView supplies the row view that performItemClick needs; the
        // position doubles as the id argument.
        found.performItemClick(found.getAdapter().getView(at, null, found), at, at);
    }

    /** Opens the collection in Home and taps an entry of Home's more menu. */
    static void more(Home home, final int id, String entry) throws Exception {
        Home.openCollection(id);
        // openCollection loads asynchronously. The more menu acts on currentCollection, so it must
        // switch to id before handleMore is called.
        waitFor(() -> Home.currentCollection.getId() == id);
        home.handleMore();
        tap(home, entry);
    }

    static <T extends Activity> T start(Class<T> type, Intent i) {
        // setup() runs the activity through create, start and resume; the Intent carries the
        // extras it reads.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static CollectionActivity sheet(Intent i) throws Exception {
        final CollectionActivity c = start(CollectionActivity.class, i);
        // Tests read and set the sheet's fields only after its loading view is gone, which means
        // its data is in place.
        waitFor(() -> c.loading.getVisibility() == View.GONE);
        return c;
    }

    static void save(final CollectionActivity c, String title) throws Exception {
        ((TextView) c.view.findViewById(R.id.title)).setText(title);
        c.view.findViewById(R.id.save).performClick();
        // Returning only once the sheet is finishing means callers check the state left after the
        // save.
        waitFor(c::isFinishing);
    }

    static CollectionPickerActivity picker(int activeId, String activeType, String mode, int excludeId) throws Exception {
        Bundle b = new Bundle();
        b.putInt("activeId", activeId);
        b.putString("activeType", activeType);
        b.putString("mode", mode);
        b.putInt("excludeId", excludeId);
        final CollectionPickerActivity p = start(CollectionPickerActivity.class, new Intent(RuntimeEnvironment.getApplication(), CollectionPickerActivity.class).putExtras(b));
        // The list becomes visible after the picker has loaded. After that, the static
        // mCollectionPickerAdapter groups can be read at once.
        waitFor(() -> p.mListView.getVisibility() == View.VISIBLE);
        return p;
    }

    static void pick(CollectionPickerActivity p, long packed) {
        // packed is an ExpandableListView packed position; for example,
        // getPackedPositionForChild(0, 1) is the second row of the first group. It is turned into
        // a flat position, so the click reaches the group or child handler.
        p.mListView.performItemClick(null, p.mListView.getFlatListPosition(packed), 0);
    }

    static String titles(ArrayList<Collection> list) {
        StringBuilder s = new StringBuilder();
        // Title and level are joined with no separator: a top-level Alpha and its child Kid give
        // "Alpha0 Kid1". trim drops the trailing space, and an empty list gives "".
        for (Collection c : list) s.append(c.getTitle()).append(c.getLevel()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void createFromDrawerGroupThenFromPickerGroup() throws Exception {
        open(false);
        // The add button on the first drawer group's header starts CollectionActivity.
        // waitForStart supplies that intent, so the sheet can be built from it.
        drawer().getGroupView(0, true, null, null).findViewById(R.id.add).performClick();
        save(sheet(waitForStart(CollectionActivity.class)), "Work");
        assertEquals("Work0", titles(drawer().mGroups.get(0).collections));

        CollectionPickerActivity p = picker(-1, "collection", "", -1);
        // The same flow from the picker's first group header, with the picker's list passed as the
        // parent view.
        CollectionPickerActivity.mCollectionPickerAdapter.getGroupView(0, true, null, p.mListView).findViewById(R.id.add).performClick();
        save(sheet(waitForStart(CollectionActivity.class)), "Books");
        assertEquals("Work0 Books0", titles(CollectionPickerActivity.mCollectionPickerAdapter.mGroups.get(0).collections));
        // Both creations reached the server.
        assertEquals(2, api("collections").getJSONArray("items").length());
        // The open drawer reloads the picker's groups, and keeps them through its own save and a reload.
        waitFor(() -> drawer().getGroupCount() == 1 && titles(drawer().mGroups.get(0).collections).equals("Work0 Books0"));
        drawer().saveGroupChanges(true);
        Home.mNavigationDrawerFragment.loadSidebar();
        waitFor(() -> drawer().getGroupCount() == 1 && titles(drawer().mGroups.get(0).collections).equals("Work0 Books0"));
        // The group order is stored on the user record, so the server's first group lists both new
        // ids once saving completes.
        waitFor(() -> api("user").getJSONObject("user").getJSONArray("groups").getJSONObject(0).getJSONArray("collections").length() == 2);
    }

    @Test
    public void fabOffersNewNestedCollectionOnlyToPro() throws Exception {
        Home free = open(false);
        while (nextStarted() != null) ;
        free.fabClick(null);
        tap(free, "collection");
        // A free user gets the PRO notice, and no sheet is started.
        waitFor(() -> shown(free, "only in PRO"));
        assertNull(nextStarted());

        // A second user, made pro; open replaces email and the static drawer.
        Home home = open(true);
        int a = create("Alpha", 0, false);
        Home.openCollection(a);
        waitFor(() -> Home.currentCollection.getId() == a);
        home.fabClick(null);
        tap(home, "collection");
        CollectionActivity c = sheet(waitForStart(CollectionActivity.class));
        // The sheet's path shows the open collection as the parent of the new one.
        waitFor(() -> ((TextView) c.view.findViewById(R.id.path)).getText().toString().equals("Alpha"));
        save(c, "Sub");
        JSONObject sub = api("collections?parent=" + a).getJSONArray("items").getJSONObject(0);
        assertEquals("Sub", sub.getString("title"));
        // After the save, the nested collection is not among the drawer's group collections.
        assertNull(Helpers.getCollectionById(drawer().mGroups, sub.getInt("_id")));
    }

    @Test
    public void editSavesTitleDescriptionPublicIconAndParent() throws Exception {
        Home home = open(true);
        final int a = create("Alpha", 0, false), b = create("Beta", 0, false);
        Home.mNavigationDrawerFragment.loadSidebar();
        // The sidebar is reloaded so the drawer holds both new collections before the edit.
        waitFor(() -> drawer().getGroupCount() > 0 && titles(drawer().mGroups.get(0).collections).equals("Alpha0 Beta0"));
        more(home, b, "edit");
        CollectionActivity c = sheet(waitForStart(CollectionActivity.class));
        assertEquals("Beta", ((TextView) c.view.findViewById(R.id.title)).getText().toString());
        ((TextView) c.view.findViewById(R.id.excerpt)).setText("Notes");
        // publicWrap toggles the public flag from its starting false, so the server later reports
        // true.
        c.view.findViewById(R.id.publicWrap).performClick();

        c.view.findViewById(R.id.iconWrap).performClick();
        // The icon chooser is an AlertDialog whose grid fills asynchronously. Item 0 is picked,
        // which the server later stores as a cover ending in /layers.png.
        final GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);

        c.view.findViewById(R.id.path).performClick();
        Intent asked = waitForStart(CollectionPickerActivity.class);
        // The picker is built by hand from the intent the sheet launched, and its result is handed
        // back through the shadow with receiveResult.
        CollectionPickerActivity p = start(CollectionPickerActivity.class, asked);
        waitFor(() -> p.mListView.getVisibility() == View.VISIBLE);
        // Only Alpha is offered; Beta, the collection under edit, is not listed.
        assertEquals("Alpha0", titles(CollectionPickerActivity.mCollectionPickerAdapter.mGroups.get(0).collections));
        pick(p, ExpandableListView.getPackedPositionForChild(0, 0));
        shadowOf(c).receiveResult(asked, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        waitFor(() -> ((TextView) c.view.findViewById(R.id.path)).getText().toString().equals("Alpha"));
        save(c, "Beta 2");

        JSONObject item = api("collection/" + b).getJSONObject("item");
        // All four fields are joined into one string, so a single failure message shows them all;
        // the parent id is read from parent.$id.
        assertEquals("Beta 2|Notes|true|" + a, item.getString("title") + "|" + item.getString("excerpt") + "|"
                + item.getBoolean("public") + "|" + item.getJSONObject("parent").getInt("$id"));
        assertTrue(item.getJSONArray("cover").getString(0).endsWith("/layers.png"));
        // Beta is now nested under Alpha, so it has left the top-level drawer group.
        assertEquals("Alpha0", titles(drawer().mGroups.get(0).collections));
    }

    @Test
    public void pickerListsNestedLevelsInboxAndGroupsOnlyForProInAllMode() throws Exception {
        open(false);
        int a = create("Alpha", 0, false), kid = create("Kid", a, false);
        CollectionPickerActivity p = picker(a, "collection", "", -1);
        // The child follows its parent with level 1.
        assertEquals("Alpha0 Kid1", titles(CollectionPickerActivity.mCollectionPickerAdapter.mGroups.get(0).collections));
        pick(p, ExpandableListView.getPackedPositionForChild(0, 1));
        // Child 1 of group 0 is Kid. The picker returns its id and title as result extras.
        assertEquals(kid, shadowOf(p).getResultIntent().getIntExtra("collection_id", 0));
        assertEquals("Kid", shadowOf(p).getResultIntent().getStringExtra("collection_title"));

        p = picker(a, "collection", "", -1);
        ((ViewGroup) p.mSidebarHeader).getChildAt(0).performClick();
        assertEquals(-1, shadowOf(p).getResultIntent().getIntExtra("collection_id", 0));

        picker(0, "group", "all", -1);
        // In "all" mode with a free user, the collections are not listed.
        assertNull(Helpers.getCollectionById(CollectionPickerActivity.mCollectionPickerAdapter.mGroups, a));
        server.setPro(email, true);
        p = picker(0, "group", "all", kid);
        // Once pro, excluding kid drops it and leaves Alpha.
        assertEquals("Alpha0", titles(CollectionPickerActivity.mCollectionPickerAdapter.mGroups.get(0).collections));
        // Tapping the group header itself returns activeType "group" and the group's index, here
        // "group0".
        pick(p, ExpandableListView.getPackedPositionForGroup(0));
        Intent r = shadowOf(p).getResultIntent();
        assertEquals("group0", r.getStringExtra("activeType") + r.getIntExtra("group_index", -1));
    }

    @Test
    public void sharesLinkOfPublicCollectionOnly() throws Exception {
        Home home = open(false);
        int pub = create("Open", 0, true), priv = create("Closed", 0, false);
        more(home, pub, "share");
        // The chooser wraps the send intent in EXTRA_INTENT, and its text ends with the
        // collection's path.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/collection/" + pub));
        more(home, priv, "share");
        // A private collection shows the privateCollectionURL message and starts nothing.
        waitFor(() -> shown(home, home.getString(R.string.privateCollectionURL)));
        assertNull(nextStarted());
    }

    @Test
    public void collaboratorsInviteChangeRoleRemoveAndUnshare() throws Exception {
        // Two other accounts are signed up first so their emails can be invited; open then signs
        // up the owner.
        String bob = signUp("Bob Ray"), cid = signUp("Cid Moe");
        Home home = open(false);
        int id = create("Team", 0, false);
        more(home, id, "collaboration");
        SharingActivity s = start(SharingActivity.class, waitForStart(SharingActivity.class));
        // At first only the owner is listed.
        waitFor(() -> s.data.size() == 1);
        s.getWindow().getDecorView().findViewById(R.id.invite).performClick();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.email)).setText(bob + "," + cid);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(s, "Invite sent to"));

        more(home, id, "collaboration");
        SharingActivity t = start(SharingActivity.class, waitForStart(SharingActivity.class));
        // The owner plus the two invitees, each listed as Member at first.
        waitFor(() -> t.data.size() == 3);
        assertEquals("Member", t.data.get(1).getRightText());
        tap(t, "Bob Ray");
        d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the role dialog is Viewer.
        d.getListView().performItemClick(null, 1, 1);
        waitFor(() -> t.data.get(1).getRightText().equals("Viewer"));
        tap(t, "Cid Moe");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> t.data.size() == 2);
        JSONArray members = api("collection/" + id + "/collaborators").getJSONArray("items");
        // On the server, row 1 is the remaining invitee, with the role in lowercase.
        assertEquals("Bob Ray viewer", members.getJSONObject(1).getString("fullName") + " " + members.getJSONObject(1).getString("role"));

        t.getWindow().getDecorView().findViewById(R.id.unshare).performClick();
        // Unsharing leaves only the owner, locally and on the server.
        waitFor(() -> t.data.size() == 1);
        assertEquals(1, api("collection/" + id + "/collaborators").getJSONArray("items").length());
    }

    @Test
    public void savingKeepsRowInPlaceOrMovesNestedCollectionToChosenGroup() throws Exception {
        open(false);
        int a = create("Alpha", 0, false), kid = create("Kid", a, false);
        Home.mNavigationDrawerFragment.loadSidebar();
        waitFor(() -> drawer().getGroupCount() > 0 && drawer().mGroups.get(0).collections.size() == 1);
        ArrayList<Group> groups = drawer().mGroups;
        // A second group with sort 1, added only to the drawer's in-memory list. It reaches the
        // server when Kid is saved.
        groups.add(new Group("Later", false, 1, new ArrayList<Collection>()));

        Bundle b = new Bundle();
        b.putInt("id", a);
        b.putInt("groupIndex", 0);
        save(sheet(new Intent().putExtras(b)), "Alpha 2");
        // With groupIndex 0, the rename happens in place in the first group.
        assertEquals("Alpha 20", titles(groups.get(0).collections));

        b = new Bundle();
        b.putInt("id", kid);
        CollectionActivity c = sheet(new Intent().putExtras(b));
        // A picker result is fed in by hand, choosing group 1 in place of a parent collection.
        c.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("activeType", "group").putExtra("group_index", 1));
        assertEquals("Later", ((TextView) c.view.findViewById(R.id.path)).getText().toString());
        save(c, "Kid");
        // Kid became top level in Later: the server drops its parent, and it becomes group 1's
        // first id.
        assertEquals("Alpha 20|Kid0", titles(groups.get(0).collections) + "|" + titles(groups.get(1).collections));
        assertFalse(api("collection/" + kid).getJSONObject("item").has("parent"));
        waitFor(() -> api("user").getJSONObject("user").getJSONArray("groups").getJSONObject(1).getJSONArray("collections").optInt(0) == kid);
    }

    @Test
    public void paramsSendRootForAGroupElseAPositiveParentAndCoverOnlyWhenSet() {
        Collection c = new Collection();
        c.setParentId(7);
        // A true first argument sends parentId=root even though a parent id is set.
        assertTrue(c.getParams(true, 0).toString().contains("parentId=root"));
        String nested = c.getParams(false, 0).toString();
        // With false, a positive parent is sent as-is, public as 0, and an unset cover is left
        // out.
        assertTrue(nested.contains("parentId=7") && nested.contains("public=0") && !nested.contains("cover_path"));
        c.setParentId(0);
        c.setIsPublic(true);
        c.setCover_path("book");
        c.setView("grid");
        String top = c.getParams(false, 0).toString();
        // Parent 0 omits parentId entirely; the cover and public 1 are sent.
        assertTrue(!top.contains("parentId") && top.contains("public=1") && top.contains("cover_path=book"));
        RequestParams saved = Helpers.getParamsFromCollection(c);
        // getParamsFromCollection also carries the view.
        assertTrue(saved.toString().contains("cover_path=book") && saved.toString().contains("public=1") && saved.toString().contains("view=grid"));
        c.setCover_path("");
        // An empty cover path is left out, the same as an unset one.
        assertFalse(Helpers.getParamsFromCollection(c).has("cover_path"));
    }

    @Test
    public void pickerPlacesChildrenUnderParentsAtAnyDepthAndDropsExcludedBranches() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ExpandableListView l = new ExpandableListView(a);
        CollectionPickerAdapter ad = new CollectionPickerAdapter(a, l, new ProgressBar(a), 0, "", "", 5);
        l.setAdapter(ad);
        ArrayList<Collection> list = new ArrayList<>();
        list.add(new Collection(1, "A", "", "", 0, false, "list"));
        list.add(new Collection(2, "B", "", "", 0, false, "list"));
        ad.mGroups.add(new Group("G", false, 0, list));
        // Children arrive in any order. C (4) names D (3) as parent before D appears, E (5) sits
        // under A, F is under E, and X names parent 99, which is absent.
        ad.addChildrens(new JSONArray("[{_id:4,title:C,parent:{$id:3}},{_id:3,title:D,parent:{$id:2}},"
                + "{_id:5,title:E,parent:{$id:1}},{_id:8,title:F,parent:{$id:5}},{_id:9,title:X,parent:{$id:99}}]"));
        // D is placed under B at level 1 and C under D at level 2. E, id 5, and its child F are
        // dropped, and X, with no known parent, is not placed.
        assertEquals("A0 B0 D1 C2", titles(list));
        View row = ad.getChildView(0, 3, false, null, null);
        // Row 3 is C at level 2. Its left padding must equal 50dp, converted to pixels for the
        // display's density.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, a.getResources().getDisplayMetrics()), row.getPaddingLeft());
    }
}
