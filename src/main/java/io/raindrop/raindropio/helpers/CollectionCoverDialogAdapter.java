/*
 * Feeds a list or grid with one square SimpleDraweeView per URL string in paths, each image loaded
 * by Fresco through setImageURI; getItem hands back the URL string itself.
 */
package io.raindrop.raindropio.helpers;

import android.app.Activity;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Grid cells of the cover templates: one 48dp image per URL. The caller has initialized Fresco.
 */
public class CollectionCoverDialogAdapter extends BaseAdapter {
    Activity activity;
    ArrayList<String> paths;

    public CollectionCoverDialogAdapter(Activity activity, ArrayList<String> paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public int getCount() { return paths.size(); }

    @Override
    public Object getItem(int i) { return paths.get(i); }

    /**
     * The position doubles as the id, so ids are not stable when paths changes.
     */
    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Recycled cells keep their size; only new cells get it, computed from 48dp for this
        // screen's density, e.g. 96px at density 2.
        SimpleDraweeView cover = (SimpleDraweeView) convertView;
        if (cover == null) {
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
            cover = new SimpleDraweeView(activity);
            cover.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        // Set on every call, recycled or not, so a reused cell switches to this position's URL.
        cover.setImageURI(Uri.parse(paths.get(i)));
        return cover;
    }
}
