/*
 * List adapter that renders DialogListItem rows (icon, title, right-hand text) for dialogs,
 * tagging each row view with its item's id. data is static, so the constructor and updateData
 * replace one list shared by every instance, and the most recent call decides what all instances
 * show.
 */
package io.raindrop.raindropio.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.raindrop.raindropio.R;

import java.util.ArrayList;

public class DialogListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    public static ArrayList<DialogListItem> data = new ArrayList<DialogListItem>();

    public DialogListAdapter(Context context, ArrayList<DialogListItem> data) {
        layoutInflater = LayoutInflater.from(context);
        this.data = data;
    }
    @Override
    public int getCount() { return data.size(); }
    @Override
    public DialogListItem getItem(int i) { return data.get(i); }
    @Override
    public long getItemId(int i) { return i; }
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.dialog_item, viewGroup, false);
        final DialogListItem curItem = data.get(i);
        // Click handlers can read the item id from the row view instead of mapping the position
        // back to data.
        view.setTag(curItem.getId());
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // getIcon() must be a drawable resource id.
        icon.setImageDrawable(viewGroup.getResources().getDrawable(curItem.getIcon()));
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(curItem.getTitle());
        TextView rightText = (TextView) view.findViewById(R.id.rightText);
        rightText.setText(curItem.getRightText());
        return view;
    }
    public void updateData(ArrayList<DialogListItem> items) {
    	data = items;
    	// Makes the list redraw with the new items.
    	notifyDataSetChanged();
    }
}
