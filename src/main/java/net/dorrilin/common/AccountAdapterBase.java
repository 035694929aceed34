/*
 * Backs a list of directory accounts in which plain String items act as section headers and
 * ContentValues items hold one account each. getView draws each account as a name, an optional
 * title/organization line and a thumbnail. A thumbnail missing from the cache is downloaded by
 * LoadProfilePic, which then asks the list to redraw so getView can pick up the cached file. When
 * server filtering is on, ServerAccountFilter turns a typed query into a directory search and
 * rebuilds the rows as organization headers, each followed by its accounts. Tapping an account
 * opens AccountInfo with that row's id.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Account;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAdapterBase<H, I extends PLFilter.PLFilterable> extends PLArrayAdapter implements AdapterView.OnItemClickListener, Serializable {
	protected String category;
	protected Activity context;
	/**
	 * Cleared by ServerAccountFilter.publishResults once results arrive, and read through
	 * isCurrentlyFiltering.
	 */
	protected Boolean currentlyFiltering = false;
	protected Boolean useServerFiltering = false;
	protected Boolean publicDirectory = false;

	/**
	 * Paths whose download has been started; concurrent because LoadProfilePic removes entries
	 * from whatever thread PLUtil.execute runs it on.
	 */
	protected Set<String> loadingImages = Sets.newConcurrentHashSet();
	
	public AccountAdapterBase(Activity context, List rows, String apiCategory) {
		super(rows,String.class,Account.class);
		base=rows;
		category = apiCategory;
		this.context = context;
	}
	
	public AccountAdapterBase(Activity context, List rows, String apiCategory, Class<H> headerClass, Class<I> clazz) {
		super(rows,headerClass,clazz);
		base=rows;
		category = apiCategory;
		this.context = context;
	}
	
	/**
	 * Delegates with publicDirectory false, so server filtering is switched on.
	 */
	public AccountAdapterBase(Activity context, String apiCategory, int flagUseServerFiltering) {
		this(context,apiCategory,flagUseServerFiltering,false);
	}
	
	public AccountAdapterBase(Activity context, String apiCategory, Class<H> headerClass, Class<I> clazz, int flagUseServerFiltering) {
		super(headerClass,clazz);
		category = apiCategory;
		this.context = context;
		// Server filtering is switched on here whatever value flagUseServerFiltering carries.
		this.useServerFiltering = true;
	}
	
	public AccountAdapterBase(Activity context, String apiCategory, int flagUseServerFiltering, boolean publicDirectory) {
		super(String.class,Account.class);
		category = apiCategory;
		this.context = context;
		this.useServerFiltering = true;
		this.publicDirectory = publicDirectory;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, true);
	}
	
	/**
	 * With showOrg false the organization name is left out of the second line, so only a title can
	 * appear there.
	 */
	public View getView(int position, View convertView, ViewGroup parent, boolean showOrg) {
		int type = getItemViewType(position);
		
		if (convertView==null) {
			if (type == HEADER) {
				convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
			} else {
				convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
				ViewHolder tag = new ViewHolder();
				tag.name = (TextView) convertView.findViewById(android.R.id.text1);
				tag.line2 = (TextView) convertView.findViewById(android.R.id.text2);
				tag.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(tag);
			}
		}
		if (type == HEADER) {
			((TextView)convertView).setText((String)getItem(position));
		} else {
			final ContentValues cv = (ContentValues)getItem(position);
			final ViewHolder tag = (ViewHolder) convertView.getTag();
			
			tag.name.setText(cv.getAsString("name"));
			String secondLine = "";
			
			// Example: title "Teacher", orgName "North High", showOrg true gives "Teacher (North
			// High)"; no title gives just "North High"; no title with showOrg false gives "",
			// which hides the line below.
			if (PLUtil.validateString(cv.getAsString("title"))) {
				secondLine = cv.getAsString("title");
				
				if (showOrg) {
					secondLine = secondLine+" ("+cv.getAsString("orgName")+")";
				}
			} else if (showOrg) {
				secondLine = cv.getAsString("orgName");
			}
			
			// GONE rather than INVISIBLE, so a row without a second line collapses to the name
			// alone; recycled views need the explicit VISIBLE.
			if (secondLine.length()>0) {
				tag.line2.setVisibility(View.VISIBLE);
				tag.line2.setText(secondLine);
			} else {
				tag.line2.setVisibility(View.GONE);
			}
			
			final String path = cv.getAsString("thumbnail");
			
			// A cached thumbnail is decoded at the one-line row height; otherwise the default
			// picture is shown until LoadProfilePic's redraw finds the file.
			if (PLUtil.validateString(path)) {
				File file = PLUtil.getCachedFile(path);
				if (file.exists()) {
					tag.image.setImageBitmap(PLUtil.decodeFile(file,Constants.one_line_row_height,Constants.one_line_row_height));
				} else {
					tag.image.setImageResource(R.drawable.account_default);
					loadingImages.add(path);
					PLUtil.execute(new LoadProfilePic(path));
				}
			} else {
				tag.image.setImageResource(R.drawable.account_default);
			}
		}
		return convertView;
	}	
	
	public PLFilter getFilter() {
		// Only the first call with server filtering on builds a ServerAccountFilter here; later
		// calls, and every call without server filtering, go through super.getFilter().
		if (filter==null && useServerFiltering) {
			filter = new ServerAccountFilter(this);
		} else {
			return super.getFilter();
		}
		
		return filter;
	}
	
	public long getItemId(int position) {
		// Headers report id 0; account rows report their "id" value, which onItemClick passes on.
		return getItemViewType(position)==HEADER ? 0 : ((ContentValues)getItem(position)).getAsInteger("id");
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only ContentValues rows are clickable, so headers never reach onItemClick.
		return getItem(position) instanceof ContentValues? true : false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		Intent i = new Intent(getContext(),AccountInfo.class);
		// The long id is narrowed to int for the "accountID" extra.
		i.putExtra("accountID", (int)id);
		context.startActivity(i);
	}
	
	public boolean isCurrentlyFiltering() {
		return currentlyFiltering;
	}
	
	private class ViewHolder {
		TextView name;
		TextView line2;
		ImageView image;
	}
	
	public class ServerAccountFilter extends PLFilter {
		
		public ServerAccountFilter(PLArrayAdapter adapter) {
			super(adapter,Lists.newArrayList(),String.class,null);
		}
		
		protected FilterResults performFiltering(CharSequence constraint) {
			// The lowercased, trimmed query is stored as currentQuery; the search call below still
			// gets the raw constraint.
			final String query = constraint.toString().toLowerCase().trim();
			
			currentQuery = query;
			
			List results = Lists.newArrayList();
						
			// Queries shorter than two characters, such as "a", skip the search and publish an
			// empty list.
			if (PLUtil.validateString(query) && query.length()>1) {
				JSONObject jsonResults = Api.DirectorySearchAccounts(category, (String)constraint, true);
				
				if (jsonResults != null) {
					// Expected response: "organizationNames" lists names, and each name is also a
					// key whose array holds that organization's accounts.
					JSONArray orgs = jsonResults.optJSONArray("organizationNames");
					
					for (int i=0;i<orgs.length();i++) {
						String organizationName = orgs.optString(i);
						JSONArray accounts = jsonResults.optJSONArray(organizationName);
						
						// Organizations with no accounts add neither a header nor rows.
						if (accounts.length()>0) {
							results.add(organizationName);
							
							for (int j=0;j<accounts.length();j++) {
								JSONObject info = accounts.optJSONObject(j);
						    	
						    	ContentValues cv = new ContentValues();
						    	
						    	cv.put("id", info.optInt("id"));
						    	cv.put("name", info.optString("name"));
						    	cv.put("orgName", info.optString("orgName"));
						    	cv.put("title", info.optString("title"));
						    	cv.put("thumbnail", info.optString("thumbnail"));
						    	
						    	results.add(cv);
							}
						}
					}
				}
			}
			
			FilterResults fr = new PLFilter.FilterResults();
			// The count includes headers, e.g. ["North High", cv1, cv2] gives 3.
			fr.count = results.size();
			fr.values = results;
			return fr;
		}
		
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
			// Existing rows are cleared first so the published list holds only this search's
			// results.
			adapter.clear();
			
			currentlyFiltering = false;
			
			super.publishResults(charSequence,filterResults);	
		}
	}
	
	protected class LoadProfilePic implements Runnable {
		private static final int MAX_RETRIES = 2;
		private String path;
		
		public LoadProfilePic(String path) {
			this.path = path;
		}
		
		public void run() {
			File f = null;
			// MAX_RETRIES is the total number of attempts: two calls at most, stopping at the
			// first that returns a file.
			for (int i=0;i<MAX_RETRIES;i++) {
				f = Api.getAndSaveStaticResource(path);
				if (f!=null) {
					break;
				}
			}	
			
			// On success the redraw runs on the UI thread so getView reloads from the cache; a
			// failed path stays in loadingImages.
			if (f!=null) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
				
				loadingImages.remove(path);
			}
		}
	}
}
