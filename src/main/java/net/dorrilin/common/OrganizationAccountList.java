/*
 * Shows the accounts in one organization's directory as a searchable list grouped by role group.
 * onCreate reads the orgID, directoryID and roleGroupIndex extras, looks up the organization and
 * asks for the directory; directoryLoaded then starts one LoadRoleGroup task per role group, or
 * only for the chosen group. Each task takes accounts from the directory's cache or from
 * Api.AccountsSearch and stores fetched ones back into the directory. The tasks share the
 * numGroupsToLoad and numGroupsLoaded counters, and only the task that finishes last builds the
 * AccountListAdapter. The search view filters that adapter by account name, and tapping a row
 * opens AccountInfo.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationAccountList extends PLListActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

  /**
   * -1 means every role group is shown, each under a header row; any other value is the index in
   * directoryRoleGroups of the only group loaded, shown without a header.
   */
  private int roleGroupIndex;
  private int orgID;
  private int directoryID;
  private Organization org;
  private Directory directory;
  private String orgName;
  private AccountListAdapter adapter;
  /**
   * Set in directoryLoaded and compared with numGroupsLoaded in onPostExecute to find the task
   * that finishes last.
   */
  private int numGroupsToLoad;
  private int numGroupsLoaded;
  /**
   * Role group JSON objects for this organization; a group's position here is the index
   * LoadRoleGroup passes to directory.setAccounts.
   */
  private List<JSONObject> directoryRoleGroups = new ArrayList<JSONObject>();

  @Override
  protected String getAnalyticsViewTitle() {
    return "Directory - Account List";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.list);
    setEmptyText(R.string.No_accounts_found);
    showLoading(true);

    // Both IDs fall back to -1 when the extra is missing; with orgID -1 nothing is loaded and the
    // loading indicator stays on.
    orgID = getIntent().getIntExtra("orgID", -1);
    directoryID = getIntent().getIntExtra("directoryID", -1);

    if (orgID != -1) {
      try {
        org = db.getOrganizations().queryForId(orgID);
        orgName = org.getName();
        roleGroupIndex = getIntent().getIntExtra("roleGroupIndex", -1);
        loadDirectory(directoryID);
      } catch (SQLException e1) {
        // On a database error the directory is never requested, so the list stays in its loading
        // state.
        e1.printStackTrace();
        return;
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Built on the action bar's themed context so the field matches the bar's styling.
    PLSearchView searchView = new PLSearchView(getSupportActionBar().getThemedContext());
    searchView.setOnQueryTextListener(this);

    MenuItem searchField = menu.add(0, R.id.menu_search, 0, R.string.search)
        .setOnActionExpandListener(this)
        .setActionView(searchView);
    // With COLLAPSE_ACTION_VIEW the item shows as an icon and expands into the search field when
    // tapped.
    searchField
        .setIcon(R.drawable.ic_menu_search)
        .setShowAsAction(
            MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

    return true;
  }

  public boolean onQueryTextSubmit(String query) {
    // Submitting a query applies the same filter as typing it.
    return onQueryTextChange(query);
  }

  public boolean onMenuItemActionExpand(MenuItem item) {
    return true;
  }

  public boolean onMenuItemActionCollapse(MenuItem item) {
    // adapter is null until the accounts have loaded; reset() brings back the unfiltered rows when
    // the search closes.
    if (adapter != null)
      adapter.reset();

    // Hides the soft keyboard that the search field opened, using the action view's window token.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);

    return true;
  }

  public boolean onQueryTextChange(String query) {
    // The filter matches against RoleGroupAccount.getFilterString, which is the account's "name".
    if (adapter != null)
      adapter.getFilter().filter(query);
    return true;
  }

  @Override
  protected void directoryLoaded(Directory directory) {
    // Kept so the LoadRoleGroup tasks can write fetched accounts into this directory and save it.
    this.directory = directory;
    // Reset for every new batch of tasks, so a repeated call doesn't count results from an earlier
    // batch.
    numGroupsLoaded = 0;
    directoryRoleGroups = directory.getRoleGroups(orgID);

    // The extra must then be a valid index into directoryRoleGroups, or get() throws.
    if (roleGroupIndex != -1) {
      numGroupsToLoad = 1;
      addTask(new LoadRoleGroup(roleGroupIndex, directoryRoleGroups.get(roleGroupIndex))
          .execute(new Void[0]));
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      // With no role groups no task starts, so the empty list is built below.
      numGroupsToLoad = directoryRoleGroups.size();
      // Before Honeycomb, execute() already runs tasks on a thread pool, so the groups load in
      // parallel without naming an executor.
      for (int i = 0; i < directoryRoleGroups.size(); i++) {
        addTask(new LoadRoleGroup(i, directoryRoleGroups.get(i)).execute(new Void[0]));
      }
    } else {
      // From Honeycomb on, execute() runs tasks one after another, so THREAD_POOL_EXECUTOR is
      // named to keep the groups loading in parallel.
      numGroupsToLoad = directoryRoleGroups.size();
      for (int i = 0; i < directoryRoleGroups.size(); i++) {
        addTask(new LoadRoleGroup(i, directoryRoleGroups.get(i))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]));
      }
    }
    // Covers the case where onPostExecute never runs; the empty adapter ends the loading state so
    // the empty text set in onCreate can show.
    if (numGroupsToLoad == 0) {
      setListAdapter(adapter = new AccountListAdapter(new ArrayList()));
      showLoading(false);
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Rows are RoleGroupAccount objects wrapping the account JSON; its accountID goes to
    // AccountInfo.
    RoleGroupAccount roleGroupAccount = (RoleGroupAccount) l.getItemAtPosition(position);
    JSONObject jsonObject = roleGroupAccount.account;

    Intent intent = new Intent(this, AccountInfo.class);
    intent.putExtra("accountID", jsonObject.optInt("accountID"));
    intent.putExtra("inDirectory", true);
    startActivity(intent);
    // Records the opened account under the "directory_recent_staff" key.
    PLUtil.updateRecent("directory_recent_staff", jsonObject.optInt("accountID"));
  }

  @Override
  protected void getAndFetchStaticResourceComplete(File f, Object extra1, Object extra2) {
    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
  }

  /**
   * Wraps one account's JSON so PLFilter can match it by "name", while getView shows "sortName".
   */
  private class RoleGroupAccount implements PLFilter.PLFilterable {
    public JSONObject account;

    public RoleGroupAccount(JSONObject account) {
      this.account = account;
    }

    public String getFilterString() {
      return account.optString("name");
    }
  }

  /**
   * Loads the accounts of one role group in the background; index is the group's slot in the
   * directory, used when saving fetched accounts.
   */
  private class LoadRoleGroup extends AsyncTask<Void, Void, JSONArray> {
    private JSONObject roleGroup;
    private int index;

    public LoadRoleGroup(int index, JSONObject roleGroup) {
      this.index = index;
      this.roleGroup = roleGroup;
    }

    @Override
    protected JSONArray doInBackground(Void... arg0) {
      String roleIDs = roleGroup.optString("roleIDs");
      JSONArray jAccounts = new JSONArray();

      if (roleIDs != null) {
        // fetch accounts from the db cache
        if (!PLUtil.isResourceStale(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs)) {
          try {
            jAccounts = roleGroup.getJSONObject("accountDict").getJSONArray(String.valueOf(orgID));
          } catch (JSONException e) {
            // A parse failure leaves jAccounts empty, so the code below falls back to the API.
            PLLog.printStackTrace(e);
          }
        }

        // no accounts? make an api call to get accounts
        if (jAccounts == null || jAccounts.length() == 0) {
          // A null response means the request failed; returning null makes onPostExecute show an
          // error if this task finishes last.
          JSONObject jsonObject = Api.AccountsSearch(orgID, roleIDs);
          if (jsonObject == null)
            jAccounts = null;
          else {
            jAccounts = jsonObject.optJSONArray("accounts");

            if (jAccounts != null) {
              // store accounts in the db cache
              directory.setAccounts(index, orgID, jAccounts);
              try {
                db.getDirectories().createOrUpdate(directory);
                PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs);
              } catch (SQLException e) {
                // A failed save is only logged; the fetched accounts are still returned and shown.
                PLLog.printStackTrace(e);
              }
            }
          }
        }
      }
      return jAccounts;
    }

    @Override
    protected void onPostExecute(JSONArray accounts) {
      // onPostExecute runs on the UI thread, so the tasks update this counter one at a time.
      numGroupsLoaded++;
      // Check if the last group has been loaded
      if (numGroupsLoaded >= numGroupsToLoad) {
        if (accounts == null)
          showError(getString(R.string.unable_to_retrieve, "directory"));
        else {
          java.util.List rows = new ArrayList();
          JSONObject tmpAccount;
          // Single group mode: rows are the accounts alone, with no header.
          if (roleGroupIndex != -1) // Display only role group
            for (int i = 0; i < accounts.length(); i++) {
              tmpAccount = accounts.optJSONObject(i);
              if (tmpAccount != null) {
                rows.add(new RoleGroupAccount(tmpAccount));
              }
            }
          else {
            // loop through all role groups and add them to the
            // listview in the correct format
            directoryRoleGroups = directory.getRoleGroups(orgID);

            // Now let's populate the view
            for (int k = 0; k < directoryRoleGroups.size(); k++) {
              JSONObject group = directoryRoleGroups.get(k);
              JSONObject accountDict = group.optJSONObject("accountDict");
              if (accountDict != null) {
                JSONArray tmpAccounts = accountDict.optJSONArray(String.valueOf(orgID));
                if (tmpAccounts != null) {
                  // A header string goes in front of each group's accounts; a group with no
                  // accountDict or no array for this org is left out, header included. Example:
                  // group A with two accounts and group B with no array give rows ["A", a1, a2].
                  rows.add(group.optString("name"));
                  for (int j = 0; j < tmpAccounts.length(); j++) {
                    tmpAccount = tmpAccounts.optJSONObject(j);
                    if (tmpAccount != null)
                      rows.add(new RoleGroupAccount(tmpAccount));
                  }
                }
              }
            }
          }
          // Each build makes a new adapter, so any earlier filter is gone.
          setListAdapter(adapter = new AccountListAdapter(rows));
          showLoading(false);
        }
      }
    }
  }

  /**
   * Rows mix String headers and RoleGroupAccount items; the two classes passed to PLArrayAdapter
   * let it report HEADER for the strings.
   */
  private class AccountListAdapter extends PLArrayAdapter<String, RoleGroupAccount> {
    public AccountListAdapter(List rows) {
      super(rows, String.class, RoleGroupAccount.class);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position);
      // A recycled convertView is reused as is; the holder is made only for account rows, since a
      // header row is a bare TextView.
      if (convertView == null) {
        if (type == HEADER) {
          convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
        } else {
          convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);

          ViewHolder tag = new ViewHolder();
          tag.title = (TextView) convertView.findViewById(android.R.id.text1);
          tag.subtext = (TextView) convertView.findViewById(android.R.id.text2);
          tag.image = (ImageView) convertView.findViewById(R.id.image);
          convertView.setTag(tag);
        }
      }
      if (type == HEADER) {
        ((TextView) convertView).setText((String) getItem(position));
      } else {
        RoleGroupAccount roleGroupAccount = (RoleGroupAccount) getItem(position);
        JSONObject jsonObject = roleGroupAccount.account;
        ViewHolder tag = (ViewHolder) convertView.getTag();
        // The row shows "sortName", though search matches "name".
        tag.title.setText(jsonObject.optString("sortName"));
        // When PLUtil.validateString rejects the job title, the subtext is hidden and the row
        // keeps only its name line.
        if (PLUtil.validateString(jsonObject.optString("title"))) {
          tag.subtext.setText(jsonObject.optString("title"));
          tag.subtext.setVisibility(View.VISIBLE);
        } else
          tag.subtext.setVisibility(View.GONE);
        File f = null;
        String path = jsonObject.optString("thumbnail");
        // A null result shows the default picture until getAndFetchStaticResourceComplete redraws
        // the list.
        f = getAndFetchStaticResource(path);
        if (f != null)
          tag.image.setImageBitmap(PLUtil.decodeFile(f, Constants.one_line_row_height));
        else
          tag.image.setImageResource(R.drawable.account_default);
      }
      return convertView;
    }

    /**
     * Holds an account row's child views so they are looked up once per inflated row.
     */
    private class ViewHolder {
      public TextView title;
      public TextView subtext;
      public ImageView image;
    }
  }
}
