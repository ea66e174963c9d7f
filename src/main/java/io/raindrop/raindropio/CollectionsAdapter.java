/*
 * Backs an expandable drawer list of groups, each holding collections, and turns row buttons and
 * drag gestures into edits of that in-memory list. load fills mGroups from the "collections" API
 * response, and getGroupView and getChildView bind rows from it. Each path that changes groups or
 * positions (group remove, rename and move, drag and drop through onPick then onDrop, collection
 * delete) edits mGroups and then calls saveGroupChanges, which refreshes the list and passes
 * mGroups to Helpers.saveGroupChanges. Row buttons share two click listeners that find their
 * target through position tags written at bind time. Edit controls show only while the list view
 * reports drag-on-long-press.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.raindrop.raindropio.helpers.ConfirmDialog;
import io.raindrop.raindropio.helpers.InputDialog;
import io.raindrop.raindropio.listview.DragNDropListView;
import io.raindrop.raindropio.listview.DragNDropListeners;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionsAdapter extends BaseExpandableListAdapter implements DragNDropListeners {

	/**
	 * Every adapter getter reads this list, and load replaces the reference rather than refilling
	 * it.
	 */
	ArrayList<Group> mGroups = new ArrayList<>();
	private Activity mContext;
	/**
	 * Used as snackbar anchor, for expandGroup after loading, and as the source of edit mode
	 * through isDragOnLongPress.
	 */
	DragNDropListView mDrawerListView;
	static InputDialog mInputDialog;

	View.OnClickListener groupActionsClick;
	View.OnClickListener childActionsClick;

	public CollectionsAdapter(final Activity context, DragNDropListView elv) {
		mContext = context;
		mDrawerListView = elv;

		groupActionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// The tag is the group position set in getGroupView, so it is re-read on every click.
			final int pos = (int)v.getTag();
			switch (v.getId()){
			case R.id.remove:
				// A group can only be removed once it holds no collections; otherwise a snackbar
				// explains and nothing changes.
				if(mGroups.get(pos).collections.size() > 0) Snackbar.make(mDrawerListView, R.string.removeGroupError, Snackbar.LENGTH_SHORT).show();
				else {
					mGroups.remove(pos);
                    saveGroupChanges(true);
				}
				break;
			case R.id.edit:
				mInputDialog = new InputDialog(context, context.getResources().getString(R.string.group), null, mGroups.get(pos).getTitle());
		        mInputDialog.setOnButtonClickOkListener(new InputDialog.OnInputClickListener() {
					@Override
					public void onInputClickOk(final String title) {
						mGroups.get(pos).setTitle(title);
						saveGroupChanges(true);
					}
					@Override
					public void onInputClickCancel(String mInput) {}
		        });
		        mInputDialog.show();
				break;
			case R.id.add:
				Intent intent = new Intent(context, CollectionActivity.class);
				Bundle b = new Bundle();
				// Only the group index is passed, so the started activity gets no collection id.
				b.putInt("groupIndex", pos);
				intent.putExtras(b);
				context.startActivity(intent);
				break;
			case R.id.top:
				changeGroupsSort(pos, "top");
				break;
			case R.id.bottom:
				changeGroupsSort(pos, "bottom");
				break;
			default:break;
			}
	}};

		childActionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// The tag is {groupPosition, childPosition} as set in getChildView.
			int[] pos = (int[]) v.getTag();
			switch (v.getId()) {
			case R.id.remove:
				removeCollection(mGroups.get(pos[0]).collections.get(pos[1]).getId());
				break;
			case R.id.edit:
				Intent intent = new Intent(context, CollectionActivity.class);
				Bundle b = new Bundle();
				b.putInt("id", mGroups.get(pos[0]).collections.get(pos[1]).getId());
				b.putInt("groupIndex", pos[0]);
				b.putInt("collectionIndex", pos[1]);
				intent.putExtras(b);
				context.startActivity(intent);
				break;
			default:break;
			}
	}};
	}

	/**
	 * Swaps the group at index with its neighbour and renumbers sort values. For [A, B, C], index
	 * 1 and "top": sorts become 0, 1, 2, then A gets 1 and B gets 0, giving [B, A, C]. Any dir
	 * other than "bottom" moves up. Moving the first group up or the last one down changes
	 * nothing, but the list is still sorted and saved.
	 */
	public void changeGroupsSort(final int index, final String dir){

        // Sort values are first reset to the current positions, so gaps or duplicates from earlier
        // data don't affect the swap.
        for(int i=0; i < mGroups.size(); i++)  mGroups.get(i).setSort(i);

        for(int i=0; i < mGroups.size(); i++) {
            if(i == index){
                if(dir.equals("bottom")){
                    if(i < mGroups.size() - 1){
                        Group next = mGroups.get(i + 1);
                        next.setSort(i);
                        Group cur = mGroups.get(i);
                        cur.setSort(i + 1);
                        mGroups.set(i + 1, cur);
                        mGroups.set(i, next);
                    }
                } else {
                    if(i > 0){
                        Group next = mGroups.get(i - 1);
                        next.setSort(i);
                        Group cur = mGroups.get(i);
                        cur.setSort(i - 1);
                        mGroups.set(i - 1, cur);
                        mGroups.set(i, next);
                    }
                }
                break;
            }
        }

		// The swap has already reordered the list, and GroupsSorter is applied on top of it.
		Collections.sort(mGroups, new GroupsSorter());

        saveGroupChanges(true);
	}

    /**
     * The list is refreshed before the save, so the screen reflects the change even while Helpers
     * handles mGroups.
     */
    public void saveGroupChanges(Boolean notifyChanges){
        if(notifyChanges) notifyDataSetChanged();
        Helpers.saveGroupChanges(mGroups, null);
    }

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).collections.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).collections.get(childPosition);
	}

	/**
	 * The group object's own identity, so an expanded group stays expanded when groups move.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return System.identityHashCode(mGroups.get(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, so a collection moved by drag gets the id of
		// its new slot.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Views are recycled, so every bind rewrites the button tags, visibility and title. A stale
	 * tag would make a button act on a group at another position.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder mGroupViewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.group_view, null);
			mGroupViewHolder = new GroupViewHolder();
			mGroupViewHolder.title = (TextView) convertView
					.findViewById(R.id.title);
			mGroupViewHolder.indicator = (ImageView) convertView
					.findViewById(R.id.indicator);
			mGroupViewHolder.add = (Button) convertView.findViewById(R.id.add);
			mGroupViewHolder.top = (Button) convertView.findViewById(R.id.top);
			mGroupViewHolder.bottom = (Button) convertView
					.findViewById(R.id.bottom);
			mGroupViewHolder.edit = (Button) convertView
					.findViewById(R.id.edit);
			mGroupViewHolder.remove = (Button) convertView
					.findViewById(R.id.remove);
			mGroupViewHolder.add.setOnClickListener(groupActionsClick);
			mGroupViewHolder.top.setOnClickListener(groupActionsClick);
			mGroupViewHolder.bottom.setOnClickListener(groupActionsClick);
			mGroupViewHolder.edit.setOnClickListener(groupActionsClick);
			mGroupViewHolder.remove.setOnClickListener(groupActionsClick);
			mGroupViewHolder.editMode = convertView
					.findViewById(R.id.editMode);
			convertView.setTag(mGroupViewHolder);
		} else
			mGroupViewHolder = (GroupViewHolder) convertView.getTag();

		// TODO нам все это не надо, тк можно сразу закидывать обрабочики на родительский View
		mGroupViewHolder.add.setTag(groupPosition);
		mGroupViewHolder.top.setTag(groupPosition);
		mGroupViewHolder.bottom.setTag(groupPosition);
		mGroupViewHolder.edit.setTag(groupPosition);
		mGroupViewHolder.remove.setTag(groupPosition);

		// The expanded state is written back into the group's hidden flag, which load reads to
		// decide which groups to expand.
		if (isExpanded) {
			mGroupViewHolder.indicator.setVisibility(View.GONE);
            mGroups.get(groupPosition).setHidden(false);
		} else {
			mGroupViewHolder.indicator.setVisibility(View.VISIBLE);
            mGroups.get(groupPosition).setHidden(true);
		}

		// The add button shows on expanded groups, and on collapsed ones too while in edit mode.
		if(isExpanded || mDrawerListView.isDragOnLongPress()) mGroupViewHolder.add.setVisibility(View.VISIBLE);
		else mGroupViewHolder.add.setVisibility(View.GONE);

		// TODO сделать чтоб работало при клики в области влево от кнопочек
		if(mDrawerListView.isDragOnLongPress()) mGroupViewHolder.editMode.setVisibility(View.VISIBLE);
		else mGroupViewHolder.editMode.setVisibility(View.GONE);

		mGroupViewHolder.title.setText(mGroups.get(groupPosition).title);
		return convertView;
	}

	/**
	 * Binds one collection row. The cover, count, edit controls and private icon are all set on
	 * each call because the row may be recycled from another collection.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder mChildViewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.child_view, null);
			mChildViewHolder = new ChildViewHolder();
			mChildViewHolder.title = (TextView) convertView
					.findViewById(R.id.title);
			mChildViewHolder.cover = (SimpleDraweeView) convertView
					.findViewById(R.id.cover);
			mChildViewHolder.count = (TextView) convertView
					.findViewById(R.id.count);
			mChildViewHolder.privateIcon = (TextView) convertView.findViewById(R.id.privateIcon);
			mChildViewHolder.editMode = convertView
					.findViewById(R.id.editMode);
			mChildViewHolder.remove = (Button) convertView
					.findViewById(R.id.remove);

			mChildViewHolder.remove.setOnClickListener(childActionsClick);

			convertView.setTag(mChildViewHolder);
		} else
			mChildViewHolder = (ChildViewHolder) convertView.getTag();

		// Only the remove button gets a listener and a tag.
		int[] curId = {groupPosition, childPosition};
		mChildViewHolder.remove.setTag(curId);

		Collection curColl = mGroups.get(groupPosition).collections.get(childPosition);

		mChildViewHolder.title.setText(curColl.getTitle());

		// A null or empty cover clears the image with a null Uri, so a recycled row doesn't keep
		// the previous cover.
		if(curColl.getCover() != null && !curColl.getCover().equals("")) mChildViewHolder.cover.setImageURI(Uri.parse(curColl.getCover()));
		else mChildViewHolder.cover.setImageURI((Uri) null);

		mChildViewHolder.count.setText(Integer.toString(curColl.getCount()));

		// The row and cover are forced visible again only when both indices differ from the picked
		// ones. After onDrop sets both to -1, every row passes this test.
		if(groupPosition != selectedGroup && childPosition != selectedChild) {
			convertView.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.cover).setVisibility(View.VISIBLE);
		}

		// In edit mode the edit controls take the place of the bookmark count.
		if(mDrawerListView.isDragOnLongPress()) {
			mChildViewHolder.editMode.setVisibility(View.VISIBLE);
			mChildViewHolder.count.setVisibility(View.GONE);
		} else {
			mChildViewHolder.editMode.setVisibility(View.GONE);
			mChildViewHolder.count.setVisibility(View.VISIBLE);
		}

		// The private icon shows for any collection that is not public.
		if(curColl.getIsPublic()) mChildViewHolder.privateIcon.setVisibility(View.GONE);
		else mChildViewHolder.privateIcon.setVisibility(View.VISIBLE);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches the views of one group row so findViewById runs only when a row is first inflated.
	 */
	public static class GroupViewHolder {
		TextView title;
		ImageView indicator;
        Button add;
        Button top;
        Button bottom;
        Button edit;
        Button remove;
        View editMode;
	}

	/**
	 * Caches the views of one collection row. edit is never assigned in getChildView.
	 */
	public static class ChildViewHolder {
		TextView title;
		SimpleDraweeView cover;
		TextView count;
		TextView privateIcon;
		Button edit;
		Button remove;
		View editMode;
	}
	
	/**
	 * mGroups is emptied at once, and the list told so, and replaced whole when the "collections"
	 * response arrives. On failure it stays empty. After the data is in place, groups whose hidden
	 * flag is false are expanded.
	 */
	public final void load(final JSONArray groups){
		// The JSONArray of groups is captured by the callback and combined with the response in
		// Helpers.ObjectToGroups, along with the localized "my collections" title.
		mGroups.clear();
		notifyDataSetChanged();
		ApiClient.get("collections", null, new ApiClient.callback() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				mGroups = Helpers.ObjectToGroups(groups, json, mContext.getResources().getString(R.string.myCollections));
                // Groups are expanded only after the list has been told about them, so the
                // positions passed to expandGroup exist.
                notifyDataSetChanged();
                // TODO мб сделать растягивание зависящей от видимости
                for(int i=0; i < mGroups.size(); i++)
                    if(!mGroups.get(i).hidden) mDrawerListView.expandGroup(i);
			}
			public void onFailure() {
				ApiClient.onFailure();
			}
		});
	}
	
	/**
	 * Position of the row picked for dragging, set by onPick and reset to -1 by onDrop.
	 */
	private int selectedGroup = 0;
	private int selectedChild = 0;
	
	/**
	 * Moves the picked collection from {group, index} to {group, index} when the target group is
	 * in range and the spot differs. For example, from {0, 2} to {1, 0} makes it the first
	 * collection of group 1. The save and refresh run in every case, even when nothing moved.
	 */
	public void onDrop(int[] from, int[] to) {
		if(to[0] < mGroups.size() && to[0] >= 0 && to[1] >= 0) {
			if (from[0] != to[0] || from[1] != to[1]) {
				Collection tValue = getValue(from);
				// The collection is removed by object rather than by index, and only then
				// inserted, so the target index refers to the list after removal.
				mGroups.get(from[0]).collections.remove(tValue);
				mGroups.get(to[0]).collections.add(to[1], tValue);
				selectedGroup = -1;
				selectedChild = -1;
			}
		}
        saveGroupChanges(true);
	}
	
	public void onPick (int[] position) {
		selectedGroup = position[0];
		selectedChild = position[1];
	}
	
	private Collection getValue(int[] id) {
        return mGroups.get(id[0]).collections.get(id[1]);
    }

	/**
	 * Returns {groupIndex, collectionIndex} for the first collection with this id, or null if no
	 * group holds it.
	 */
	public int[] getGroupAndIndexById(final int id){
		for(int i=0; i < mGroups.size(); i++) {
			for(int j=0; j < mGroups.get(i).collections.size(); j++)
				if(mGroups.get(i).collections.get(j).getId() == id) return new int[]{i, j};
		}
		return null;
	}

	/**
	 * Positive ids are collections in mGroups. Ids of 0 and below are default collections, kept in
	 * default shared preferences, and only the "view" key is stored for them. Id -1 with "view"
	 * writes "default_collection_-1_view". "count" must parse as an int or
	 * NumberFormatException is thrown, and "isPublic" is true only for "true", ignoring case.
	 */
	public void updateCollection(final int id, final String key, final String val){
		if(id > 0){
			for(int i=0; i < mGroups.size(); i++) {
				for(int j=0; j < mGroups.get(i).collections.size(); j++) {
					if (mGroups.get(i).collections.get(j).getId() == id) {
						// Keys other than these five change nothing, though the list is still
						// refreshed.
						if(key.equals("title")) mGroups.get(i).collections.get(j).setTitle(val);
						else if(key.equals("cover")) mGroups.get(i).collections.get(j).setCover(val);
						else if(key.equals("count")) mGroups.get(i).collections.get(j).setCount(Integer.parseInt(val));
						else if(key.equals("isPublic")) mGroups.get(i).collections.get(j).setIsPublic(Boolean.valueOf(val));
						else if(key.equals("view")) mGroups.get(i).collections.get(j).setView(val);
						notifyDataSetChanged();
						break;
					}
				}
			}
		} else if(id <= 0){
			// Folder Default Collection
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor ed = sPref.edit();

			if(key.equals("view")) ed.putString("default_collection_" + Integer.toString(id) + "_" + key, val);

			// commit writes synchronously. For keys other than "view" it commits an empty edit.
			ed.commit();
		}
	}

	/**
	 * Only positive ids are saved. An id not found in mGroups is skipped silently.
	 */
	public void saveCollection(final int id){
		if(id > 0){
			Collection collection = Helpers.getCollectionById(mGroups, id);
			if(collection != null)
				Helpers.saveCollection(mContext, collection);
		}
	}

	/**
	 * Only positive ids can be deleted, after the user confirms. The local list changes only after
	 * the server reports success, so a failed request leaves the row in place.
	 */
	public void removeCollection(final int id){
		if(id > 0){
            ConfirmDialog mConfirmDialog = new ConfirmDialog(mContext, null, mContext.getResources().getString(R.string.collectionDeleteConfirm));
            mConfirmDialog.setOnButtonClickOkListener(new ConfirmDialog.OnInputClickListener() {
                @Override
                public void onInputClickOk() {
                    ApiClient.del("collection/" + Integer.toString(id), new ApiClient.callback() {
                        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                            for (int i = 0; i < mGroups.size(); i++) {
                                for (int j = 0; j < mGroups.get(i).collections.size(); j++)
                                    if (mGroups.get(i).collections.get(j).getId() == id)
                                        mGroups.get(i).collections.remove(j);
                            }
                            saveGroupChanges(true);

	                        // If the deleted collection is the one Home's bookmarks adapter is
	                        // showing, Home moves to the parent collection.
	                        if(id == Home.bookmarksAdapter.cId) Home.goParentCollection();

                            Snackbar.make(mContext.findViewById(android.R.id.content), R.string.removeSuccess, Snackbar.LENGTH_SHORT).show();
                        }

                        public void onFailure() {
                            ApiClient.onFailure();
                        }
                    });
                }

                @Override
                public void onInputClickCancel() {

                }
            });
            mConfirmDialog.show();
		}
	}
}
