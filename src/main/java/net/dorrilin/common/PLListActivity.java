package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.holoeverywhere.widget.ListView;

/**
 * A PLActivity that hosts a list, in the manner of ListActivity. The content must hold a
 * ListView with the id android.R.id.list and may hold an empty view with the id
 * android.R.id.empty (a TextView, for setEmptyText). Subclasses may set their own layout in
 * onCreate; otherwise R.layout.list is used, which also holds the loading switcher used by
 * showLoading (R.id.switcher: child 0 loading, child 1 the list).
 */
public class PLListActivity extends PLActivity
{
	private ListView listView;
	private ListAdapter listAdapter;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		ensureList();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// A subclass that set no layout of its own in onCreate gets the default one, so the
		// loading indicator shows while its data loads.
		ensureList();
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Finds the list again whenever the content view is set.
	 */
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();

		listView = (ListView) findViewById(android.R.id.list);
		if (listView == null)
		{
			throw new RuntimeException(
				"Your content must have a ListView whose id attribute is 'android.R.id.list'");
		}

		View emptyView = findViewById(android.R.id.empty);
		if (emptyView != null)
			listView.setEmptyView(emptyView);

		listView.setOnItemClickListener(onItemClickListener);

		// An adapter set before the content changed moves to the new list.
		if (listAdapter != null)
			listView.setAdapter(listAdapter);
	}

	private void ensureList()
	{
		if (listView == null)
			setContentView(R.layout.list);
	}

	/**
	 * Called when a row of the list is clicked.
	 * @param l the list
	 * @param v the row's view
	 * @param position the row's position in the list
	 * @param id the row's id
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{

	}

	public void setListAdapter(ListAdapter adapter)
	{
		ensureList();
		listAdapter = adapter;
		listView.setAdapter(adapter);
	}

	public ListAdapter getListAdapter()
	{
		return listAdapter;
	}

	public ListView getListView()
	{
		ensureList();
		return listView;
	}

	/**
	 * @return the view shown by the list when it has no rows (android.R.id.empty), or null
	 */
	public View getEmptyView()
	{
		ensureList();
		return listView.getEmptyView();
	}

	public void setEmptyText(int resId)
	{
		setEmptyText(getText(resId));
	}

	public void setEmptyText(CharSequence text)
	{
		((TextView) getEmptyView()).setText(text);
	}
}
