/*
 * Shows a dialog with a grid of cover templates fetched from the "coverTemplates" endpoint, and
 * hands the chosen template's id and image URL to a listener. show() builds the dialog with a
 * cancel button, inflates a layout holding a grid and a progress bar, and starts the request. On
 * success, each item from the response fills the parallel ids and paths lists, and the grid gets
 * an adapter over paths and replaces the progress bar. A tap on a cell passes that cell's id and
 * URL to onInputClickOk, and cancel calls onInputClickCancel.
 */
package io.raindrop.raindropio.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import io.raindrop.raindropio.ApiClient;
import io.raindrop.raindropio.RaindropApplication;
import io.raindrop.raindropio.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionCoverDialog {
	Activity context;
	OnInputClickListener mOnInputClickListener;
	/**
	 * Parallel to paths: index n in both lists describes the same template, and a grid position
	 * indexes both.
	 */
	ArrayList<String> ids = new ArrayList<String>();
	ArrayList<String> paths = new ArrayList<String>();
	
	public interface OnInputClickListener {
	    public void onInputClickOk(String[] value);
	    public void onInputClickCancel();
	}
	 
	/**
	 * Must be called before the user can click, because both click handlers call the listener
	 * without a null check.
	 */
	public void setOnButtonClickOkListener(OnInputClickListener instance) {
	    mOnInputClickListener = instance;
	}
	
	public CollectionCoverDialog(Activity context) {
		this.context = context;
	}
	
	/**
	 * Returns {id, url} for a grid position; this lines up because the grid's adapter is built
	 * from paths in the same order.
	 */
	private String[] getValue(int pos) {
		return new String[]{ids.get(pos), paths.get(pos)};
	}
	
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.WelcomeTheme));  	
        builder.setTitle(context.getResources().getString(R.string.changeIcon));  
        builder.setNegativeButton(R.string.cancel,  
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	mOnInputClickListener.onInputClickCancel();
            }
        });
        
        // The dialog is created before the view is attached so the item-click handler can capture
        // it and dismiss it after a pick.
        final AlertDialog alert = builder.create();
        
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.collection_cover_dialog, null, false);
		
        final GridView gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mOnInputClickListener.onInputClickOk(getValue(position));
				alert.dismiss();
			}
		});
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        
        alert.setView(view);
        
        ApiClient.get("coverTemplates", null, new ApiClient.callback() {
            @Override
			public void onSuccess(int s, Header[] h, JSONObject json) {
            	try {
                    String path = json.getString("path");
                    JSONArray items = json.getJSONArray("items");
                    for(int i=0; i < items.length(); i++) {
                    	ids.add(items.getString(i));
                    	// The URL is BASE_URL + path + id + ".png"; for example, path "/covers/"
                    	// and item "a1" give BASE_URL + "/covers/a1.png".
                    	paths.add(RaindropApplication.BASE_URL + path + items.getString(i) + ".png");
                    }
                } catch (JSONException e) { }
            	
            	gridView.setAdapter(new CollectionCoverDialogAdapter(context, paths));
            	progressBar.setVisibility(View.GONE);
            	// The grid becomes visible only once the adapter is set, so the user never taps an
            	// empty grid.
            	gridView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFailure() {
            	ApiClient.onFailure();
            }
        });

        // Shown at once, before the request finishes, so the progress bar is what the user sees
        // first.
        alert.show();
	};
}
