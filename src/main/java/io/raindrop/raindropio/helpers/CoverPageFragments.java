/*
 * Fragment showing one image from a link stored in its arguments; newInstance is the way to create
 * it so the link survives the framework recreating the fragment.
 */
package io.raindrop.raindropio.helpers;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import io.raindrop.raindropio.ApiClient;

/**
 * One page of the cover pager: the thumbnail of one media link.
 */
public class CoverPageFragments extends Fragment {

    static final String ARGUMENT_LINK = "arg_link";

    public static CoverPageFragments newInstance(String link) {
        CoverPageFragments pageFragment = new CoverPageFragments();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_LINK, link);
        // Arguments rather than a field, because the system restores arguments when it recreates
        // the fragment through its no-argument constructor.
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SimpleDraweeView cover = new SimpleDraweeView(getActivity());
        // The stored link goes through ApiClient.makeThumb before Fresco loads it.
        cover.setImageURI(Uri.parse(ApiClient.makeThumb(getArguments().getString(ARGUMENT_LINK))));
        return cover;
    }
}
