package net.dorrilin.common;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import android.location.Address;
import android.location.Geocoder;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** J13: the bus routes are listed and their stops, geocoded, put on the map. */
@Config(shadows = AccountBusRoutesTest.StopGeocoder.class)
public class AccountBusRoutesTest extends AccountTestBase {

	/** The platform geocoder, answering for the two stops of the data file. */
	@Implements(Geocoder.class)
	public static class StopGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			List<Address> found = new ArrayList<Address>();
			Address a = new Address(Locale.US);
			if (name.startsWith("123 Orchard Lane")) {
				a.setLatitude(40.3931);
				a.setLongitude(-111.8455);
				found.add(a);
			} else if (name.startsWith("300 Maple Avenue")) {
				a.setLatitude(40.3880);
				a.setLongitude(-111.8400);
				found.add(a);
			}
			return found;
		}
	}

	@Test
	public void routesAreListedAndTheirStopsMapped() throws Exception {
		AccountInfo info = start(AccountInfo.class, accountInfo(SAM));
		waitForContent(info);
		AccountBusRoutes routes = start(AccountBusRoutes.class, click(info, "Bus Info"));
		ListView list = (ListView) routes.findViewById(R.id.list);
		System.out.println(list.getAdapter().getCount() + " " + AccountEditDeliveryAddressTest.texts(list.getAdapter().getView(0, null, list)));
		final GoogleMap map = ((SupportMapFragment) routes.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().size() == 2;
			}
		});
		for (Marker m : map.getMarkers()) System.out.println(m.getSnippet() + " " + m.getPosition().latitude);
		System.out.println(map.getCameraPosition().target.latitude + " " + map.getCameraPosition().zoom);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println(map.getCameraPosition().target.latitude + " " + map.getCameraPosition().zoom);
	}
}
