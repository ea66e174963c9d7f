/*
 * Expandable list adapter that shows the user's collection groups, with collections as children,
 * so one can be picked. load() clears the list and then chains the "user", "collections" and
 * "childrens" requests. Nested collections are inserted directly after their parent with level +
 * 1, and the level drives the row indent. successLoad() expands the groups not marked hidden and
 * swaps the progress bar for the list. getGroupView records each group's expanded state into
 * Group.hidden, which successLoad and saveGroupChanges later read. activeId/activeType pick the
 * highlighted row, excludeId drops one collection and its descendants, and mode "all" hides group
 * controls.
 */
package io.raindrop.raindropio.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.raindrop.raindropio.ApiClient;
import io.raindrop.raindropio.Collection;
import io.raindrop.raindropio.CollectionActivity;
import io.raindrop.raindropio.Group;
import io.raindrop.raindropio.Helpers;
import io.raindrop.raindropio.Home;
import io.raindrop.raindropio.NavigationDrawerFragment;
import io.raindrop.raindropio.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionPickerAdapter extends BaseExpandableListAdapter {
	/**
	 * In mode "all", the add button and indicator are hidden, and users who are not pro get no
	 * collections loaded.
	 */
	public ArrayList<Group> mGroups; ExpandableListView mListView; ProgressBar mProgressBar; int activeId = -1; int excludeId = -1; String activeType = ""; String mode = "";
    private Activity mActivity;
    public CollectionPickerAdapter(Activity activity, ExpandableListView lv, ProgressBar pb, int activeId, String activeType, String mode, int excludeId) {
        mGroups = new ArrayList<Group>(); mActivity = activity; mListView = lv; mProgressBar = pb; this.activeId = activeId; this.activeType = activeType; this.mode = mode; this.excludeId = excludeId;
    }
    @Override
    public int getGroupCount() { return mGroups.size(); }
    @Override
    public int getChildrenCount(int groupPosition) { return mGroups.get(groupPosition).collections.size(); }
    @Override
    public Object getGroup(int groupPosition) { return mGroups.get(groupPosition); }
    @Override
    public Object getChild(int groupPosition, int childPosition) { return mGroups.get(groupPosition).collections.get(childPosition); }
    @Override
    public long getGroupId(int groupPosition) { return groupPosition; }
    @Override
    public long getChildId(int groupPosition, int childPosition) { return childPosition; }
    @Override
    public boolean hasStableIds() { return true; }
    
	/**
	 * The view tag holds the group position set in getGroupView; "add" opens CollectionActivity
	 * with that index and a fromPicker flag.
	 */
	View.OnClickListener groupActionsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int pos = (Integer)v.getTag();
			switch (v.getId()) {
				case R.id.add:
					Intent myIntent = new Intent(mActivity, CollectionActivity.class); Bundle b = new Bundle(); b.putInt("groupIndex", pos); b.putBoolean("fromPicker", true); myIntent.putExtras(b); mActivity.startActivity(myIntent); break;
			}
		}
	};
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Builds a new view on every call instead of reusing convertView, so no state from an
        // earlier row carries over.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.collection_picker_group, parent, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(mGroups.get(groupPosition).title);
        ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
        // Writing the expanded state back into the Group means a group the user collapses stays
        // collapsed on the next successLoad and is saved by saveGroupChanges.
        if (isExpanded) { indicator.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.group_open_dark)); mGroups.get(groupPosition).setHidden(false); }
        else { indicator.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.group_close_dark)); mGroups.get(groupPosition).setHidden(true); }
        Button add = (Button) view.findViewById(R.id.add); add.setTag(groupPosition); add.setOnClickListener(groupActionsClick);
        if (mode.equals("all")) {
        	add.setVisibility(View.GONE); indicator.setVisibility(View.GONE);
        }
        return view;
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Collection curColl = mGroups.get(groupPosition).collections.get(childPosition);
        
        View view = LayoutInflater.from(mActivity).inflate(R.layout.collection_picker_item, parent, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(curColl.getTitle());
        SimpleDraweeView cover = (SimpleDraweeView) view.findViewById(R.id.cover);
        // A null or empty cover clears the image instead of parsing an empty URI.
        if (curColl.getCover() != null && !curColl.getCover().equals("")) {
        	cover.setImageURI(Uri.parse(curColl.getCover()));
        } else {
        	cover.setImageURI((Uri) null);
        }
        
        // ----------- dynamic padding ---------
        if (curColl.getLevel() > 0) {
        	int initPadding = 25;
        	int paddingLeft = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, curColl.getLevel()*initPadding, mActivity.getResources().getDisplayMetrics() );
	        int paddingRight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, initPadding, mActivity.getResources().getDisplayMetrics() );
	        view.setPadding(paddingLeft, 0, paddingRight, 0);
        }

        // Highlighted only when the id matches and activeType is "collection"; the constant-first
        // equals keeps a null activeType from throwing.
        view.setBackgroundColor(mActivity.getResources().getColor(activeId == curColl.getId() && "collection".equals(activeType) ? R.color.active_light : android.R.color.transparent));
        
        return view;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
    
    /**
     * mGroups is cleared first, and the list told so. Each request starts only after the previous
     * one succeeds, and a failure stops the chain.
     */
    final public void load() {
		mGroups.clear();
		notifyDataSetChanged();
		// First step of the chain: the user's "groups" array (empty if absent) and "pro" flag
		// decide what comes next.
		ApiClient.get("user", null, new ApiClient.callback() {
			@Override
			public void onSuccess(int s, Header[] h, JSONObject ujson) {
				try {
					if (ujson.has("user")) {
						JSONObject user = ujson.getJSONObject("user");
						JSONArray groups;
						if (user.has("groups")) { groups = user.getJSONArray("groups"); }
						else { groups = new JSONArray(); }
						
						// A missing "pro" field counts as not pro.
						boolean userIsPro = false; if (user.has("pro")) if (user.getBoolean("pro")) { userIsPro = true; }
						
						if (mode.equals("all") && !userIsPro) {
							// mGroups was cleared above, so this shows an empty list.
							successLoad();
						} else {
							final JSONArray array = groups;
							
							ApiClient.get("collections", null, new ApiClient.callback() {
								@Override
								public void onSuccess(int s, Header[] h, JSONObject json) {
									// mGroups is replaced by a new list built from the groups and
									// the collections; the group titled with myCollections comes
									// from this helper.
									mGroups = Helpers.ObjectToGroups(array, json, mActivity.getResources().getString(R.string.myCollections));
									for (int g=0; g < mGroups.size(); g++) {
										// Removal goes through the iterator so the list can change
										// during the loop without ConcurrentModificationException.
										for (Iterator<Collection> iter = mGroups.get(g).collections.iterator(); iter.hasNext();) {
										    Collection element = iter.next();
										    if (element.getId() == excludeId) {
										        iter.remove();
										    }
										}
									}
									// Top-level collections appear now, before the nested ones
									// arrive.
									notifyDataSetChanged();
									
									ApiClient.get("childrens", null, new ApiClient.callback() {
            			            	@Override
            							public void onSuccess(int s, Header[] h, JSONObject json) {
            			            		// Without "items", there is nothing to nest and
            			            		// loading ends here; with it, addChildrens calls
            			            		// successLoad itself.
            			            		if (json.has("items")) {
            			            			try {
													addChildrens(json.getJSONArray("items"));
												} catch (JSONException e) {}
            			            		} else { successLoad(); }
            			            	}
            			                @Override
            			                public void onFailure() {
            			                	ApiClient.onFailure();
            			                }
            			            });
								}
								@Override
								public void onFailure() {
									ApiClient.onFailure();
								}
							});
						}
					}
					
				} catch (JSONException e) {}
			}
			@Override
			public void onFailure() {
				ApiClient.onFailure();
			}
		});
	}
    
    /**
     * Places one nested collection directly after the first collection, scanning groups in order,
     * whose id equals the object's parent.$id. It writes level = parent level + 1 into the JSON
     * before converting it. Returns false when the parent isn't in the list yet or "parent" is
     * missing; that JSONException is caught per row. Siblings inserted later land above earlier
     * ones: with parent at index 3, A goes to 4, then B goes to 4 and pushes A to 5.
     */
    public boolean findParents(JSONObject collection) {
		for (int g=0; g < mGroups.size(); g++) {
			for (int i=0; i < mGroups.get(g).collections.size(); i++) {
				try {
					if (collection.getJSONObject("parent").getInt("$id") == mGroups.get(g).collections.get(i).getId()) {
						collection.put("level", mGroups.get(g).collections.get(i).getLevel()+1);
						mGroups.get(g).collections.add(i+1, Helpers.ObjectToCollection(collection));
						return true;
					}
				} catch (JSONException e) {}
			}
		}
		return false;
	}
    
    /**
     * Runs up to items.length passes so a collection can be placed once its parent has been
     * placed, whatever the order of items. For items [G with parent C, C with parent T], pass 1
     * fails G and places C after T, and pass 2 places G after C. "added" stops a collection from
     * being inserted twice. Items whose parent never appears, including descendants of the
     * excluded id, are never inserted.
     */
    public void addChildrens(JSONArray items) {
		int length = items.length();
		for (int t=0; t < length; t++) {
			for (int i=0; i < length; i++) {
				try {
					if (items.getJSONObject(i).getInt("_id") != excludeId) {
						if (!items.getJSONObject(i).has("added")) {
							if (findParents(items.getJSONObject(i))) { items.getJSONObject(i).put("added", true); }
						}
					}
				} catch (JSONException e) {}
			}
		}
		successLoad();
	}
	
	public void successLoad() {
		notifyDataSetChanged();
		// Groups whose hidden flag is false are expanded; the flag comes from getGroupView or from
		// the server data.
		for (int i=0; i < mGroups.size(); i++) { if (!mGroups.get(i).hidden) { mListView.expandGroup(i); } }
		mProgressBar.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The list is refreshed first, so it shows the current groups while Helpers saves them.
	 */
	public void saveGroupChanges() {
		notifyDataSetChanged();
		// Once saved, an open drawer reloads the groups, or its next save would drop them.
		Helpers.saveGroupChanges(mGroups, new Runnable() {
			public void run() {
				NavigationDrawerFragment drawer = Home.mNavigationDrawerFragment;
				if (drawer != null && drawer.isAdded()) drawer.loadSidebar();
			}
		});
	}
	
	public void saveCollection(int id) {
		// Ids of 0 or less, and ids not found in mGroups, save nothing.
		if (id > 0) {
			Collection collection = Helpers.getCollectionById(mGroups, id);
			if (collection != null) Helpers.saveCollection(mActivity, collection);
		}
	}
}
