package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

/**
 * Shows an organization: thumbnail, name, status and address. The organization comes in the
 * "org" extra; with a "directoryID" extra, the organization's key people (VIPs) and role groups in
 * that directory are listed too, a person opening OrganizationAccountInfo and a group
 * OrganizationAccountList.
 */
public class OrganizationInfo extends PLDirectoryActivity {

	@Override
	protected String getAnalyticsViewTitle() {
		return "Directory - Organization Info";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.organization_info);

		// With the organization given, setup() goes straight to the directory.
		org = (Organization) getIntent().getSerializableExtra("org");
		if (org != null)
			orgID = org.getId();

		setup();
	}

	@Override
	protected void directoryLoaded() {
		// The stream passes no organization when it has none stored.
		if (org == null) {
			showError(getString(R.string.unable_to_retrieve, "organization information"));
			return;
		}

		setTitle(org.getName());
		((TextView) findViewById(R.id.org_name)).setText(org.getName());

		findViewById(R.id.org_status_color).setBackgroundColor(Organization.colorForStatus(org.getStatusName()));
		((TextView) findViewById(R.id.org_status)).setText(Organization.getStatusText(org.getStatusName()));

		if (PLUtil.validateString(org.getAddressLine1())) {
			((TextView) findViewById(R.id.org_address)).setText(org.getAddressLine1());
			findViewById(R.id.org_address_header).setVisibility(View.VISIBLE);
			findViewById(R.id.org_address).setVisibility(View.VISIBLE);
		}

		// A null result means the thumbnail is being fetched; getAndFetchStaticResourceComplete
		// shows it then.
		File img = getAndFetchStaticResource(org.getThumbnail());
		if (img != null)
			getAndFetchStaticResourceComplete(img, null, null);

		if (directory != null) {
			List<JSONObject> vips = directory.getVips(orgID);
			List<JSONObject> roleGroups = directory.getRoleGroups(orgID);
			ViewGroup container = (ViewGroup) findViewById(R.id.org_role_groups);
			// The organization's key people come first, each opening their directory card.
			for (int i = 0; i < vips.size(); i++) {
				final JSONObject vip = vips.get(i);
				View row = PLUtil.inflate(R.layout.simple_list_row_two_line, container);
				((TextView) row.findViewById(android.R.id.text1)).setText(vip.optString("name"));
				((TextView) row.findViewById(android.R.id.text2)).setText(vip.optString("title"));
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(OrganizationInfo.this, OrganizationAccountInfo.class);
						intent.putExtra("id", vip.optInt("accountID"));
						intent.putExtra("name", vip.optString("name"));
						intent.putExtra("accountTitle", vip.optString("title"));
						intent.putExtra("orgName", org.getName());
						startActivity(intent);
					}
				});
				container.addView(row);
				if (i < vips.size() - 1 || !roleGroups.isEmpty())
					container.addView(PLUtil.inflate(R.layout.list_divider_manual, container));
			}
			for (int i = 0; i < roleGroups.size(); i++) {
				final int roleGroupIndex = i;
				final String name = roleGroups.get(i).optString("name");
				TextView row = (TextView) PLUtil.inflate(R.layout.simple_list_row, container);
				row.setText(name);
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(OrganizationInfo.this, OrganizationAccountList.class);
						intent.putExtra("title", name);
						intent.putExtra("orgID", orgID);
						intent.putExtra("directoryID", directoryID);
						intent.putExtra("roleGroupIndex", roleGroupIndex);
						startActivity(intent);
					}
				});
				container.addView(row);
				// Dividers go only between rows.
				if (i < roleGroups.size() - 1)
					container.addView(PLUtil.inflate(R.layout.list_divider_manual, container));
			}
			if (container.getChildCount() > 0) {
				findViewById(R.id.org_role_groups_header).setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
			}
		}

		showLoading(false);
	}

	@Override
	protected void getAndFetchStaticResourceComplete(File f, Object extraID, Object extra) {
		((ImageView) findViewById(R.id.org_image)).setImageBitmap(PLUtil.decodeFile(f, Constants.profile_picture_size,
				Constants.profile_picture_size));
	}
}
