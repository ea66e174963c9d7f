/*
 * Presents a collection's title, description, cover, public flag and parent as a form inside a
 * DialogPlus sheet, then creates or updates the collection through ApiClient. onCreate reads the
 * intent extras, takes the group list held by either the picker adapter or the home drawer
 * adapter, and either fetches the existing collection or starts a blank one before setFormData
 * fills the views. The parent can be changed through CollectionPickerActivity, whose result comes
 * back in onActivityResult as either a parent collection or a group index. Saving sends the form,
 * then edits the shared group list in place before the activity finishes.
 */
package io.raindrop.raindropio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import io.raindrop.raindropio.helpers.CollectionCoverDialog;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CollectionActivity extends AppCompatActivity {
    Collection mCollection;
    protected static ImageLoader imageLoader = ImageLoader.getInstance();
    private AppCompatActivity activity;
    public LinearLayout loading;
    private static Menu mOptionsMenu;
    public View view;

    /**
     * groupIndex is the position in mGroups that holds the collection at top level, or -1 once a
     * parent collection is chosen; cId is the id from the intent, -1 when the extra is absent.
     */
    int groupIndex, cId = -1;
    EditText mTitle, mExcerpt;
    SimpleDraweeView mCoverImage;
    TextView mWindowLabel, mPath;
    Switch mPublic;
    Button mSave, mRemove;
    /**
     * Assigned the very list object the owning adapter holds, so additions and removals made here
     * are visible through that adapter.
     */
    ArrayList<Group> mGroups;
    /**
     * True when the form was opened from the collection picker; it selects whose groups are edited
     * and which adapter is asked to save them.
     */
    Boolean fromPicker = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RaindropApplication.getTracker();
        // The reference is set before anything else runs. The dialog listeners, the cover dialog
        // and the picker launch all reach the activity through it.
        activity = this;
        super.onCreate(savedInstanceState);
        // Fresco has to be initialized before the dialog layout inflates its SimpleDraweeView
        // cover.
        Fresco.initialize(this);

        // Extras must be present; groupIndex defaults to 0 and id to -1, so a missing id means a
        // new collection.
        Bundle b = getIntent().getExtras();

        groupIndex = b.getInt("groupIndex", 0);
        cId = b.getInt("id", -1);
        fromPicker = b.getBoolean("fromPicker", false);

        if (fromPicker){
            mGroups = CollectionPickerActivity.mCollectionPickerAdapter.mGroups;
        } else {
            mGroups = Home.mNavigationDrawerFragment.collectionsAdapter.mGroups;
        }


        // The activity sets no content view of its own; the dialog is the whole screen, and
        // dismissing, cancelling or pressing back in it finishes the activity. Tablets get a
        // centred dialog, other devices one anchored at the bottom.
        DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.collection_activity))
                .setExpanded(false)
                .setGravity(Helpers.isTablet(activity) ? Gravity.CENTER : Gravity.BOTTOM)
                .setCancelable(true)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialogPlus) {
                        activity.finish();
                    }
                })
                .setContentWidth(Helpers.dialogPlusWidth(activity))
                .create();

        dialog.show();
        // All view lookups below go through the dialog's holder view, because the activity itself
        // has no layout.
        view = dialog.getHolderView();

        loading = (LinearLayout) view.findViewById(R.id.loading);
        mTitle = (EditText) view.findViewById(R.id.title);
        mExcerpt = (EditText) view.findViewById(R.id.excerpt);
        mCoverImage = (SimpleDraweeView) view.findViewById(R.id.cover);
        mWindowLabel = (TextView) view.findViewById(R.id.windowLabel);
        mPath = (TextView) view.findViewById(R.id.path);
        mPublic = (Switch) view.findViewById(R.id._public);
        mSave = (Button) view.findViewById(R.id.save);
        mRemove = (Button) view.findViewById(R.id.remove);

        // One listener is shared by the path text, its icon, title and both wrappers, so a tap
        // anywhere on the row opens the picker.
        View.OnClickListener ePathChange = new View.OnClickListener(){
            public void onClick(View v) {
                changePathDialog(v);
            }
        };
        mPath.setOnClickListener(ePathChange);
        view.findViewById(R.id.pathwrap).setOnClickListener(ePathChange);
        view.findViewById(R.id.pathIcon).setOnClickListener(ePathChange);
        view.findViewById(R.id.pathTitle).setOnClickListener(ePathChange);
        view.findViewById(R.id.pathTitleWrap).setOnClickListener(ePathChange);

        // Tapping anywhere on the public row flips the switch, just as tapping the switch itself
        // would.
        View.OnClickListener ePublicClick = new View.OnClickListener(){
            public void onClick(View v) {
               mPublic.setChecked(!mPublic.isChecked());
            }
        };
        view.findViewById(R.id.publicWrap).setOnClickListener(ePublicClick);
        view.findViewById(R.id.publicIcon).setOnClickListener(ePublicClick);
        view.findViewById(R.id.publicTitle).setOnClickListener(ePublicClick);

        View.OnClickListener eIconChange = new View.OnClickListener(){
            public void onClick(View v) {
                changeIconDialog(v);
            }
        };
        mCoverImage.setOnClickListener(eIconChange);
        view.findViewById(R.id.iconWrap).setOnClickListener(eIconChange);
        view.findViewById(R.id.iconIcon).setOnClickListener(eIconChange);
        view.findViewById(R.id.iconTitle).setOnClickListener(eIconChange);

        mSave.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    saveCollection();
                }
        });
        mRemove.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // The activity finishes first, then the drawer adapter removes the collection
                    // by id; the button is only visible when the collection has an id above zero.
                    finish();
                    Home.mNavigationDrawerFragment.collectionsAdapter.removeCollection(mCollection.getId());
                }
        });

        // Created up front so mCollection is never null; for an existing collection the fetch
        // below replaces it once the response arrives.
        mCollection = new Collection();

        // An id above zero means editing: the loading overlay stays visible until setFormData
        // hides it after the fetched item is parsed.
        if (cId > 0){
            loading.setVisibility(View.VISIBLE);

            ApiClient.get("collection/" + Integer.toString(cId),
                null,
                new ApiClient.callback() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        try {
                            if (res.has("item")) {
                                mCollection = Helpers.ObjectToCollection(res.getJSONObject("item"));
                                setFormData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        ApiClient.onFailure();
                    }
                });
        } else {
            // A new collection starts inside a parent only when parentId is positive; otherwise
            // its place is the group at groupIndex.
            if (b.getInt("parentId", 0) > 0){
                mCollection.setParentId(b.getInt("parentId", 0));
            }
            setFormData();
        }

    }


    /**
     * Copies mCollection into the views, so it runs only once mCollection holds the data to edit.
     * An id above zero switches the label to edit and shows the remove button, and an empty cover
     * clears the image instead of parsing a URI.
     */
    public void setFormData(){
        mWindowLabel.setText(mCollection.getId() > 0 ? R.string.collectionEdit : R.string.collectionNew);
        mTitle.setText(mCollection.getTitle());
        mExcerpt.setText(mCollection.getExcerpt());
        mCoverImage.setImageURI(!mCollection.getCover().equals("") ? Uri.parse(mCollection.getCover()) : null);
        mRemove.setVisibility(mCollection.getId() > 0 ? View.VISIBLE : View.GONE);
        mPublic.setChecked(mCollection.getIsPublic());

        setParentCollection();
        loading.setVisibility(View.GONE);
    }

    /**
     * With a parent, its title is fetched asynchronously and groupIndex becomes -1. Without one,
     * the title of the group at groupIndex is shown, so groupIndex must index mGroups.
     */
    public void setParentCollection(){
        if (mCollection.getParentId() > 0){
            groupIndex = -1;
            ApiClient.get("collection/" + Integer.toString(mCollection.getParentId()),
                null,
                new ApiClient.callback() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        try {
                            if (res.has("item")) {
                                mPath.setText(res.getJSONObject("item").getString("title"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        ApiClient.onFailure();
                    }
                });
        } else {
            mPath.setText(mGroups.get(groupIndex).getTitle());
        }
    }

    /**
     * The cover dialog hands back two strings: the first is stored as the cover path, the second
     * as the cover and shown at once in the image view. Cancelling leaves both unchanged.
     */
    public void changeIconDialog(View v) {
        CollectionCoverDialog mCollectionCoverDialog = new CollectionCoverDialog(activity);
        mCollectionCoverDialog.setOnButtonClickOkListener(new CollectionCoverDialog.OnInputClickListener() {
            @Override
            public void onInputClickOk(String[] val) {
                mCollection.setCover_path(val[0]);
                mCollection.setCover(val[1]);
                mCoverImage.setImageURI(Uri.parse(val[1]));
            }

            @Override
            public void onInputClickCancel() {
            }
        });
        mCollectionCoverDialog.show();
    }

    /**
     * Opens the picker in all mode with request code 1. The current place goes along as activeId,
     * typed collection for a parent id or group for a group index, with the collection's own id as
     * excludeId.
     */
    public void changePathDialog(View v) {
        Intent intent = new Intent(activity, CollectionPickerActivity.class);

        Bundle b = new Bundle();
        b.putString("mode", "all");
        b.putInt("excludeId", mCollection.getId());

        if (mCollection.getParentId() > 0){
            b.putInt("activeId", mCollection.getParentId());
            b.putString("activeType", "collection");
        } else {
            b.putInt("activeId", groupIndex);
            b.putString("activeType","group");
        }

        intent.putExtras(b);

        activity.startActivityForResult(intent, 1);
    }

    /**
     * Only the presence of a result intent is checked, not the request or result code; leaving the
     * picker without choosing returns no intent and changes nothing. A picked collection becomes
     * the parent and groupIndex is cleared; a picked group clears the parent and stores its index,
     * and both refresh the path label.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null){
            switch (data.getStringExtra("activeType")) {
                case "collection":
                    mCollection.setParentId(data.getIntExtra("collection_id",0));
                    groupIndex = -1;
                    setParentCollection();
                    break;
                case "group":
                    mCollection.setParentId(0);
                    groupIndex = data.getIntExtra("group_index",0);
                    setParentCollection();
                    break;
            }
        }
    }

    /**
     * Copies the edited title, description and public flag into mCollection; the parent and cover
     * are already set by their dialogs. The id decides between update and create.
     */
    public void saveCollection() {
        mCollection.setTitle(mTitle.getText().toString());
        mCollection.setExcerpt(mExcerpt.getText().toString());
        mCollection.setIsPublic(mPublic.isChecked());

        loading.setVisibility(View.VISIBLE);
        ApiClient.callback afterSave = new ApiClient.callback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                try {
                    if (res.has("item")) {
                        JSONObject item = res.getJSONObject("item");
                        Collection collection = Helpers.ObjectToCollection(item);
                        // find list index
                        boolean needUpdate = false;
                        boolean found = false;
                        int index = -1;
                        // Scans every group for the saved id. A match in a group other than
                        // groupIndex is removed, and found and index record the match. Example: a
                        // collection in group 0 saved with groupIndex 1 is removed from group 0
                        // here and appended to group 1 below.
                        for (int i = 0; i < mGroups.size(); i++){
                            for (int j = 0; j < mGroups.get(i).collections.size(); j++){
                                if (mGroups.get(i).collections.get(j).getId() == item.getInt("_id")){
                                    if (groupIndex != i) {
                                        mGroups.get(i).collections.remove(j);
                                        needUpdate = true;
                                    }
                                    found = true;
                                    index = j;
                                }
                            }
                        }
                        // The list changed or the collection is new to it: append it to groupIndex
                        // when that is a group, unhide that group, then have the owning adapter
                        // save. With groupIndex -1, a matched entry was removed from its group and
                        // nothing is appended, so a collection given a parent leaves the top-level
                        // lists.
                        if (needUpdate || !found){
                            if (groupIndex >= 0) {
                                mGroups.get(groupIndex).collections.add(collection);
                                mGroups.get(groupIndex).setHidden(false);
                            }
                            if (fromPicker){
                                CollectionPickerActivity.mCollectionPickerAdapter.saveGroupChanges();
                            } else {
                                Home.mNavigationDrawerFragment.collectionsAdapter.saveGroupChanges(true);
                            }
                        } else {
                            // Still in the same group: the entry is replaced at its old index, and
                            // no save is requested.
                            if (found && !needUpdate) mGroups.get(groupIndex).collections.set(index, collection);
                        }

                        // Home may not be open when the picker runs from a link shared in.
                        if (Home.active) Home.openCollection(collection);

                        // Only a response carrying an item closes the activity; otherwise, or on a
                        // parse error, the form stays open with a server message.
                        activity.finish();
                    } else {
                        Snackbar.make(view,R.string.server,Snackbar.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(view,R.string.server,Snackbar.LENGTH_SHORT).show();
                }
                loading.setVisibility(View.GONE);
            }
            @Override
            public void onFailure(){
                loading.setVisibility(View.GONE);
                ApiClient.onFailure();

            }
        };

        // The flag passed to getParams is true only when the collection sits directly in a group
        // with no parent; groupIndex is passed alongside it.
        if(mCollection.getId() > 0){
            ApiClient.update("collection/" + mCollection.getId(),
                mCollection.getParams(groupIndex != -1 && mCollection.getParentId() == 0, groupIndex),
                afterSave
            );
        } else {
            ApiClient.create("collection",
                mCollection.getParams(groupIndex != -1 && mCollection.getParentId() == 0, groupIndex),
                afterSave
            );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Passing 0 for both animations turns off the transition animation as the activity is
        // left.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        afterClose();
    }

    /**
     * Turns off the transition animation, as onPause does, after a back press.
     */
    public void afterClose(){
        overridePendingTransition(0, 0);
    }

    /**
     * Wraps the base context with Calligraphy so its font handling applies to the views this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
