/*
 * Stand-in (stubs/): a plain replacement for Google Play services, which no registry serves. It holds only the
 * members this project calls, so that its code runs; it draws no map and reaches no Google server.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A support-v4 fragment holding a GoogleMap stand-in; its view is an empty frame. */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		return map;
	}
}
