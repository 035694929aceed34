/*
 * Tests for the bus routes screen. The shadowed Geocoder gives both stops fixed coordinates. Once
 * the map has two markers, the checks cover the marker data and the camera, which is fitted to
 * both stops and later centred on a tapped row's stop. With Play Services reported missing, the
 * map is hidden and a tap opens the address as a geo URI.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The bus routes are listed and their stops, geocoded, put on the map. */
@Config(shadows = AccountBusRoutesTest.StopGeocoder.class)
public class AccountBusRoutesTest extends AccountTestBase {

	/** The platform geocoder, for the two stops of the data file. */
	@Implements(Geocoder.class)
	public static class StopGeocoder {
		/**
		 * Every lookup returns one address and ignores max. Names starting with "123 Orchard" get
		 * 40.3931, -111.8455; any other name gets 40.3880, -111.8400.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address a = new Address(Locale.US);
			a.setLatitude(name.startsWith("123 Orchard") ? 40.3931 : 40.3880);
			a.setLongitude(name.startsWith("123 Orchard") ? -111.8455 : -111.8400);
			return Arrays.asList(a);
		}
	}

	private static GoogleMap mapOf(AccountBusRoutes routes) throws Exception {
		final GoogleMap map = ((SupportMapFragment) routes.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two markers means both stops have been geocoded and placed.
				return map.getMarkers().size() == 2;
			}
		});
		return map;
	}

	@Test
	public void routesAreListedAndTheirStopsMapped() throws Exception {
		AccountBusRoutes routes = start(AccountBusRoutes.class, click(accountInfo(SAM), "Bus Info"));
		ListView list = (ListView) routes.findViewById(R.id.list);
		assertEquals("123 Orchard Lane, Sample Valley, UT 84003\nBus\n12\nPick up\n7:05 AM\nDrop off\n3:10 PM\n"
				+ "Orchard Lane and 2nd North\nRoute 12 - North Loop\n", screenText(list.getChildAt(0)));
		assertTrue(screenText(list.getChildAt(1)).contains("300 Maple Avenue, Sample Valley, UT 84003\nBus\n4\n"));

		final GoogleMap map = mapOf(routes);
		Marker orchard = map.getMarkers().get(0);
		// The marker's snippet is the stop address, and its position is the shadowed coordinate.
		assertEquals("123 Orchard Lane, Sample Valley, UT 84003 40.3931,-111.8455", orchard.getSnippet() + " "
				+ orchard.getPosition().latitude + "," + orchard.getPosition().longitude);
		// the camera is fitted to the stops once the view is laid out
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A zoom above 2 shows the camera has been fitted to the stops.
				return map.getCameraPosition().zoom > 2;
			}
		});
		// 40.3906 lies midway between 40.3931 and 40.3880, which gives 40.39055, within the 0.001
		// tolerance.
		assertEquals(40.3906, map.getCameraPosition().target.latitude, 0.001);
	}

	@Test
	public void aRowShowsItsStopOrWithoutPlayServicesOpensTheAddress() throws Exception {
		AccountInfo info = accountInfo(SAM);
		AccountBusRoutes routes = start(AccountBusRoutes.class, click(info, "Bus Info"));
		GoogleMap map = mapOf(routes);
		ListView list = (ListView) routes.findViewById(R.id.list);
		// Row 1 is the Maple Avenue stop, matching marker 1.
		list.performItemClick(null, 1, 1);
		Marker maple = map.getMarkers().get(1);
		assertTrue(maple.isInfoWindowShown());
		assertEquals(maple.getPosition(), map.getCameraPosition().target);
		assertTrue(map.getCameraPosition().zoom >= 14);
		assertEquals("300 Maple Avenue, Sample Valley, UT 84003",
				((TextView) map.getInfoWindowAdapter().getInfoContents(maple).findViewById(R.id.address)).getText().toString());
		map.getOnInfoWindowClickListener().onInfoWindowClick(maple);
		// The geo URI carries the address percent-encoded, with spaces as %20 and the comma as
		// %2C.
		assertEquals("geo:0,0?q=300%20Maple%20Avenue%2C%20Sample%20Valley%2C%20UT%2084003", nextStarted(routes).getData().toString());

		// The status is static, so the finally block restores SUCCESS for the tests that follow.
		GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
		try {
			routes = start(AccountBusRoutes.class, click(info, "Bus Info"));
			// The map fragment is still there, but its view is hidden.
			assertEquals(View.GONE, routes.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
			list = (ListView) routes.findViewById(R.id.list);
			// Row 0 is the Orchard Lane stop.
			list.performItemClick(null, 0, 0);
			Intent view = nextStarted(routes);
			assertEquals(Intent.ACTION_VIEW + " geo:0,0?q=123%20Orchard%20Lane%2C%20Sample%20Valley%2C%20UT%2084003",
					view.getAction() + " " + view.getData());
		} finally {
			GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
		}
	}
}
