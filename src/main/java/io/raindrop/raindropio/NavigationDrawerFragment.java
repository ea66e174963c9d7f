/*
 * Builds the navigation drawer: an expandable list of collection groups with a profile header, a
 * footer, and an edit mode that reshapes the list. onCreateView inflates the views, wires click
 * handlers and starts loadSidebar. loadSidebar fetches the user record, fills the profile, loads
 * the groups, saves display settings and pro status into the default SharedPreferences, and then
 * calls Home.afterLogin or Home.logOut. The host activity must implement
 * NavigationDrawerCallbacks, which is checked in onAttach, and must call setUp after the
 * fragment's view exists so the DrawerLayout and action bar toggle are connected. Edit state lives
 * in Home.drawerEditMode and is shared with Home.
 */
package io.raindrop.raindropio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.raindrop.raindropio.helpers.InputDialog;
import io.raindrop.raindropio.listview.DragNDropListView;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * The drawer is shown on launch until the user manually opens it.
     * This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Static, so it always refers to the name view of the most recently created fragment view.
     */
    public static TextView mProfileText;
    private DragNDropListView mDrawerListView;
    private View mSidebarHeader;
    private View mSidebarFooter;
    /**
     * Footer shown only in edit mode. It holds the create-group button and is swapped with
     * mSidebarFooter by setEditMode.
     */
    private View mSidebarFooterEdit;
    private SimpleDraweeView mProfileImage;
    private View mCreateGroup;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Stays null until setUp runs, which is why isDrawerOpen and onCreateOptionsMenu check it
     * before use.
     */
    public DrawerLayout mDrawerLayout;

    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;
    /**
     * True after a restore, which stops setUp from auto-opening the drawer again on rotation or
     * process recreation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    public CollectionsAdapter collectionsAdapter;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false on the first run, so the drawer is opened once in setUp until the user
        // opens it by hand.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below are never invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        LinearLayout mDrawerWrap = (LinearLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = (DragNDropListView) mDrawerWrap.findViewById(R.id.list);

        mSidebarHeader = inflater.inflate(R.layout.sidebar_header, null);
        mProfileImage = (SimpleDraweeView) mSidebarHeader.findViewById(R.id.profile_image);
        mProfileText = (TextView) mSidebarHeader.findViewById(R.id.profile_name);
        // The header and the normal footer are added before setAdapter, which older ListView
        // versions require. The false argument makes them unselectable rows.
        mDrawerListView.addHeaderView(mSidebarHeader, null, false);

        mSidebarFooter = inflater.inflate(R.layout.sidebar_footer, null);
        mSidebarFooterEdit = inflater.inflate(R.layout.sidebar_footer_edit, null);
        mCreateGroup = mSidebarFooterEdit.findViewById(R.id.createGroup);
        // The edit footer is inflated here but only added to the list when edit mode is turned on.
        mDrawerListView.addFooterView(mSidebarFooter, null, false);

        collectionsAdapter = new CollectionsAdapter(getActivity(), mDrawerListView);
        mDrawerListView.setAdapter(collectionsAdapter);

        Switch mEditSwitch = (Switch) mDrawerWrap.findViewById(R.id.editSwitch);
        mEditSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new mode is the inverse of the shared Home.drawerEditMode flag, not the
                // switch's own checked state.
                setEditMode(!Home.drawerEditMode);
            }
        });

        mDrawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // In normal mode a tap opens the collection in Home. In edit mode it starts
                // CollectionActivity with the collection id and both list indexes, so that screen
                // can locate the entry in the adapter. Returning true consumes the click.
                Collection collection = (Collection) collectionsAdapter.getChild(groupPosition, childPosition);
                if (!Home.drawerEditMode) {
                    Home.openCollection(collection);
                } else {
                    Intent intent = new Intent(Home.activity, CollectionActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id", collection.getId());
                    b.putInt("groupIndex", groupPosition);
                    b.putInt("collectionIndex", childPosition);
                    intent.putExtras(b);
                    Home.activity.startActivity(intent);
                }
                return true;
            }
        });
        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupIndex, long l) {
                // The group is sent with the state it is about to take; returning false lets the
                // list still expand or collapse it after the changes are saved.
                collectionsAdapter.mGroups.get(groupIndex).setHidden(expandableListView.isGroupExpanded(groupIndex));
                collectionsAdapter.saveGroupChanges(true);
                return false;
            }
        });

        mCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final InputDialog mInputDialog = new InputDialog(getActivity(),getResources().getString(R.string.createGroup),null, null);
                mInputDialog.setOnButtonClickOkListener(new InputDialog.OnInputClickListener() {
                    @Override
                    public void onInputClickOk(String text) {
                        // The new group is appended with an index equal to the current group
                        // count. With 3 groups, for example, it gets index 3, and the change is
                        // saved right away.
                        collectionsAdapter.mGroups.add(new Group(
                            text,
                            false,
                            collectionsAdapter.mGroups.size(),
                            new ArrayList<Collection>()
                        ));
                        collectionsAdapter.saveGroupChanges(true);
                    }

                    @Override
                    public void onInputClickCancel(String text) {

                    }
                });
                mInputDialog.show();
            }
        });
        // The profile and groups are fetched again each time the view is created, and they arrive
        // asynchronously after this method returns.
        loadSidebar();
        return mDrawerWrap;
    }

    public void loadSidebar(){
        ApiClient.get("user", null, new ApiClient.callback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // A fragment no longer attached has no resources or activity to fill.
                if (!isAdded()) return;
                try{
                    // A response without a user object is treated as not signed in and goes to
                    // Home.logOut.
                    if(json.has("user")) {
                        JSONObject user = json.getJSONObject("user");
                        mProfileText.setText(user.getString("fullName"));
                        if(user.has("email_MD5")) {
                            //load user avatar;
                            int piSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                            mProfileImage.setImageURI(Uri.parse("https://www.gravatar.com/avatar/" + user.getString("email_MD5") + "?d=mm&s=" + Integer.toString(piSize)));
                        } else {
                            mProfileImage.setImageURI((Uri) null);
                        }
                        JSONArray groups;
                        if(user.has("groups")) {
                            groups = user.getJSONArray("groups");
                        } else {
                            // A missing groups key still loads an empty array, so the adapter is
                            // always reset from this response.
                            groups = new JSONArray();
                        }
                        collectionsAdapter.load(groups);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor ed = sp.edit();
                        // Only the settings present in config are written, so absent keys keep
                        // their earlier stored values.
                        if(user.has("config")) {
                            JSONObject config = user.getJSONObject("config");
                            if(config.has("font_size")) {
                                ed.putInt("font_size", config.getInt("font_size"));
                            }
                            if(config.has("font_color")) {
                                ed.putString("font_color", config.getString("font_color"));
                            }
                            if(config.has("font_family")) {
                                ed.putString("font_family", config.getString("font_family"));
                            }
                        }
                        // The presence of the pro key, whatever its value, hides the pro footer
                        // section. If proExpire is then missing, getString throws and skips the
                        // commit and Home.afterLogin, although the groups are already loaded.
                        if(user.has("pro")) {
                            ed.putBoolean("pro", user.getBoolean("pro"));
                            ed.putString("proExpire", user.getString("proExpire"));
                            mSidebarFooter.findViewById(R.id.proWrap).setVisibility(View.GONE);
                        }
                        // commit writes synchronously, so the settings are stored before
                        // Home.afterLogin runs.
                        ed.commit();
                        Home.afterLogin();
                    } else {
                        Home.logOut();
                    }
                } catch (JSONException e) {
                    // On a parse error neither Home.afterLogin nor Home.logOut is called, which
                    // leaves the UI in its current state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Home is told first, then the header and footers are swapped and the drawer is locked open or
     * unlocked. notifyDataSetChanged comes last so the rows rebind under the new mode. In edit
     * mode, long-press dragging is on and the profile header is hidden.
     */
    public void setEditMode(Boolean editMode) {
        Home.sidebarEditMode(editMode);
        mDrawerListView.setDragOnLongPress(editMode);
        if (editMode) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            mCreateGroup.setVisibility(View.VISIBLE);
            mDrawerListView.removeHeaderView(mSidebarHeader);
            mDrawerListView.removeFooterView(mSidebarFooter);
            mDrawerListView.addFooterView(mSidebarFooterEdit);

        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mCreateGroup.setVisibility(View.GONE);
            mDrawerListView.addHeaderView(mSidebarHeader);
            mDrawerListView.addFooterView(mSidebarFooter);
            mDrawerListView.removeFooterView(mSidebarFooterEdit);

        }
        collectionsAdapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has run, because mDrawerLayout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The fragment id is looked up in the activity, so setUp needs the activity's content view
        // to be set already.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.showAll,  /* "open drawer" description for accessibility */
                R.string.cancel  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Rebuilding the menu lets onCreateOptionsMenu add or drop the global actions to
                // match the new drawer state.
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // apply saves in the background. The field is set first, so later opens in
                    // this session skip the write.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });


        // The toggle only gets open, close and slide events through this listener. Without it the
        // callbacks above never run and the indicator never animates.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the required interface, so a host activity that does
            // not implement it fails as soon as it attaches.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after it detaches.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home indicator press by opening or closing the drawer, and that
        // press is consumed here.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
