/*
 * Shows the bookmarks of one collection in a RecyclerView, with a toolbar that holds a title, a
 * parent path, search and colours, plus a navigation drawer and an add button. onCreate stores the
 * views in static fields and builds a FolderAdapter whose callbacks switch between progress, list
 * and empty-state views. It then reopens the last collection id saved in preferences.
 * openCollection(int) turns an id into a Collection, fetched from the API for positive ids and
 * built by Helpers.defaultCollection otherwise. openCollection(Collection) resets and reloads the
 * adapter, sets the layout mode, title, path, colours and FAB, and saves the id. Search text is
 * turned into a JSON query that is opened in the id-0 collection. The static methods are called
 * from other classes, so they depend on onCreate having filled the shared static state first.
 */
package io.raindrop.raindropio;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import io.raindrop.raindropio.adapters.FolderAdapter;
import io.raindrop.raindropio.animation.SidebarWidth;
import io.raindrop.raindropio.helpers.DialogListAdapter;
import io.raindrop.raindropio.helpers.DialogListItem;
import io.raindrop.raindropio.helpers.NuProgressDialog;
import io.raindrop.raindropio.helpers.UrlDialog;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.SlideInRightAnimator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Almost all state lives in static fields, so the static helpers act on whichever Home instance
 * ran onCreate most recently.
 */
public class Home extends AppCompatActivity
    implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Found in onCreate; other code uses it to close the drawer, to reach the drawer's
     * collectionsAdapter groups and as the Snackbar anchor.
     */
    public static NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * A new dialog is created each time logout is chosen and is hidden or dismissed by that
     * logout's callbacks.
     */
    NuProgressDialog pd;

    //Adapters
    public static FolderAdapter bookmarksAdapter;
    /**
     * Built once in onCreate and attached to gridView again on every openCollection.
     */
    static SlideInRightAnimator mItemAnimator;
    /**
     * setBookmarksView creates these three managers again on each call, and onConfigurationChanged
     * updates the one that matches bookmarksAdapter.viewType, so they must be kept in step with
     * the current view mode.
     */
    static LinearLayoutManager mLayoutManagerList;
    static GridLayoutManager mLayoutManagerGrid;
    static StaggeredGridLayoutManager mLayoutManagerMasonry;
    static RecyclerView gridView;

    /**
     * Default shared preferences; they hold last_collection_id and the pro flag, and logOut clears
     * all of them.
     */
    static SharedPreferences sPref;
    /**
     * The most recently created Home; static methods use it as their Context and to start
     * activities.
     */
    public static AppCompatActivity activity;
    /**
     * The drawer's root view, whose width sidebarEditMode animates.
     */
    static View navigation_drawer_fragment;

    //Screen elements
    static FloatingActionButton fab;
    public static Toolbar toolbar;
    public static TextView toolbarTitle;
    public static TextView toolbarPath;
    public static View toolbarPathWrap;
    public static View toolbarSearchWrap;
    public static AutoCompleteTextView toolbarSearch;
    /**
     * Stays null until onCreateOptionsMenu runs; sidebarEditMode checks for null before using it.
     */
    private static Menu mOptionsMenu;

    //helpers
    static Boolean drawerEditMode = false;
    /**
     * The collection on screen. For a positive id it is set to an empty Collection while the API
     * request is in flight, and the response replaces it.
     */
    static Collection currentCollection;
    static public Window window;

    //Search query patterns
    private static final String tagPattern = "(?:\\s|\\A)[##]+([^ ]*)";
    /**
     * Whole-text match for dotted names ending in a dot and 2 to 6 word characters: "example.com"
     * counts as a domain, while "hello" or "hello world" fall through to a word search.
     */
    private static final String domainPattern = "^((?:(?:(?:\\w[\\.\\-\\+]?)*)\\w)+)((?:(?:(?:\\w[\\.\\-\\+]?){0,62})\\w)+)\\.(\\w{2,6})$";

    protected static ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Driven by the lifecycle: onStart forwards to it and onResume asks it to show itself if
     * needed.
     */
    EasyRatingDialog easyRatingDialog;
    /**
     * The content root, used as the Snackbar anchor in handleMore.
     */
    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static references are set first so that the static helpers reached later in this
        // setup work on this instance's Activity and Window.
        activity = this;
        active = true;
        window = this.getWindow();
        super.onCreate(savedInstanceState);

        //Init Fresco
        Fresco.initialize(this);

        //Rating Dialog Box
        easyRatingDialog = new EasyRatingDialog(this);

        setContentView(R.layout.home_activity);

        rootView = findViewById(android.R.id.content);

        toolbar = (Toolbar)findViewById(R.id.appToolbar);
        // The toolbar title, path and search fields are assigned only inside this branch.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            toolbarPathWrap = findViewById(R.id.toolbarPathWrap);
            toolbarPath = (TextView)findViewById(R.id.toolbarPath);
            toolbarTitle = (TextView)findViewById(R.id.toolbarTitle);
            // Tapping the path opens the parent of the current collection.
            toolbarPathWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Home.goParentCollection();
                }
            });

            toolbarSearchWrap = findViewById(R.id.search_wrap);
            toolbarSearch = (AutoCompleteTextView)findViewById(R.id.search_input);

            // Every edit of the search text runs searchNow, which returns at once for empty text,
            // so the search follows the typing without a submit step.
            toolbarSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    searchNow();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            toolbarSearch.setOnKeyListener(new View.OnKeyListener(){
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter only hides the keyboard, because the text watcher has already run the
                    // search; returning true consumes the key event.
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {  //Keycode value for enter
                        InputMethodManager imm =
                            (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(toolbarSearch.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            toolbarSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus hides the keyboard, and gaining focus opens the search UI, so
                    // tapping the field works like the search menu item.
                    if (!hasFocus) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(toolbarSearch.getWindowToken(), 0);
                    } else {
                        onSearchOpen();
                    }
                }
            });
        }

        RaindropApplication.getTracker();

        //get sidebar
        navigation_drawer_fragment = findViewById(R.id.navigation_drawer);

        mNavigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);

        //Get Preferences
        sPref = PreferenceManager.getDefaultSharedPreferences(activity);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
            R.id.navigation_drawer,
            (DrawerLayout)findViewById(R.id.drawer_layout));

        //get elements from the view
        final View progressBar = findViewById(R.id.progressBarWrap);
        final View noItems = findViewById(R.id.noItems);
        final TextView noItemsText = (TextView)findViewById(R.id.noItemsText);

        //Swipe layout
        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
        // Pull-to-refresh reopens the current Collection object, which resets the adapter and
        // loads the first page again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                openCollection(currentCollection);
            }
        });

        //Progress Animation
        final Animator progressBarAppear = ObjectAnimator.ofFloat(
            progressBar,
            "translationY",
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()),
            0
        );

        progressBarAppear.setDuration(300);
        // The 150 ms delay means a load that finishes quickly calls cancel before the bar has
        // started to move.
        progressBarAppear.setStartDelay(150);
        progressBarAppear.setInterpolator(new AccelerateDecelerateInterpolator());

        //Config and init adapter
        gridView = (RecyclerView)findViewById(R.id.gridView);
        // The adapter reports each load through this listener: onStart before a request and onDone
        // with whether any items arrived.
        bookmarksAdapter = new FolderAdapter(Home.this, new FolderAdapter.MyListener() {

            @Override
            public void onStart() {
                // Cancel followed by start restarts the slide from the 70 dp offset, even if an
                // earlier run was still going.
                progressBarAppear.cancel();
                progressBarAppear.start();
                noItems.setVisibility(View.GONE);
                // Only a load of the first page hides the list, so loading later pages keeps the
                // items already shown on screen.
                if (FolderAdapter.page == 0) {
                    gridView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDone(boolean haveItems, int page, boolean fromCache) {
                if (haveItems) {
                    noItems.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    // Picks the empty text by id: -99 gets trashEmpty, -3 and 0 share noBookmarks,
                    // and any other id gets collectionEmpty.
                    switch (currentCollection.getId()) {
                        case -99:
                            noItemsText.setText(getResources().getText(R.string.trashEmpty));
                            break;

                        case -3:
                        case 0:
                            noItemsText.setText(getResources().getText(R.string.noBookmarks));
                            break;

                        default:
                            noItemsText.setText(getResources().getText(R.string.collectionEmpty));
                            break;
                    }
                    noItems.setVisibility(View.VISIBLE);
                    // The empty view starts transparent and scaled to 1.5, then animates to full
                    // opacity and scale 1 with an overshoot.
                    noItems.setAlpha(0);
                    noItems.setScaleX(1.5f);
                    noItems.setScaleY(1.5f);
                    noItems.animate().setInterpolator(new OvershootInterpolator()).setDuration(300).alpha(1).scaleX(1).scaleY(1);
                    gridView.setVisibility(View.GONE);
                    // Pull-to-refresh is turned off while the empty view is shown and turned back
                    // on once items arrive.
                    mSwipeRefreshLayout.setEnabled(false);
                }
                mSwipeRefreshLayout.setRefreshing(false);
                // A result from cache leaves the progress bar where it is. Any other result moves
                // it back down 70 dp at once (duration 0), which hides it.
                if (!fromCache) {
                    progressBarAppear.cancel();
                    Animator anim = ObjectAnimator.ofFloat(
                        progressBar,
                        "translationY",
                        0,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics())
                    );
                    anim.setDuration(0);
                    anim.start();
                }
            }
        });

        //Animation
        mItemAnimator = new SlideInRightAnimator();
        // Items slide in and move over 300 ms and are removed over 200 ms.
        mItemAnimator.setAddDuration(300);
        mItemAnimator.setMoveDuration(300);
        mItemAnimator.setRemoveDuration(200);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gridView.setNestedScrollingEnabled(true);
        }

        // Reopens the collection saved by the last openCollection, or id 0 if nothing was saved.
        openCollection(sPref.getInt("last_collection_id", 0));
    }

    /**
     * Set in onCreate; onDestroy clears it only if the static activity still points at the
     * instance being destroyed, so a newer Home keeps it true.
     */
    static boolean active = false;

    /**
     * Both FAB helpers change visibility only when it differs from the target; openCollection uses
     * them to hide the button in the trash.
     */
    public static void fabHide() {
        if (fab.getVisibility() == View.VISIBLE) {
            fab.setVisibility(View.GONE);
        }
    }

    public static void fabShow() {
        if (fab.getVisibility() == View.GONE) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the add menu. Each entry's first argument is the key that the click handler switches
     * on, and the clipboard entry is added only when the clipboard holds a URL.
     */
    public void fabClick(View v) {
        ArrayList<DialogListItem> data = new ArrayList<>();

        data.add(new DialogListItem("how", getResources().getString(R.string.howToUse), R.drawable.icon_devices));
        data.add(new DialogListItem("bookmark", getResources().getString(R.string.enterLink), R.drawable.icon_link));

        //get link from clipboard
        ClipboardManager clipboard =
            (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // A clipboard with no text is treated as "", so the check below leaves the clipboard entry
        // out.
        String pasteData = clipboard.getText() != null ? clipboard.getText().toString() : "";
        final String urlFromClipboard = Helpers.isURL(pasteData);
        // An empty result from Helpers.isURL means no URL was found, and the entry is skipped.
        if (!urlFromClipboard.equals("")) {
            data.add(new DialogListItem("clipboard", urlFromClipboard, R.drawable.icon_clipboard));
        }

        data.add(new DialogListItem("collection", getResources().getString(R.string.createSubFolder), R.drawable.icon_folder_add));

        //Headers
        TextView title = (TextView)getLayoutInflater().inflate(R.layout.dialog_header, null);
        title.setText(R.string.add);

        DialogPlus dialog = DialogPlus.newDialog(this)
            .setContentWidth(Helpers.dialogPlusWidth(activity))
            .setAdapter(new DialogListAdapter(activity, data))
            .setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    // The cases match the keys given to the DialogListItem entries above; unknown
                    // tags only close the dialog.
                    switch ((String)view.getTag()) {
                        case "bookmark":
                            UrlDialog mUrlDialog = new UrlDialog(activity);
                            mUrlDialog.setOnButtonClickOkListener(new UrlDialog.OnInputClickListener() {
                                @Override
                                public void onInputClickOk(String val) {
                                    saveLink(val);
                                }

                                @Override
                                public void onInputClickCancel(String val) {

                                }
                            });
                            mUrlDialog.show();
                            break;

                        case "clipboard":
                            saveLink(urlFromClipboard);
                            break;

                        case "collection":
                            // Creating a subcollection needs the pro flag; the new collection's
                            // parent is the adapter's current cId. Without the flag, a Snackbar
                            // links to the pro page.
                            if (sPref.getBoolean("pro", false)) {
                                Intent intent = new Intent(activity, CollectionActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("parentId", bookmarksAdapter.cId);
                                intent.putExtras(b);
                                activity.startActivity(intent);
                            } else {
                                Snackbar.make(
                                    mNavigationDrawerFragment.mDrawerLayout,
                                    getText(R.string.nestedCollections) + " — " + getText(R.string.onlyInPro),
                                    Snackbar.LENGTH_LONG
                                ).setAction(R.string.goToPRO, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Helpers.openStandartPage(activity, "pro");
                                    }
                                }
                                ).show();
                            }
                            break;

                        case "how":
                            openHowSave(view);
                            break;

                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            })
            .setHeader(title)
            .setExpanded(false)
            .setGravity(Helpers.isTablet(activity) ? Gravity.CENTER : Gravity.BOTTOM)
            .setCancelable(true)
            .create();
        dialog.show();
    }

    /**
     * Does nothing for an empty string. Otherwise BookmarkActivity gets the link text and the id
     * of the collection on screen as its target.
     */
    public static void saveLink (String val) {
        if (!val.equals("")) {
            Intent intent = new Intent(activity, BookmarkActivity.class);
            Bundle b = new Bundle();
            b.putString(Intent.EXTRA_TEXT, val);
            b.putInt("cId", bookmarksAdapter.cId);
            intent.putExtras(b);
            activity.startActivity(intent);
        }
    }

    /**
     * If the bookmark belongs to another collection, that collection is opened and loaded from the
     * server; otherwise the bookmark is inserted into the list on screen.
     */
    public static void addBookmark(Bookmark bookmark) {
        if (bookmarksAdapter.cId != bookmark.getCollectionId()) {
            openCollection(bookmark.getCollectionId());
        } else {
            bookmarksAdapter.addBookmark(bookmark);
        }
    }

    public static void updateBookmark(Bookmark bookmark) {
        // Removes the bookmark when it has moved out of the collection on screen, except in the
        // views with ids 0, -2 and -3, which update it in place. Example: viewing 5 with the
        // bookmark now in 7 removes it; viewing 0 with the bookmark in 7 updates it.
        if (
            bookmarksAdapter.cId != bookmark.getCollectionId()
            && !(
                bookmarksAdapter.cId == 0
                || bookmarksAdapter.cId == -2
                || bookmarksAdapter.cId == -3
            )
        ) {
            bookmarksAdapter.removeBookmark(bookmark.getId());
        } else {
            bookmarksAdapter.updateBookmark(bookmark);
        }
    }

    /**
     * Positive ids are fetched from the API; zero and negative ids are built locally by
     * Helpers.defaultCollection.
     */
    public static void openCollection(int cId) {
        // Clears the old list at once so it does not stay visible while the request is in flight.
        bookmarksAdapter.reset();

        if (cId > 0) {
            currentCollection = new Collection();
            ApiClient.get("collection/" + Integer.toString(cId), null, new ApiClient.callback() {
                @Override
                public void onSuccess(int s, Header[] h, JSONObject json) {
                    //Create Collection from Object
                    Collection clean = Helpers.getCollectionById(mNavigationDrawerFragment.collectionsAdapter.mGroups, cId);
                    try {
                        if (json.has("item")) {
                            clean = Helpers.ObjectToCollection(json.getJSONObject("item"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Wow, we are ready!
                    openCollection(clean);
                }

                @Override
                public void onFailure() {
                    ApiClient.onFailure();
                }
            });

        } else {
            openCollection(Helpers.defaultCollection(activity, cId));
        }
    }

    public static void openCollection(Collection collection) {

        //close drawers)
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNavigationDrawerFragment.mDrawerLayout.closeDrawers();
            }
        }, 80);

        System.out.println(collection.getTitle());

        //get collection and cID
        currentCollection = collection;
        // cId must be set before reset and load so that the adapter fetches this collection.
        bookmarksAdapter.cId = collection.getId();

        //Reset collection
        bookmarksAdapter.reset();
        bookmarksAdapter.orderBy = "sort";
        // A collection that carries a search query passes it to the adapter; one without a query
        // closes the search bar instead.
        if (!currentCollection.getSearchQuery().equals("")) {
            bookmarksAdapter.searchQuery = currentCollection.getSearchQuery();
        } else {
            searchCancel();
        }

        //apply styles and view
        setBookmarksView(collection.getView());
        gridView.setItemAnimator(mItemAnimator);
        gridView.setAdapter(Home.bookmarksAdapter);

        //Fill Bookmarks, select collection and set titles
        bookmarksAdapter.loadChilds();
        bookmarksAdapter.loadBookmarks();
        toolbar.setTitle(collection.getTitle());

        //path
        if (collection.getParentId() > 0 && collection.getId() != 0) {
            toolbarPathWrap.setVisibility(View.VISIBLE);
            toolbarTitle.setText(collection.getTitle());
            Helpers.getCollectionPath(collection.getId(), new Helpers.getCollectionPathListener() {
                @Override
                public void onDone(String path) {
                    toolbarPath.setText(path);
                }
            });
        } else {
            // Top-level collections clear the cached parent chain and hide the path.
            Helpers.clearParentsCache();
            toolbarPath.setText("");
            toolbarPathWrap.setVisibility(View.GONE);
        }

        //toolbar color
        String mTitleIcon = ApiClient.fixURL(collection.getCover());
        if (mTitleIcon != null && bookmarksAdapter.cId > 0){
            if (!mTitleIcon.equals("")) {
                // A 16×16 version of the cover is enough for Palette to find a dominant colour.
                imageLoader.loadImage(mTitleIcon, new ImageSize(16 , 16), null, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        //set toolbar color
                        Palette palette = Palette.from(loadedImage).generate();
                        // The vibrant swatch falls back to purple and is passed through
                        // onlyDarkColor. The status bar then uses that colour darkened by a factor
                        // of 0.8 on Lollipop and later.
                        int vibrantColor = Helpers.onlyDarkColor(palette.getVibrantColor(activity.getResources().getColor(R.color.purple)));
                        toolbar.setBackgroundColor(vibrantColor);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(Helpers.darkenColor(vibrantColor, 0.8F));
                        }
                    }
                });
            } else {
                defaultTitleColor();
            }
        } else {
            defaultTitleColor();
        }

        restoreActionBar();

        //show or hide fab
        if (bookmarksAdapter.cId != -99) {
            fabShow();
        } else {
            fabHide();
        }

        //last collection
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("last_collection_id", bookmarksAdapter.cId);
        ed.commit();
    }

    /**
     * Uses the int overload, so a positive parent is fetched again and 0 or a negative id opens a
     * local default collection.
     */
    public static void goParentCollection() {
        openCollection(currentCollection.getParentId());
    }

    /**
     * Clears all preferences, including pro and last_collection_id, sets cId to -1, drops the API
     * cookies, starts the welcome screen and finishes this activity.
     */
    public static void logOut() {
        SharedPreferences.Editor ed = sPref.edit();
        ed.clear();
        bookmarksAdapter.cId = -1;
        ed.commit();

        ApiClient.myCookieStore.clear();
        activity.startActivity(new Intent(activity, WelcomeActivity.class));

        //not destroy on back pressed
        activity.finish();
    }

    public void showProfileMenu (View v) {
        ArrayList<DialogListItem> data = new ArrayList<>();

        data.add(new DialogListItem("edit", getResources().getString(R.string.editProfile),  R.drawable.icon_account));
        data.add(new DialogListItem("logout", getResources().getString(R.string.logOut),  R.drawable.icon_exit));

        //Headers
        TextView title = (TextView)getLayoutInflater().inflate(R.layout.dialog_header, null);
        // The header shows the same profile text as the drawer.
        title.setText(NavigationDrawerFragment.mProfileText.getText());

        DialogPlus dialog = DialogPlus.newDialog(this)
            .setContentWidth(Helpers.dialogPlusWidth(activity))
            .setAdapter(new DialogListAdapter(activity, data))
            .setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    switch ((String)view.getTag()) {
                        case "edit":
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/profile"));
                            startActivity(browserIntent);
                            break;
                        case "logout":
                            // The logout request only hides the progress dialog. logOut runs 500
                            // ms later whether or not the request has finished.
                            pd = new NuProgressDialog(activity);
                            pd.show();
                            ApiClient.get("/auth/logout", null, new ApiClient.callback() {
                                @Override
                                public void onSuccess(int s, Header[] h, JSONObject json) {
                                    pd.hide();
                                }

                                @Override
                                public void onFailure() {
                                    pd.hide();
                                }
                            });

                            //logout after delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    logOut();
                                }
                            }, 500);
                            break;

                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            })
            .setHeader(title)
            .setExpanded(false)
            .setGravity(Helpers.isTablet(activity) ? Gravity.CENTER : Gravity.BOTTOM)
            .setCancelable(true)
            .create();
        dialog.show();
    }

    //Collection click
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    /**
     * The fallback colours for the toolbar and, on Lollipop and later, the status bar.
     */
    public static void defaultTitleColor() {
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.purple));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(activity.getResources().getColor(R.color.purple_dark));
        }
    }

    public static void restoreActionBar() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // Stores the menu for the search helpers, which switch the search, cancel and tags items
        // on and off.
        mOptionsMenu = menu;
        restoreActionBar();
        return super.onCreateOptionsMenu(mOptionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                onSearchOpen();
                break;

            case R.id.action_tags:
                handleTags();
                break;

            case R.id.action_cancel_search:
                //clear search and go back
                onSearchCancel();
                break;

            //more
            case R.id.action_more:
                handleMore();
                break;

            default:
                break;
        }

        // Every item falls through to the superclass, so items not handled here still get the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the search text into a JSON query and opens it in the id-0 collection.
     */
    public void searchNow() {
        String key = toolbarSearch.getText().toString().trim();
        if (
            !key.equals("")
            && !currentCollection.getSearchQuery()
                .equals(key)
            ){

            //search query type
            key = key.trim();
            String type;

            // Examples: "#work" becomes type tag with value "work", "example.com" becomes type
            // domain, and "hello world" becomes type word.
            if (key.matches(tagPattern)) { //tag
                type = "tag";
                // Only the first character is dropped, so "##work" searches the tag "#work".
                key = key.substring(1, key.length());
            } else if (key.matches(domainPattern)) { //domain
                type = "domain";
            } else { //simple word
                type = "word";
            }

            //make search Json
            JSONArray params = new JSONArray();
            try {
                JSONObject q = new JSONObject();
                q.put("key", type);
                q.put("val", key);
                q.put("q", key);
                params.put(q);
            } catch (JSONException ignored){

            }

            // Searches always run in the id-0 collection. When leaving a positive collection, that
            // id becomes the parent, so goParentCollection and Back return to it.
            // The stored query is this JSON, so the same search again stops here.
            if (params.toString().equals(currentCollection.getSearchQuery())) return;
            int previousCID = currentCollection.getId();
            // Inside id 0 the query is set on the current object, which keeps its parent: after a
            // search from collection 5, a second search still has parent 5.
            if (previousCID == 0) {
                currentCollection.setSearchQuery(params.toString());
                openCollection(currentCollection);
            } else {
                currentCollection = Helpers.defaultCollection(activity, 0); //let's search in Master.
                currentCollection.setSearchQuery(params.toString());
                // Only a positive previous id becomes the parent, so a search started from a view
                // such as -1 gets no parent from it.
                if (previousCID > 0) {
                    currentCollection.setParentId(previousCID);
                }
                openCollection(currentCollection);
            }
        }
    }

    /**
     * Acts only while the search bar is visible. It restores the menu items and shows the path
     * again only when the collection has a positive parent.
     */
    public static void searchCancel() {
        if (toolbarSearchWrap.getVisibility() == View.VISIBLE) {
            toolbarSearch.clearFocus();
            toolbarSearchWrap.setVisibility(View.GONE);
            mOptionsMenu.findItem(R.id.action_search).setVisible(true);
            mOptionsMenu.findItem(R.id.action_cancel_search).setVisible(false);
            mOptionsMenu.findItem(R.id.action_tags).setVisible(false);
            // Clearing the text fires the text watcher, but searchNow returns at once on empty
            // text.
            toolbarSearch.setText("");
            toolbarPathWrap.setVisibility(currentCollection.getParentId() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing if the menu has no search item. Otherwise it swaps the path for the search
     * field, shows the cancel and tags items, and forces the keyboard open.
     */
    public void onSearchOpen() {
        if (mOptionsMenu.findItem(R.id.action_search) != null) {

            toolbarPathWrap.setVisibility(View.GONE);
            toolbarSearchWrap.setVisibility(View.VISIBLE);
            mOptionsMenu.findItem(R.id.action_search).setVisible(false);
            mOptionsMenu.findItem(R.id.action_cancel_search).setVisible(true);
            mOptionsMenu.findItem(R.id.action_tags).setVisible(true);
            toolbarSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(toolbarSearch, InputMethodManager.SHOW_FORCED);

        }
    }

    public void onSearchCancel() {
        searchCancel();
        // Leaving an active search goes to the parent collection: a search from collection 5
        // returns to 5.
        if (!bookmarksAdapter.searchQuery.equals("")) {
            goParentCollection();
        }
    }

    /**
     * Does nothing until the options menu exists. Edit mode widens the drawer to the full screen
     * width, and leaving it animates back to navigation_drawer_width.
     */
    public static void sidebarEditMode(Boolean mode) {
        if (mOptionsMenu != null) {
            drawerEditMode = mode;

            if (drawerEditMode) {
                Snackbar.make(mNavigationDrawerFragment.mDrawerLayout, R.string.dragCollections, Snackbar.LENGTH_SHORT).show();

                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

                SidebarWidth anim = new SidebarWidth(
                    navigation_drawer_fragment, (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, (
                            displayMetrics.widthPixels / displayMetrics.density
                        ), displayMetrics
                    )
                );
                anim.setDuration(300);
                navigation_drawer_fragment.startAnimation(anim);

            } else {
                SidebarWidth anim = new SidebarWidth(
                    navigation_drawer_fragment,
                    (int) activity.getResources().getDimension(R.dimen.navigation_drawer_width)
                );
                anim.setDuration(300);
                navigation_drawer_fragment.startAnimation(anim);
            }
        }
    }

    /**
     * The dialog opens empty and fills in when the tags request returns; a click types the tag
     * into the search field.
     */
    public void handleTags() {
        ArrayList<DialogListItem> data  = new ArrayList<>();

        TextView title = (TextView)getLayoutInflater().inflate(R.layout.dialog_header, null);
        title.setText(R.string.tags);

        final DialogListAdapter mList = new DialogListAdapter(activity, data);
        DialogPlus dialog = DialogPlus.newDialog(this)
            .setContentWidth(Helpers.dialogPlusWidth(activity))
            .setAdapter(mList)
            .setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    DialogListItem i = mList.getItem(position);
                    onSearchOpen();
                    // The '#' prefix makes searchNow, which the text watcher runs, classify the
                    // text as a tag search.
                    toolbarSearch.setText("#" + i.getTitle());
                    dialog.dismiss();
                }
            })
            .setHeader(title)
            .setExpanded(true)
            .setGravity(Helpers.isTablet(activity) ? Gravity.CENTER : Gravity.BOTTOM)
            .setCancelable(true)
            .create();
        dialog.show();

        //fill data
        ApiClient.get("tags", null, new ApiClient.callback() {
            @Override
            public void onSuccess(int s, Header[] h, JSONObject json) {
                try {
                    if (json.has("items")) {
                        JSONArray items = json.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            // Each row gets its index as the key, the tag from "_id" and its
                            // count. A missing field throws, and the exception ends the loop at
                            // that row.
                            data.add(new DialogListItem(Integer.toString(i),
                                items.getJSONObject(i).getString("_id"),
                                items.getJSONObject(i).getString("count"),
                                R.drawable.icon_tag
                            ));
                            // Refreshes the dialog list after each appended tag, so rows appear
                            // while the loop runs.
                            mList.updateData(data);
                        }
                    }
                } catch (JSONException ignored) { }
            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Action rows appear only for positive ids, and edit and remove only when the user is the
     * author. The header holds the four view-mode buttons.
     */
    public void handleMore() {

        ArrayList<DialogListItem> data = new ArrayList<>();

        if (currentCollection.getId() > 0) {
            if (currentCollection.getIsAuthor()) {
                data.add(new DialogListItem("edit", getResources().getString(R.string.edit), R.drawable.icon_edit));
            }
            data.add(new DialogListItem("share", getResources().getString(R.string.shareLinkVia), R.drawable.icon_share));
            data.add(new DialogListItem("collaboration", getResources().getString(R.string.sharing), R.drawable.icon_collaboration));
            if (currentCollection.getIsAuthor()) {
                data.add(new DialogListItem("remove", getResources().getString(R.string.remove), R.drawable.icon_trash));
            }
        }

        View title = getLayoutInflater().inflate(R.layout.home_more_header, null);

        final DialogPlus dialog = DialogPlus.newDialog(this)
            .setContentWidth(Helpers.dialogPlusWidth(activity))
            .setAdapter(new DialogListAdapter(activity, data))
            .setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    switch ((String)view.getTag()) {
                        case "edit":
                            Intent intentEdit = new Intent(activity, CollectionActivity.class);
                            Bundle b = new Bundle();
                            // The editor gets both the id and the collection's group index in the
                            // drawer's groups.
                            b.putInt("id", currentCollection.getId()); //Your id
                            b.putInt("groupIndex", Helpers.getGroupIndexByCollectionId(mNavigationDrawerFragment.collectionsAdapter.mGroups, currentCollection.getId())); //Your id
                            intentEdit.putExtras(b); //Put your id to your next Intent
                            activity.startActivity(intentEdit);
                            break;

                        case "collaboration":
                            Intent intentSharing = new Intent(activity, SharingActivity.class);
                            Bundle bs = new Bundle();
                            bs.putInt("id", currentCollection.getId());
                            intentSharing.putExtras(bs);
                            activity.startActivity(intentSharing);
                            break;

                        case "share":
                            // Only public collections can be shared as a link; private ones show a
                            // Snackbar instead.
                            if (currentCollection.getIsPublic()) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, "https://app.example/collection/" + currentCollection.getId());
                                intent.putExtra(Intent.EXTRA_SUBJECT, currentCollection.getTitle());
                                startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareCollection)));
                            } else {
                                Snackbar.make(rootView, R.string.privateCollectionURL, Snackbar.LENGTH_SHORT).show();
                            }
                            break;

                        case "remove":
                            // The drawer's adapter handles removal.
                            mNavigationDrawerFragment.collectionsAdapter.removeCollection(currentCollection.getId());
                            break;

                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            })
            .setHeader(title)
            .setExpanded(false)
            .setGravity(Helpers.isTablet(activity) ? Gravity.CENTER : Gravity.BOTTOM)
            .setCancelable(true)
            .create();

        View viewGrid = title.findViewById(R.id.viewGrid);
        viewGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each mode button changes the view and then reopens the collection, so the
                // adapter reloads under the new layout manager.
                setBookmarksView("grid");
                openCollection(currentCollection);
                dialog.dismiss();
            }
        });

        View viewList = title.findViewById(R.id.viewList);
        viewList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBookmarksView("list");
                openCollection(currentCollection);
                dialog.dismiss();
            }
        });

        View viewMasonry = title.findViewById(R.id.viewMasonry);
        viewMasonry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBookmarksView("masonry");
                openCollection(currentCollection);
                dialog.dismiss();
            }
        });

        View viewSimple = title.findViewById(R.id.viewSimple);
        viewSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBookmarksView("simple");
                openCollection(currentCollection);
                dialog.dismiss();
            }
        });

        // Marks the current mode's icon as active by finding it through its view tag.
        switch (currentCollection.getView()) {
            case "grid":
                ((ImageView)title.findViewWithTag("grid")).setImageDrawable(getResources().getDrawable(R.drawable.view_grid_active));
                break;
            case "list":
                ((ImageView)title.findViewWithTag("list")).setImageDrawable(getResources().getDrawable(R.drawable.view_list_active));
                break;
            case "masonry":
                ((ImageView)title.findViewWithTag("masonry")).setImageDrawable(getResources().getDrawable(R.drawable.view_masonry_active));
                break;
            case "simple":
                ((ImageView)title.findViewWithTag("simple")).setImageDrawable(getResources().getDrawable(R.drawable.view_simple_active));
                break;
            default:
                break;
        }

        TextView mDialogCollectionTitle = (TextView)title.findViewById(R.id.dialogCollectionTitle);
        // The collection title appears in the header only for positive ids.
        if (currentCollection.getId() > 0) {
            mDialogCollectionTitle.setText(currentCollection.getTitle());
        } else {
            mDialogCollectionTitle.setVisibility(View.GONE);
        }
        dialog.show();
    }

    public static void openFirstCollections() {
        // The activity finishes after starting the next screen, so Back from there does not return
        // to Home.
        activity.startActivity(new Intent(activity, FirstCollectionsActivity.class));
        //not destroy on back pressed
        activity.finish();
    }

    public static void afterLogin() {
        // Opens the first-collections screen only when the openFirstCollections preference is
        // true.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("openFirstCollections", false)) {
            openFirstCollections();
        }
    }

    public static int gridColumns() {
        boolean isLandscape =
            activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Tablets get 4 columns in landscape and 3 in portrait; phones get 3 and 2.
        return Helpers.isTablet(activity) ? (isLandscape ? 4 : 3) : (isLandscape ? 3 : 2);
    }

    //Switch between modes in one recycler view
    public static void setBookmarksView(final String view) {
        // The mode is stored on the collection and the adapter before the layout manager changes.
        currentCollection.setView(view);
        bookmarksAdapter.changeView(view);
        // Fixed size is turned off only for masonry.
        gridView.setHasFixedSize(!view.equals("masonry"));
        switch (view) {
            case "grid":
                mLayoutManagerGrid = new GridLayoutManager(activity, gridColumns());
                mLayoutManagerGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
                    @Override
                    public int getSpanSize(int position) {
                        // Section rows span the full width: with 3 columns a section takes 3 spans
                        // and a bookmark takes 1.
                        return bookmarksAdapter.isSection(position) ? mLayoutManagerGrid.getSpanCount() : 1;
                    }
                });
                gridView.setLayoutManager(mLayoutManagerGrid);
                break;

            case "masonry":
                mLayoutManagerMasonry = new StaggeredGridLayoutManager(gridColumns(), StaggeredGridLayoutManager.VERTICAL);
                gridView.setLayoutManager(mLayoutManagerMasonry);
                break;

            // Every mode other than grid and masonry, including list and simple, uses a linear
            // layout with no padding.
            default:
                mLayoutManagerList = new LinearLayoutManager(activity);
                gridView.setLayoutManager(mLayoutManagerList);
                gridView.setPadding(0, 0, 0, 0);
                break;
        }

        if (view.equals("grid") || view.equals("masonry")) {
            // Grid and masonry get twice gridItemGap as padding on the left, right and bottom, and
            // none on top.
            gridView.setPadding(
                (int) activity.getResources().getDimension(R.dimen.gridItemGap) * 2, 0,
                (int) activity.getResources().getDimension(R.dimen.gridItemGap) * 2,
                (int) activity.getResources().getDimension(R.dimen.gridItemGap) * 2
            );
        }

        // The drawer's copy is updated for every id, but only positive ids are saved; id 0 and the
        // negative default views keep their mode only in memory.
        mNavigationDrawerFragment.collectionsAdapter.updateCollection(bookmarksAdapter.cId, "view", view);
        if (bookmarksAdapter.cId > 0) { //not for Master
            Helpers.saveCollection(activity, currentCollection);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation, span counts are recalculated for the manager created by the last
        // setBookmarksView; list mode has no columns to change.
        switch (bookmarksAdapter.viewType) {
            case "grid":
                mLayoutManagerGrid.setSpanCount(Home.gridColumns());
                break;

            case "masonry":
                mLayoutManagerMasonry.setSpanCount(Home.gridColumns());
                break;

            default: //list
                break;

        }
    }

    /**
     * These drawer handlers each open a local default collection: 0, -1, -3, -2 and -99, in that
     * order.
     */
    public void openCollectionAll(View v) {
        openCollection(Helpers.defaultCollection(activity, 0));
    }

    public void openCollectionInbox(View v) {
        openCollection(Helpers.defaultCollection(activity, -1));
    }

    public void openCollectionArticles(View v) {
        openCollection(Helpers.defaultCollection(activity, -3));
    }

    public void openCollectionBest(View v) {
        openCollection(Helpers.defaultCollection(activity, -2));
    }

    public void openCollectionTrash(View v) {
        openCollection(Helpers.defaultCollection(activity, -99));
    }

    public void openHowSave(View v) {
        Intent intent = new Intent(activity, HowSaveActivity.class);
        startActivity(intent);
    }

    public void openHelpPage(View v) {
        Intent intent = new Intent(activity, HelpActivity.class);
        startActivity(intent);
    }

    public void openProPage(View v) {
        Helpers.openStandartPage(activity, "pro");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start here and stop in onStop, so each visible period is reported as a pair.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        easyRatingDialog.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gives the rating dialog a chance to show on every resume.
        easyRatingDialog.showIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then cancels an open search, then goes up to a positive
        // parent, and only after that leaves the activity.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.mDrawerLayout.closeDrawers();
        } else if (toolbarSearchWrap.getVisibility() == View.VISIBLE) {
            onSearchCancel();
        } else if (currentCollection.getParentId() > 0) {
            openCollection(currentCollection.getParentId());
        } else { //default
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A Home destroyed after a newer one has replaced it leaves active set.
        if (activity == this) active = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null && data.getStringExtra("result_type") != null) {
            if (data.getStringExtra("result_type").equals("collection_picker")) {
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its custom fonts apply to the views
        // inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
