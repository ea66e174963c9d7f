/*
 * Grid adapter over a fixed set of twelve starter topic collections that the user can check. The
 * constructor builds each Collection with a localized title, a resource-style name, a view mode of
 * "grid" or "list", and a cover path. getView turns each item's getCover() into a drawable by
 * looking up a field of that name in R.drawable through getId. It then shows a check mark when the
 * GridView reports the position as checked.
 */
package io.raindrop.raindropio.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import io.raindrop.raindropio.Collection;
import io.raindrop.raindropio.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FirstCollectionsAdapter extends BaseAdapter {
	Activity activity;
    /**
     * Public and filled in the constructor, so callers can read the chosen topics by position.
     */
    public ArrayList<Collection> data = new ArrayList<Collection>();

    public FirstCollectionsAdapter(Activity activity) {
    	this.activity = activity;
    	
    	// Each setCover_path call uses the index of the item added just before it, so inserting or
    	// reordering lines shifts which item gets which cover path.
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_design), "", "i_design", 0, false, "grid")); data.get(0).setCover_path("layers");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_diy), "", "i_diy", 0, false, "list")); data.get(1).setCover_path("blueprints");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_education), "", "i_education", 0, false, "list")); data.get(2).setCover_path("book");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_fashion), "", "i_fashion", 0, false, "grid")); data.get(3).setCover_path("shirt");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_food), "", "i_food", 0, false, "list")); data.get(4).setCover_path("foodmuffin");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_health), "", "i_health", 0, false, "list")); data.get(5).setCover_path("heart");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_news), "", "i_news", 0, false, "list")); data.get(6).setCover_path("news");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_sites), "", "i_sites", 0, false, "list")); data.get(7).setCover_path("browser");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_sport), "", "i_sport", 0, false, "list")); data.get(8).setCover_path("basketball");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_technology), "", "i_technology", 0, false, "list")); data.get(9).setCover_path("processor");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_travel), "", "i_travel", 0, false, "list")); data.get(10).setCover_path("mappin");
    	data.add(new Collection(0, activity.getResources().getString(R.string.i_video), "", "i_video", 0, false, "grid")); data.get(11).setCover_path("tv");
    }
    @Override
    public int getCount() { return data.size(); }
    @Override
    public Object getItem(int num) { return data.get(num); }
    @Override
    public long getItemId(int position) { return position; }
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.first_collection, parent, false);
        final Collection curColl = data.get(i);
        
        ImageView img = (ImageView) view.findViewById(R.id.img);
        img.setImageDrawable(activity.getResources().getDrawable(getId(curColl.getCover(), R.drawable.class)));
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(curColl.getTitle());
        ImageView check = (ImageView) view.findViewById(R.id.check);
        // The parent is cast to GridView, so this adapter works only inside one; the checked state
        // comes from the grid's choice mode, not from data.
        if (((GridView) parent).isItemChecked(i)) {
        	// Showing the check also sets the image to full opacity; unchecking hides the check
        	// but leaves the image alpha as the layout has it.
        	if(check.getVisibility() != View.VISIBLE ) {
        		check.setVisibility(View.VISIBLE);
        		img.setAlpha(1f);
        	}
        } else { check.setVisibility(View.GONE); }
        return view;
    }

    /**
     * Finds a static int field named resourceName in class c by reflection; for a static field,
     * getInt ignores its object argument. Any failure, such as no field with that name, returns 0.
     */
    public static int getId(String resourceName, Class<?> c) {
        int i = 0; try { Field idField = c.getDeclaredField(resourceName); i = idField.getInt(idField); } catch (Exception e) { } return i;
    }
}
