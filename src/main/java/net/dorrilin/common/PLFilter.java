package net.dorrilin.common;

import android.widget.Filter;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Filters a PLArrayAdapter's full list (base) by the text of each item's getFilterString().
 * Matching is a case-insensitive substring test. Headers (instances of headerType) are kept only
 * when at least one item of their section matches. An empty query gives the whole list back.
 * Results replace only the displayed list, so PLArrayAdapter.reset() can restore it.
 */
public class PLFilter extends Filter
{
	/**
	 * Implemented by list items that can be matched against a filter query.
	 */
	public static interface PLFilterable
	{
		/**
		 * @return the text the query is searched in (may be null, which never matches)
		 */
		public String getFilterString();
	}

	protected PLArrayAdapter adapter;
	protected List base;
	protected Class headerType;
	protected Class itemType;
	/**
	 * The lower-cased, trimmed text of the query being filtered.
	 */
	protected String currentQuery;

	public PLFilter(PLArrayAdapter adapter, List base, Class headerType, Class itemType)
	{
		this.adapter = adapter;
		this.base = base;
		this.headerType = headerType;
		this.itemType = itemType;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint)
	{
		String query = constraint == null ? "" : constraint.toString().toLowerCase().trim();
		currentQuery = query;

		// Runs on the filter thread: work on a snapshot, since base belongs to the UI thread.
		List items = Lists.newArrayList(base.toArray());
		List results;

		if (query.length() == 0)
		{
			results = items;
		}
		else
		{
			results = Lists.newArrayList();
			// The header of the current section, added just before its first match.
			Object pendingHeader = null;

			for (Object item : items)
			{
				if (headerType != null && headerType.isInstance(item))
				{
					pendingHeader = item;
				}
				else if (item instanceof PLFilterable && (itemType == null || itemType.isInstance(item)))
				{
					String filterString = ((PLFilterable) item).getFilterString();

					if (filterString != null && filterString.toLowerCase().contains(query))
					{
						if (pendingHeader != null)
						{
							results.add(pendingHeader);
							pendingHeader = null;
						}

						results.add(item);
					}
				}
			}
		}

		FilterResults filterResults = new FilterResults();
		filterResults.count = results.size();
		filterResults.values = results;
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		adapter._clear();

		if (results.values != null)
			adapter._addAll((Collection) results.values);

		adapter.notifyDataSetChanged();
	}
}
