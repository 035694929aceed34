/*
 * Opens the district chooser with location available, then finds districts by typed name, by a
 * host typed after "vh:", or by a simulated location fix. Each search swaps in a new list adapter,
 * so search waits for the adapter object to change. Picking a district lists its schools; picking
 * a row then stores that district's host, name and organizations and starts the next screen,
 * either the stream or a login. Changing district clears the previous district's stored data and
 * settings, except developer mode. A host the server does not know leaves the chooser open with an
 * error dialog.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.belririx.rmb.ChooseDistrict;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChooseDistrictTest extends ServerTestBase {
	private ChooseDistrict chooser;

	private ChooseDistrict open() {
		// Location support and permissions are granted before the activity is built, so the
		// current-location menu item can ask for a fix.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return chooser = Robolectric.buildActivity(ChooseDistrict.class).setup().get();
	}

	/** Types the text and waits for the list (or the empty text) that the search gives. */
	private ListAdapter search(String text) throws Exception {
		// A finished search is seen as a new adapter object, so a search that keeps the same
		// adapter would never end the wait.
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
		// Each row is a map, and its shown name is under "name".
		return ((Map<String, String>) chooser.getListAdapter().getItem(position)).get("name");
	}

	private String pick(int position) throws Exception {
		// Neither a view nor an id is passed; the chooser acts on the position alone, and the
		// screen it starts is returned by its short class name.
		chooser.getListView().performItemClick(null, position, 0);
		return waitForNext(chooser).getComponent().getShortClassName();
	}

	@Test
	public void aDistrictIsFoundByNameAndItsSchoolPicked() throws Exception {
		open();
		assertEquals(1, search("valley").getCount());
		assertEquals("Sample Valley School District", row(0));

		// Its schools, then the row for all the others.
		chooser.getListView().performItemClick(null, 0, 0);
		assertEquals("Sample Valley High School", row(0));
		// The last row stands for every school of the district not listed above it.
		assertEquals(chooser.getString(R.string.all_other_schools_in_district), row(chooser.getListAdapter().getCount() - 1));

		assertEquals(".CommunityStream", pick(0));
		assertEquals("sample.portal.example", PLUtil.getVirtualHost());
		// The stream reads the schools from the table: they are stored before it opens.
		assertEquals(4, storedOrganizations());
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
		// This district opens a login instead of the stream.
		assertEquals(".Login", pick(0));
		assertEquals("Hillcrest Unified School District", PLUtil.getOrgName());
	}

	@Test
	public void theCurrentLocationListsTheDistrictsNearIt() throws Exception {
		open();
		// Selecting the item starts waiting for a location, and the simulated fix below answers
		// it.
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
		// Of the known districts, only these two are listed for this point, nearest first.
		assertEquals(2, chooser.getListAdapter().getCount());
		assertEquals("Sample Valley School District", row(0));
		assertEquals("Old Mill School District", row(1));
	}

	@Test
	public void noFixInTenSecondsTurnsTheCurrentLocationOff() throws Exception {
		open();
		final MenuItem local = chooser.action_menu.findItem(R.id.menu_local);
		// No fix is ever given, so the wait below ends only when the chooser's own timeout
		// unchecks the item.
		chooser.onOptionsItemSelected(local);
		assertTrue(local.isChecked());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !local.isChecked();
			}
		});
		assertEquals("Unable to find location.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	@Test
	public void theMoreMatchesRowDoesNothing() throws Exception {
		// With the limit lowered to one, the two rows are one match and the more-matches row.
		restartServerWith("\"searchLimit\": 20", "\"searchLimit\": 1");
		open();
		assertEquals(2, search("district").getCount());
		assertEquals(chooser.getString(R.string.more_matches), row(1));

		chooser.getListView().performItemClick(null, 1, 0);
		// Idling runs anything the click posted, so the null checks below prove it had no effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialogText());
		assertNull(shadowOf(chooser).getNextStartedActivity());
	}

	@Test
	public void anotherDistrictLeavesNothingOfThePreviousOne() throws Exception {
		open();
		search("vh:sample");
		assertEquals(".CommunityStream", pick(0));
		// The first district leaves a news selection, a token and developer mode behind.
		PLUtil.addSetting("news_selected", Arrays.asList(402));
		PLUtil.setAuthToken("tok-sv-parent1");
		PLUtil.addSetting("developer_mode", true);

		// Back to the chooser under the stream: the settings of another district are fetched from the stand-in.
		search("vh:hillcrest");
		assertEquals(".Login", pick(0));
		// The new district starts empty: no stored organizations, no news selection, an empty
		// token and schools marked stale, while developer mode is kept.
		assertEquals(0, storedOrganizations());
		assertNull(PLUtil.getSetting("news_selected"));
		assertEquals("", PLUtil.getAuthToken());
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
		assertTrue(PLUtil.getSetting("developer_mode", false));

		// A host the server does not know: its settings can't be retrieved, whatever Hillcrest's were.
		search("vh:nowhere");
		chooser.getListView().performItemClick(null, 0, 0);
		// Without the district's settings the chooser shows an error dialog and starts no screen.
		assertTrue(waitForDialog().contains(chooser.getString(R.string.unable_to_retrieve, "organization settings")));
		assertNull(shadowOf(chooser).getNextStartedActivity());
	}
}
