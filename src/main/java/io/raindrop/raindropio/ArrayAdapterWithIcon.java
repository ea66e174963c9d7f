package io.raindrop.raindropio;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog rows of a text with its icon on the left; items and icons go by the same index.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private Integer[] icons;

    public ArrayAdapterWithIcon(Activity activity, String[] items, Integer[] icons) {
        super(activity, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        text.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        text.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        return text;
    }
}
