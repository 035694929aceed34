package net.dorrilin.common;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.junit.Test;
import org.robolectric.Robolectric;

/** An organization as OrganizationInfo shows it, opened from the directory. */
public class OrganizationInfoTest extends ServerTestBase {

	@Test
	public void showsTheOrganizationItsPeopleAndItsRoleGroups() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		Organization school;
		Data db = db();
		try {
			// The fetch fills the database, so the organization can be read back by id right
			// after.
			Organization.fetchAllFromServer(db);
			school = db.getOrganizations().queryForId(102);
		} finally {
			// Each getHelper needs a matching releaseHelper; finally keeps that true if the fetch
			// throws.
			OpenHelperManager.releaseHelper();
		}

		final OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class,
				new Intent().putExtra("org", school).putExtra("directoryID", 1)).setup().get();
		final ImageView image = (ImageView) info.findViewById(R.id.org_image);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for a bitmap 32 pixels wide means the loaded image is shown, not merely
				// any drawable.
				return image.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32;
			}
		});
		View content = info.findViewById(R.id.switcher);
		assertEquals("Sample Valley High School\nStatus\nOpen\nAddress\n1200 North Main Street\n"
				+ "Staff\nMorgan Hale\nPrincipal\nAdministrators\nTeachers\n", screenText(content));
		assertEquals("Sample Valley High School", info.getTitle());

		// click clicks the view with that text, or its parent when the text view itself is not
		// clickable.
		Intent person = click(info, "Morgan Hale");
		assertEquals(OrganizationAccountInfo.class.getName(), person.getComponent().getClassName());
		assertEquals(6003, person.getIntExtra("id", 0));
		assertEquals("Morgan Hale|Principal|Sample Valley High School", person.getStringExtra("name") + "|"
				+ person.getStringExtra("accountTitle") + "|" + person.getStringExtra("orgName"));

		Intent group = click(info, "Teachers");
		assertEquals(OrganizationAccountList.class.getName(), group.getComponent().getClassName());
		// The group is passed as title, organization 102, directory 1, and index 1, Teachers being
		// the second group after Administrators.
		assertEquals("Teachers 102 1 1", group.getStringExtra("title") + " " + group.getIntExtra("orgID", 0) + " "
				+ group.getIntExtra("directoryID", 0) + " " + group.getIntExtra("roleGroupIndex", -1));
	}
}
