/*
 * Fragment for one page of a "how to save" walkthrough pager. newInstance stores the page number
 * in the fragment arguments, which Android keeps when it recreates the fragment; onCreate reads it
 * back, and onCreateView picks the layout. Pages 0 and 1 have their own layouts with a swipe view,
 * and any other number gets the third layout. On KitKat and later, the swipe view on pages 0 and 1
 * gets a bottom margin of 56 through Helpers.makeMargin.
 */
package io.raindrop.raindropio.helpers;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.raindrop.raindropio.Helpers;
import io.raindrop.raindropio.R;

public class HowSavePageFragments extends Fragment {

  static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

  int pageNumber;

  public static HowSavePageFragments newInstance(int page) {
	  HowSavePageFragments pageFragment = new HowSavePageFragments();
    Bundle arguments = new Bundle();
    arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
    pageFragment.setArguments(arguments);
    return pageFragment;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() is non-null only when the fragment was made through newInstance.
    pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
	  View view;
	  if (pageNumber == 0) {
		  view = inflater.inflate(R.layout.how_save_fragment0, null);
		  // setLayoutParams replaces the swipe view's existing layout params with the ones from
		  // makeMargin.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { View swipe = view.findViewById(R.id.swipe); swipe.setLayoutParams(Helpers.makeMargin(getActivity(), 56, "bottom")); }
	  } else if (pageNumber == 1) {
		  view = inflater.inflate(R.layout.how_save_fragment1, null);
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { View swipe = view.findViewById(R.id.swipe); swipe.setLayoutParams(Helpers.makeMargin(getActivity(), 56, "bottom")); }
	  } else {
		  view = inflater.inflate(R.layout.how_save_fragment2, null);
	  }
	  return view;
  }
}
