/*
 * Lets the user pick starting collections from a grid and creates them one at a time before
 * opening Home. buttonDone copies the checked grid positions into selected. process then sends one
 * create request per entry and advances current only from the success callback, so requests run
 * one after another. Done, skip and back all leave through goToHome, which clears the
 * "openFirstCollections" flag.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.loopj.android.http.RequestParams;

import io.raindrop.raindropio.helpers.FirstCollectionsAdapter;
import io.raindrop.raindropio.helpers.NuProgressDialog;

import org.apache.http.Header;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FirstCollectionsActivity extends AppCompatActivity {

	Activity activity;
	FirstCollectionsAdapter mFirstCollectionsAdapter;
	GridView mGridView;
	NuProgressDialog pd;

	Button mDone;
	Button mSkip;

	/**
	 * Grid positions chosen on Done. current indexes into it and counts the requests that have
	 * succeeded.
	 */
	int[] selected = {};
	int current = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		activity = this;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.first_collections_activity);

		mGridView = (GridView)findViewById(R.id.gridView);

		mFirstCollectionsAdapter = new FirstCollectionsAdapter(this);

		mGridView.setAdapter(mFirstCollectionsAdapter);

		mDone = (Button)findViewById(R.id.done);
		mSkip = (Button)findViewById(R.id.skip);


		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				// Refreshes the grid so cells are redrawn with their new checked state.
				mFirstCollectionsAdapter.notifyDataSetChanged();

				// Done replaces Skip once at least one item is checked.
				if(mGridView.getCheckedItemCount() > 0) {
					mDone.setVisibility(View.VISIBLE);
					mSkip.setVisibility(View.GONE);
				} else {
					mDone.setVisibility(View.GONE);
					mSkip.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void buttonDone(View v){

		pd = new NuProgressDialog(activity);
		pd.show();

		// Checked positions are gathered in grid order. If items 0 and 3 are checked, selected is
		// {0, 3}.
		selected = new int[mGridView.getCheckedItemCount()];

		int si = 0;
		for (int i=0; i < mFirstCollectionsAdapter.getCount(); i++)
			if(mGridView.isItemChecked(i)) {
				selected[si] = i;
				si++;
			}

		process();
	}

	public void process(){
		// With nothing selected, this goes straight to goToHome.
		if(current <= selected.length - 1) {
			// Each selected position indexes the adapter's data, and the collection found there
			// becomes the request parameters.
			Collection mCollection = mFirstCollectionsAdapter.data.get(selected[current]);
			RequestParams params = Helpers.getParamsFromCollection(mCollection);
			ApiClient.create("collection", params, new ApiClient.callback() {
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					current++;
					// Calling process again from the callback starts the next request only after
					// this one has finished.
					process();
				}
				public void onFailure() {
					ApiClient.onFailure();
				}
			});
		} else {
			pd.dismiss();
			goToHome();
		}
	}

	public void buttonSkip(View v) {
		goToHome();
	}

	public void goToHome(){
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor ed = sPref.edit();
		// The flag is cleared before Home opens, whichever button led here.
		ed.putBoolean("openFirstCollections", false);
		ed.commit();

		Intent intent = new  Intent(activity, Home.class);
		startActivity(intent);
		// finish removes this screen from the back stack, so back from Home doesn't return to it.
		finish();
	}

	@Override
	public void onBackPressed() {
		goToHome();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so its font handling applies to the views this
		// activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
