package net.dorrilin.common.widget;

import android.content.Context;

import com.actionbarsherlock.widget.SearchView;

/**
 * The search field that list screens put in the action bar as a collapsible action view.
 */
public class PLSearchView extends SearchView {

	public PLSearchView(Context context) {
		super(context);
	}
}
