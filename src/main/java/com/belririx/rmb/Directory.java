package com.belririx.rmb;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.PLDirectoryActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the organizations of the directory named by the "extraID" extra, under the directory's
 * organization groups, each with its status. Tapping one opens OrganizationInfo for it in this
 * directory.
 */
public class Directory extends PLDirectoryActivity {
	private ListView listView;
	/**
	 * Set once the directory is loaded: the organizations, with their statuses, are loaded after
	 * it.
	 */
	private boolean directoryDone = false;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Directory";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);
		setTitle(R.string.Directory);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.No_organizations_found);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));

		// The stream names the directory by "extraID", not "directoryID".
		directoryID = getIntent().getIntExtra("extraID", 0);

		setup();
	}

	@Override
	protected void directoryLoaded() {
		directoryDone = true;
		loadOrganizations();
	}

	@Override
	protected void organizationsLoaded(List<Organization> organizations) {
		// setup() calls this first, with no organization, to start loading the directory.
		if (!directoryDone)
			super.organizationsLoaded(organizations);
		else
			showOrganizations();
	}

	/**
	 * Each organization group of the directory ({name, orgIDs}) gives a header and its stored
	 * organizations, by name.
	 */
	private void showOrganizations() {
		List<Object> rows = Lists.newArrayList();

		if (directory != null) {
			JSONArray orgGroups = directory.getOrgGroups();
			for (int i = 0; orgGroups != null && i < orgGroups.length(); i++) {
				JSONObject group = orgGroups.optJSONObject(i);
				JSONArray ids = group.optJSONArray("orgIDs");
				if (ids == null || ids.length() == 0)
					continue;

				List<Integer> orgIDs = Lists.newArrayList();
				for (int j = 0; j < ids.length(); j++)
					orgIDs.add(ids.optInt(j));

				try {
					QueryBuilder<Organization, Integer> qb = db.getOrganizations().queryBuilder();
					qb.orderBy("name", true).where().in("_id", orgIDs);
					List<Organization> orgs = qb.query();

					if (!orgs.isEmpty()) {
						rows.add(group.optString("name"));
						for (Organization o : orgs)
							rows.add(new OrganizationAdapterBase.OrganizationWrapper(o, OrganizationAdapterBase.ORG_STATUS));
					}
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
		}

		final OrganizationAdapterBase adapter = new OrganizationAdapterBase(this, rows);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.onItemClick(parent, view, position, id, directoryID);
			}
		});

		showLoading(false);
	}
}
