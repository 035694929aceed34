package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;

import com.belririx.rmb.ChooseDistrict;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChooseDistrictTest extends ServerTestBase {
	private ChooseDistrict chooser;

	private ChooseDistrict open() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return chooser = Robolectric.buildActivity(ChooseDistrict.class).setup().get();
	}

	/** Types the text and waits for the list (or the empty text) that the search gives. */
	private ListAdapter search(String text) throws Exception {
		final ListAdapter before = chooser.getListAdapter();
		chooser.searchField.setText(text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chooser.getListAdapter() != before;
			}
		});
		return chooser.getListAdapter();
	}

	@SuppressWarnings("unchecked")
	private String row(int position) {
		return ((Map<String, String>) chooser.getListAdapter().getItem(position)).get("name");
	}

	private String pick(int position) throws Exception {
		chooser.getListView().performItemClick(null, position, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(chooser).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(chooser).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void aDistrictIsFoundByNameAndItsSchoolPicked() throws Exception {
		open();
		assertEquals(1, search("valley").getCount());
		assertEquals("Sample Valley School District", row(0));

		// Its schools, then the row for all the others.
		chooser.getListView().performItemClick(null, 0, 0);
		assertEquals("Sample Valley High School", row(0));
		assertEquals(chooser.getString(R.string.all_other_schools_in_district), row(chooser.getListAdapter().getCount() - 1));

		assertEquals(".CommunityStream", pick(0));
		assertEquals("sample.portal.example", PLUtil.getVirtualHost());
		assertEquals("Sample Valley School District", PLUtil.getOrgName());
		assertEquals("School", PLUtil.getOrgLabel(false));
	}

	@Test
	public void searchesWithoutMatchesAndByHost() throws Exception {
		open();
		assertEquals(0, search("zzz").getCount());
		assertEquals(chooser.getString(R.string.No_results), screenText(chooser.getEmptyView()).trim());

		// A host typed with "vh:" is the only row; this district needs a login.
		assertEquals(1, search("vh:hillcrest").getCount());
		assertEquals("hillcrest.portal.example", row(0));
		assertEquals(".Login", pick(0));
		assertEquals("Hillcrest Unified School District", PLUtil.getOrgName());
	}

	@Test
	public void theCurrentLocationListsTheDistrictsNearIt() throws Exception {
		open();
		chooser.onOptionsItemSelected(chooser.action_menu.findItem(R.id.menu_local));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4);
		here.setLongitude(-111.9);
		LocationManager lm = (LocationManager) chooser.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(here);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chooser.getListAdapter() != null;
			}
		});
		assertEquals(2, chooser.getListAdapter().getCount());
		assertEquals("Sample Valley School District", row(0));
		assertEquals("Old Mill School District", row(1));
	}
}
