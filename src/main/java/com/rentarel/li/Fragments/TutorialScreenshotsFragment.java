package com.rentarel.li.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rentarel.li.R;

/**
 * Fragment that inflates the tutorial screenshots layout.
 */
public final class TutorialScreenshotsFragment extends Fragment {
	
	/** Required empty public constructor */
	public TutorialScreenshotsFragment () {
		
	}
	
	// Create the view for this fragment
	@Override
	public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.tutorial_screenshots, container, false);
	}
}
