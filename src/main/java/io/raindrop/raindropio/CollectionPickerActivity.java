/*
 * Lists groups and their collections in an expandable list through a CollectionPickerAdapter and
 * reports the chosen entry back to the caller via setResult. The adapter and the activity sit in
 * static fields, so CollectionActivity can reach the adapter's groups and the static result
 * methods can finish the most recently created picker. In all mode, used for choosing a parent,
 * tapping a group returns that group; otherwise a header row is added, and group taps save group
 * changes and expand or collapse as usual.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;

import io.raindrop.raindropio.helpers.CollectionPickerAdapter;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CollectionPickerActivity extends AppCompatActivity {
    /**
     * Replaced on every onCreate, so it refers to the adapter of the most recently created picker.
     */
    static CollectionPickerAdapter mCollectionPickerAdapter;
    ExpandableListView mListView;
    ProgressBar mProgressBar;
    View mSidebarHeader;
    /**
     * Used by the static result methods to set the result and finish; also replaced on every
     * onCreate.
     */
    static Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.collection_picker_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.collection);
        }

        // Extras must be present; activeId defaults to 0, excludeId to -1, and activeType and mode
        // to empty strings, and all four are passed to the adapter.
        Bundle b = getIntent().getExtras();
        int activeId = b.getInt("activeId");
        int excludeId = b.getInt("excludeId",-1);
        String activeType = b.getString("activeType","");
        String mode = b.getString("mode","");

        // all mode = for collection path
        if (mode.equals("all")) {
            getSupportActionBar().setTitle(R.string.parent);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mListView = (ExpandableListView) findViewById(R.id.picker);
        mSidebarHeader = LayoutInflater.from(this).inflate(R.layout.collection_picker_header, null);

        // The header row is added only in the default mode, whose value is the empty string.
        if (mode.equals(""))  mListView.addHeaderView(mSidebarHeader, null, false);

        mCollectionPickerAdapter = new CollectionPickerAdapter(this, mListView, mProgressBar, activeId, activeType, mode, excludeId);
        mListView.setAdapter(mCollectionPickerAdapter);

        mCollectionPickerAdapter.load();

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                        // A child tap returns that child's collection and consumes the click.
                        setResultCollection((Collection) mCollectionPickerAdapter.getChild(groupPosition, childPosition));
                    return true;
                }
            }
        );
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                    // In all mode returning true consumes the tap, so the group is returned
                    // instead of expanding; in other modes the adapter saves group changes and
                    // false lets the list expand or collapse.
                    if (mode.equals("all")) {
                        setResultGroup(groupPosition);
                    } else {
                        mCollectionPickerAdapter.saveGroupChanges();
                    }
                    return mode.equals("all");
                }
            }
        );

        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
                @Override
                public void onGroupCollapse(int groupPosition){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 50);
                }
            }
        );
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
                @Override
                public void onGroupExpand(int groupPosition){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 50);
                }
            }
        );
    }

    /**
     * Returns the default collection that Helpers builds for -1; the View argument is not used.
     */
    public void setInboxCollection(View view) {
        setResultCollection(Helpers.defaultCollection(activity,-1));
    }
    /**
     * Returns the default collection that Helpers builds for -2; the View argument is not used.
     */
    public void setBestCollection(View view) {
        setResultCollection(Helpers.defaultCollection(activity,-2));
    }

    /**
     * Fills the result with the collection's id, title and cover under activeType collection;
     * CollectionActivity reads only activeType and collection_id.
     */
    public static void setResultCollection(Collection item){
        Intent intent = new Intent();
        intent.putExtra("result_type","collection_picker");
        intent.putExtra("activeType","collection");
        intent.putExtra("collection_id",item.getId());
        intent.putExtra("collection_title",item.getTitle());
        intent.putExtra("collection_cover",item.getCover());
        activity.setResult(Activity.RESULT_OK,intent);
        activity.finish();
    }

    /**
     * The group's position goes back as group_index, which CollectionActivity stores as its
     * groupIndex.
     */
    public static void setResultGroup(int position){
        Intent intent = new Intent();
        intent.putExtra("result_type","collection_picker");
        intent.putExtra("activeType","group");
        intent.putExtra("group_index", position);
        activity.setResult(Activity.RESULT_OK,intent);
        activity.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean state;
        switch (item.getItemId()) {
            // Up finishes without calling setResult, so the caller gets a cancelled result with no
            // intent.
            case android.R.id.home:
                finish();
                state = true;
                break;
            default:
                state = super.onOptionsItemSelected(item);
                break;
        }
        return state;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Wraps the base context with Calligraphy, as CollectionActivity does, so its font handling
     * covers this screen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
