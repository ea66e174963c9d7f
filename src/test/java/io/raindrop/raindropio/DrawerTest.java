/*
 * Robolectric and JUnit tests for the navigation drawer: opening collections and built-in views,
 * editing groups, removing collections, reloading while the server fails, and the group logic in
 * Helpers and CollectionsAdapter. The integration tests create collections through api and open a
 * fresh Home with open. They act on rows found by packed position, then use saved to wait until
 * the server's user groups match an expected "title[ids]" string. That string has the same format
 * groups builds from adapter state. The drawer adapter, edit mode and toolbar views are static
 * members of Home, so every open changes what adapter() returns.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import io.raindrop.raindropio.listview.DragNDropListView;

import static android.widget.ExpandableListView.getPackedPositionForChild;
import static android.widget.ExpandableListView.getPackedPositionForGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    @Test
    public void drawerShowsProfileGroupsOpensCollectionsNestedPathAndBuiltInViews() throws Exception {
        home();
        int p = newCol("Parent", "root");
        // Child is created under Parent's id, so only Parent is top level in the drawer.
        newCol("Child", "" + p);
        Home h = open();
        ExpandableListView list = (ExpandableListView) h.findViewById(R.id.list);
        assertEquals("Ann Lee", NavigationDrawerFragment.mProfileText.getText().toString());
        assertEquals("My collections[" + p + "]", groups(adapter().mGroups));
        View row = row(list, getPackedPositionForChild(0, 0));
        assertEquals("Parent", ((TextView) row.findViewById(R.id.title)).getText().toString());
        clickItem(list, getPackedPositionForChild(0, 0));
        assertEquals("Parent", Home.toolbar.getTitle().toString());
        // Child appears in the opened collection's grid, and click is retried until its row
        // exists.
        waitFor(() -> click(Home.gridView, "Child"));
        waitFor(() -> Home.toolbarPath.getText().toString().equals("Parent"));
        assertEquals("Child", Home.toolbarTitle.getText().toString());
        assertEquals(View.VISIBLE, Home.toolbarPathWrap.getVisibility());
        // Tapping the path returns to the parent and hides the path again.
        Home.toolbarPathWrap.performClick();
        waitFor(() -> Home.toolbar.getTitle().toString().equals("Parent"));
        assertEquals(View.GONE, Home.toolbarPathWrap.getVisibility());
        // Paired by index: after tapping the entry named by names[i], bookmarksAdapter.cId must
        // hold ids[i].
        int[] ids = {0, -1, -3, -2, -99};
        int[] names = {R.string.allBookmarks, R.string.defaultCollection__1, R.string.articles, R.string.favoriteSites, R.string.defaultCollection__99};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(click(list, h.getString(names[i])));
            assertEquals(ids[i], Home.bookmarksAdapter.cId);
            assertEquals(h.getString(names[i]), Home.toolbar.getTitle().toString());
        }
        // A tap on the group row folds it and saves it folded; a new start keeps it so.
        clickItem(list, getPackedPositionForGroup(0));
        // The server stores hidden true for the group.
        waitFor(() -> Boolean.TRUE.equals(folded()));
        // A fresh Home reads the folded state back from the server.
        list = (ExpandableListView) open().findViewById(R.id.list);
        assertFalse(list.isGroupExpanded(0));
        clickItem(list, getPackedPositionForGroup(0));
        waitFor(() -> Boolean.FALSE.equals(folded()));
    }

    /** The first group's hidden flag as the server holds it, or null before any save. */
    static Boolean folded() throws Exception {
        JSONObject g = api("GET", "user").getJSONObject("user").getJSONArray("groups").optJSONObject(0);
        // Callers compare with Boolean.TRUE.equals or Boolean.FALSE.equals, so a null result just
        // keeps them waiting.
        return g == null ? null : g.getBoolean("hidden");
    }

    @Test
    public void editModeChangesAreSavedToUserConfig() throws Exception {
        home();
        int a = newCol("A", "root"), b = newCol("B", "root");
        Home h = open();
        DragNDropListView list = (DragNDropListView) h.findViewById(R.id.list);
        h.findViewById(R.id.editSwitch).performClick();
        idle();
        // Edit mode also turns on dragging by long press.
        assertTrue(Home.drawerEditMode && list.isDragOnLongPress());
        h.findViewById(R.id.createGroup).performClick();
        input("Work");
        // The new group is appended after the default group, with no collections.
        saved("My collections[" + a + "," + b + "]|Work[]");
        View remove = button(list, 1, R.id.remove);
        int[] at = new int[2], drawer = new int[2];
        remove.getLocationInWindow(at);
        list.getLocationInWindow(drawer);
        // The new group's remove button must end inside the list's right edge, and its title must
        // fit on one line.
        assertTrue(at[0] + remove.getWidth() <= drawer[0] + list.getWidth());
        assertEquals(1, ((TextView) button(list, 1, R.id.title)).getLineCount());
        button(list, 1, R.id.edit).performClick();
        input("Job");
        // After the rename, top moves the group up one place, above the default group.
        button(list, 1, R.id.top).performClick();
        saved("Job[]|My collections[" + a + "," + b + "]");
        // The open group stays open as it moves down.
        idle();
        assertTrue(list.isGroupExpanded(1) && !list.isGroupExpanded(0));
        View from = row(list, getPackedPositionForChild(1, 0)), to = row(list, getPackedPositionForGroup(0));
        // A long press picks A; it is moved and dropped onto Job's group row.
        touch(list, MotionEvent.ACTION_DOWN, from);
        idle();
        // MOVE and UP land at the vertical middle of the target group row, which drops A into that
        // group.
        touch(list, MotionEvent.ACTION_MOVE, to);
        touch(list, MotionEvent.ACTION_UP, to);
        saved("Job[" + a + "]|My collections[" + b + "]");
        idle();
        button(list, 0, R.id.add).performClick();
        CollectionActivity sheet = Robolectric.buildActivity(CollectionActivity.class, waitForStart(CollectionActivity.class)).setup().get();
        sheet.mTitle.setText("C");
        sheet.mSave.performClick();
        // The collection made from Job's add button is appended after A in group 0.
        waitFor(() -> adapter().mGroups.get(0).collections.size() == 2);
        int c = adapter().mGroups.get(0).collections.get(1).getId();
        saved("Job[" + a + "," + c + "]|My collections[" + b + "]");
        idle();
        // Removing a collection from the second group asks for confirmation before saving.
        button(list, 1, 0, R.id.remove).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        saved("Job[" + a + "," + c + "]|My collections[]");
        button(list, 0, R.id.remove).performClick();
        button(list, 1, R.id.remove).performClick();
        // Only the empty second group was removed; the tap on group 0's remove did not remove Job,
        // which holds collections.
        saved("Job[" + a + "," + c + "]");
        open();
        assertEquals("Job[" + a + "," + c + "]", groups(adapter().mGroups));
    }

    @Test
    public void removeCollectionAfterConfirmFromMoreMenuAndEditSheet() throws Exception {
        home();
        int x = newCol("X", "root"), y = newCol("Y", "root");
        Home h = open();
        ExpandableListView list = (ExpandableListView) h.findViewById(R.id.list);
        clickItem(list, getPackedPositionForChild(0, 0));
        assertEquals(x, Home.bookmarksAdapter.cId);
        // The first pass cancels and the second confirms, so the collection disappears only after
        // confirmation.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(h).clickMenuItem(R.id.action_more);
            idle();
            // The more menu's remove entry is found by its tag and clicked through its parent
            // ListView.
            View item = h.getWindow().getDecorView().findViewWithTag("remove");
            ListView menu = (ListView) item.getParent();
            menu.performItemClick(item, menu.getPositionForView(item), 0);
            answer(which);
        }
        waitFor(() -> groups(adapter().mGroups).equals("My collections[" + y + "]"));
        // With the open collection gone, bookmarksAdapter shows id 0, the all-bookmarks view.
        assertEquals(0, Home.bookmarksAdapter.cId);
        h.findViewById(R.id.editSwitch).performClick();
        idle();
        // In edit mode, a child tap opens the edit sheet instead of opening the collection.
        clickItem(list, getPackedPositionForChild(0, 0));
        CollectionActivity sheet = Robolectric.buildActivity(CollectionActivity.class, waitForStart(CollectionActivity.class)).setup().get();
        waitFor(() -> sheet.mRemove.getVisibility() == View.VISIBLE);
        sheet.mRemove.performClick();
        // The sheet finishes as soon as remove is tapped; the confirmation dialog is answered
        // afterwards.
        assertTrue(sheet.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> adapter().mGroups.get(0).collections.isEmpty());
        open();
        assertEquals("My collections[]", groups(adapter().mGroups));
    }

    @Test
    public void reloadsWithTheServerDownLeaveDrawerAndPickerDrawableAndALateProfileIsDropped() throws Exception {
        home();
        newCol("A", "root");
        Home h = open();
        CollectionPickerActivity p = Robolectric.buildActivity(CollectionPickerActivity.class,
                new Intent(h, CollectionPickerActivity.class).putExtra("activeId", 0)).setup().get();
        waitFor(() -> p.mProgressBar.getVisibility() == View.GONE);
        server.down = true;
        // The flag is set only inside try, and finally clears it even when an assertion fails.
        try {
            adapter().load(new JSONArray());
            CollectionPickerActivity.mCollectionPickerAdapter.load();
            for (ExpandableListView l : new ExpandableListView[]{(ExpandableListView) h.findViewById(R.id.list), p.mListView}) {
                l.requestLayout();
                idle();
                // Only the list's header and footer views remain, with no group rows, and laying
                // it out completes.
                assertEquals(l.getHeaderViewsCount() + l.getFooterViewsCount(), l.getCount());
            }
        } finally {
            server.down = false;
        }
        // A Home closed before its drawer's profile answer arrives: the stand-in is held meanwhile.
        synchronized (server) {
            Robolectric.buildActivity(Home.class).setup().pause().stop().destroy();
        }
        // Sleeping and then idling lets the late reply be handled after the Home is destroyed; the
        // test expects that to complete without error.
        Thread.sleep(500);
        idle();
    }

    @Test
    public void objectToGroupsGathersUnlistedCollectionsIntoTheDefaultGroup() throws Exception {
        JSONObject cols = new JSONObject("{items: [{_id: 1}, {_id: 2, title: 'b', cover: ['/c.png'], count: 3,"
                + " public: true, view: 'grid', parent: {$id: 9}, author: true}, {_id: 3}]}");
        ArrayList<Group> g = Helpers.ObjectToGroups(new JSONArray("[{title: 'H', sort: 5, collections: []},"
                + " {title: 'G', sort: 0, hidden: true, collections: [2, 7]}]"), cols, "Mine");
        // Groups are ordered by sort (G at 0, H at 5). The group named by the third argument comes
        // first, holding collections 1 and 3, which no group lists; 7, absent from items, is
        // skipped.
        assertEquals("Mine[1,3]|G[2]|H[]", groups(g));
        assertTrue(g.get(1).hidden && !g.get(0).hidden);
        // When every collection is listed, no default group is added.
        assertEquals("G[1,2,3]", groups(Helpers.ObjectToGroups(new JSONArray("[{title: 'G', collections: [1, 2, 3]}]"), cols, "Mine")));
        // With no groups and no collections, the default group is still created, empty.
        assertEquals("Mine[]", groups(Helpers.ObjectToGroups(new JSONArray(), new JSONObject("{items: []}"), "Mine")));
        Collection c = g.get(1).collections.get(0);
        // The cover path gets BASE_URL prepended, and the parent comes from parent.$id.
        assertEquals(Arrays.asList("b", RaindropApplication.BASE_URL + "/c.png", 3, true, "grid", 9, true),
                Arrays.asList(c.getTitle(), c.getCover(), c.getCount(), c.getIsPublic(), c.getView(), c.getParentId(), c.getIsAuthor()));
        c = g.get(0).collections.get(0);
        // Defaults for a collection with only an id.
        assertEquals(Arrays.asList("", "", 0, false, "list", 0, false),
                Arrays.asList(c.getTitle(), c.getCover(), c.getCount(), c.getIsPublic(), c.getView(), c.getParentId(), c.getIsAuthor()));
    }

    @Test
    public void groupSortDropAndBuiltInViewRules() throws Exception {
        Activity h = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionsAdapter a = new CollectionsAdapter(h, new DragNDropListView(h, null));
        a.mGroups = new ArrayList<>(Arrays.asList(group("A", 1), group("B", 2), group("C", 3)));
        // bottom moves group 1 one place down: A B C becomes A C B.
        a.changeGroupsSort(1, "bottom");
        assertEquals("A[1]|C[3]|B[2]", groups(a.mGroups));
        a.changeGroupsSort(0, "top");
        a.changeGroupsSort(2, "bottom");
        // top on the first group and bottom on the last leave the order unchanged.
        assertEquals("A[1]|C[3]|B[2]", groups(a.mGroups));
        a.changeGroupsSort(2, "top");
        assertEquals("A[1]|B[2]|C[3]", groups(a.mGroups));
        a.mGroups = new ArrayList<>(Arrays.asList(group("A", 1, 2, 3), group("B")));
        // Positions are {group, child}. Moving child 0 to position 2 in the same group turns 1,2,3
        // into 2,3,1.
        a.onDrop(new int[]{0, 0}, new int[]{0, 2});
        assertEquals("A[2,3,1]|B[]", groups(a.mGroups));
        a.onDrop(new int[]{0, 1}, new int[]{0, 1});
        assertEquals("A[2,3,1]|B[]", groups(a.mGroups));
        // Dropping into group 1 moves the child there; a drop onto itself or into a group index
        // that is absent changes nothing.
        a.onDrop(new int[]{0, 0}, new int[]{1, 0});
        assertEquals("A[3,1]|B[2]", groups(a.mGroups));
        a.onDrop(new int[]{0, 0}, new int[]{2, 0});
        assertEquals("A[3,1]|B[2]", groups(a.mGroups));
        a.updateCollection(-2, "view", "grid");
        a.updateCollection(0, "view", "masonry");
        a.updateCollection(-1, "title", "X");
        // View updates on the built-in ids -2 and 0 show up in defaultCollection, while a title
        // update on -1 leaves its view "list".
        assertEquals("grid", Helpers.defaultCollection(h, -2).getView());
        assertEquals("masonry", Helpers.defaultCollection(h, 0).getView());
        assertEquals("list", Helpers.defaultCollection(h, -1).getView());
    }

    /**
     * Every test group has sort 7; each collection is titled "c" plus its id and uses the list
     * view.
     */
    static Group group(String title, int... ids) {
        ArrayList<Collection> cs = new ArrayList<>();
        for (int id : ids) cs.add(new Collection(id, "c" + id, "", "", 0, false, "list"));
        return new Group(title, false, 7, cs);
    }

    static void idle() {
        // Runs main-looper tasks due within one second of simulated time, so posted UI work and
        // short delays complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    static CollectionsAdapter adapter() {
        return Home.mNavigationDrawerFragment.collectionsAdapter;
    }

    /** A new Home, its drawer loaded from a fresh GET user and GET collections. */
    static Home open() throws Exception {
        Home.drawerEditMode = false; // static: a new Home starts out of edit mode
        Home h = Robolectric.buildActivity(Home.class).setup().get();
        // Waits for a group so callers can index rows at once; idle lets the list lay them out.
        waitFor(() -> adapter().getGroupCount() > 0);
        idle();
        return h;
    }

    static View row(ExpandableListView list, long packed) {
        // getChildAt counts only laid-out rows, so the flat position is offset by the first
        // visible one; a row off screen gives null.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    static View button(ExpandableListView list, int group, int id) {
        return row(list, getPackedPositionForGroup(group)).findViewById(id);
    }

    static View button(ExpandableListView list, int group, int child, int id) {
        return row(list, getPackedPositionForChild(group, child)).findViewById(id);
    }

    static void clickItem(ExpandableListView list, long packed) {
        int flat = list.getFlatListPosition(packed);
        // The row view, flat position and item id are passed as the list's own click would pass
        // them, so the group or child handler runs.
        list.performItemClick(row(list, packed), flat, list.getItemIdAtPosition(flat));
    }

    /** Clicks the clickable view around the first text found under root. */
    static boolean click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) return false;
        View v = found.get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        // false when no text matched, so waitFor callers keep retrying.
        return v.performClick();
    }

    static void touch(View list, int action, View at) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 10; y is the middle of at in list coordinates, since getTop is relative to
        // the list.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, at.getTop() + at.getHeight() / 2f, 0));
    }

    static void input(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Waits until the server holds these groups for the user. */
    static void saved(String groups) throws Exception {
        // The array lets the lambda record the last groups it read, so the failure message can
        // show them.
        final String[] held = new String[1];
        try {
            waitFor(() -> {
                JSONArray g = api("GET", "user").getJSONObject("user").getJSONArray("groups");
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < g.length(); i++)
                    s.append(i > 0 ? "|" : "").append(g.getJSONObject(i).getString("title")).append(g.getJSONObject(i).getJSONArray("collections"));
                held[0] = s.toString();
                return held[0].equals(groups);
            });
        } catch (AssertionError e) {
            throw new AssertionError("the server holds " + held[0] + ", not " + groups);
        }
    }

    /** The groups as "title[ids]" joined by "|". */
    static String groups(ArrayList<Group> groups) {
        StringBuilder s = new StringBuilder();
        for (Group g : groups) {
            JSONArray ids = new JSONArray();
            for (Collection c : g.collections) ids.put(c.getId());
            // For example, "A[1,2]|B[]"; an empty group prints as "[]".
            s.append(s.length() > 0 ? "|" : "").append(g.title).append(ids);
        }
        return s.toString();
    }

    static int newCol(String title, String parent) throws Exception {
        // The parent is sent as text: "root" for top level, or a parent id such as "12".
        return api("POST", "collection", "title", title, "parentId", parent).getJSONObject("item").getInt("_id");
    }
}
