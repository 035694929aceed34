/*
 * Shows a list of bus routes passed in the launching intent and, when Google Play services are
 * available, pins each route's address on a map. onCreate builds the list, collects every
 * non-empty address and starts GeocodeAsyncTask, whose result becomes red markers that are then
 * fitted into view. Markers are linked back to routes only by comparing the marker snippet with
 * the route's "address" string. That link drives list taps, info windows and list scrolling.
 * Without Play services the map is hidden and a tap hands the address to PLUtil.viewAddress
 * instead.
 */
package net.dorrilin.common;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

public class AccountBusRoutes extends PLActivity implements GoogleMap.OnInfoWindowClickListener {

	private int									playServicesStatus;
	/**
	 * Set once in onCreate; when false, markers, addressesToGeocode and geocoder are never
	 * created, and the map is never initialized there.
	 */
	private boolean								hasGooglePlayServices;

	private ListView							listView;

	private GoogleMap							map;
	/**
	 * Filled only by GeocodeAsyncTask.onPostExecute; each marker's snippet is the raw address
	 * string, which serves as its key.
	 */
	private List<Marker>						markers;
	private List<String>						addressesToGeocode;
	private Geocoder							geocoder;

	private SupportMapFragment					supportMapFragment;

	private List<Map<String, String>>			busRoutes;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bus_routes);

		// Unchecked cast: each element is expected to map keys such as "address", "busID",
		// "pickUpTime", "dropOffTime", "stopDescription" and "routeDescription" to strings.
		busRoutes = (List<Map<String, String>>)getIntent().getSerializableExtra("busRoutes");

		setTitle(R.string.Bus_Info);

		hasGooglePlayServices = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);

		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(new BusRouteListAdapter(busRoutes));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				@SuppressWarnings("unchecked")
				Map<String, String> busRoute = (Map<String, String>)parent.getItemAtPosition(position);

				if (hasGooglePlayServices)
				{
					for (Marker marker : markers)
					{
						// All markers are scanned, so if two routes share an address each match
						// moves the camera and opens its window in turn. A route whose address was
						// never geocoded matches nothing, and the tap does nothing.
						if (marker.getSnippet().equals(busRoute.get("address")))
						{
							// Zoom is raised to at least 14 but never lowered: at zoom 10 the
							// camera goes to 14, at 16 it stays at 16; the move is animated over
							// 500 ms.
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
									Math.max(map.getCameraPosition().zoom, 14)), 500, null);
							marker.showInfoWindow();
						}
					}
				}
				else
					PLUtil.viewAddress(busRoute.get("address"), null, AccountBusRoutes.this);
			}
		});

		if (hasGooglePlayServices)
		{
			markers = new ArrayList<Marker>();
			addressesToGeocode = new ArrayList<String>();
			geocoder = new Geocoder(this);

			initializeMap();

			for (Map<String, String> map : busRoutes)
			{
				String address = map.get("address");

				// Only addresses that pass validateString are geocoded, so routes without one get
				// no marker.
				if (PLUtil.validateString(address))
					addressesToGeocode.add(address);
			}

			addTask(new GeocodeAsyncTask().execute());
		}
		else
			getSupportFragmentManager().findFragmentById(R.id.map).getView().setVisibility(View.GONE);
	}

	@Override
	protected void onResume()
	{
		setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
		super.onResume();
	}

	// Map functions
	private void initializeMap()
	{
		supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap may return null, in which case listener and camera setup are skipped;
		// GeocodeAsyncTask checks map before adding markers.
		map = supportMapFragment.getMap();

		if (map != null)
		{
			// Tapping a marker's window then calls onInfoWindowClick, which opens that marker's
			// address.
			map.setOnInfoWindowClickListener(this);
			map.setInfoWindowAdapter(new CustomWindowAdapter());
			map.setMyLocationEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(false);

			// Set map to show the entire US
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.833322799504, -98.583068847656), 2));
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker)
	{
		PLUtil.viewAddress(marker.getSnippet(), null, this);
	}

	private void setPlayServicesStatus(int status)
	{
		// initializeMap reruns only when the status moves into SUCCESS from a different stored
		// value; a repeated SUCCESS does nothing.
		if ((status == ConnectionResult.SUCCESS) && (playServicesStatus != ConnectionResult.SUCCESS))
			initializeMap();

		playServicesStatus = status;

		// Any non-success status shows the Play services error dialog with request code 0, and
		// this happens again on each resume while the status persists.
		if (playServicesStatus != ConnectionResult.SUCCESS)
			GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 0).show();
	}

	/**
	 * The result is a raw List: null after any IOException, otherwise one map per geocoded address
	 * holding its "address" string and its "coordinate" LatLng.
	 */
	private class GeocodeAsyncTask extends AsyncTask<Void, Void, List>
	{
		@SuppressWarnings("unchecked")
		@Override
		protected List doInBackground(Void... params)
		{
			List list = new ArrayList();

			for (String address : addressesToGeocode)
			{
				try
				{
					// Up to 10 candidates are requested, but only the first is used; an address
					// with no candidates is skipped silently.
					List<Address> foundAddresses = geocoder.getFromLocationName(address, 10);
					if (foundAddresses.size() > 0)
					{
						Address foundAddress = foundAddresses.get(0);
						Map map = new HashMap();
						map.put("address", address);
						map.put("coordinate", new LatLng(foundAddress.getLatitude(), foundAddress.getLongitude()));

						list.add(map);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					list = null; // Set to null so onPostExecute will know we have an error
					// One IOException ends the loop, so later addresses are never tried and no
					// markers are placed, even for addresses already found.
					break;
				}
			}

			return list;
		}

		@Override
		protected void onPostExecute(List list)
		{
			if (list == null)
			{
				PLUtil.getAlertDialogBuilder(AccountBusRoutes.this)
				.setMessage("Error retrieving address coordinates from Google. Rebooting your device may solve the issue.")
				.setPositiveButton(R.string.ok, null).show();
			}
			// Without a map from the fragment yet there is nothing to put the markers on.
			else if (AccountBusRoutes.this.map != null)
			{
				for (Object obj : list)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map)obj;

					Marker marker = AccountBusRoutes.this.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_red))
							.snippet((String)map.get("address"))
							.position((LatLng)map.get("coordinate")));
					markers.add(marker);
				}

				// Fitting is queued on the fragment's view with post, so it runs after the markers
				// are added and after the work already queued on that view.
				supportMapFragment.getView().post(new Runnable() {
					@Override
					public void run()
					{
						PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
					}
				});
			}
		}
	}

	/**
	 * Inflates one callout view in its constructor and reuses it for every marker, rewriting only
	 * the address text on each call.
	 */
	private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private View infoView;

		CustomWindowAdapter()
		{
			infoView = getLayoutInflater().inflate(R.layout.bus_route_map_callout, null);
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			// Update list view scroll position
			for (int x = 0; x < busRoutes.size(); x++)
			{
				@SuppressWarnings("unchecked")
				Map<String, String> busRoute = ((Map<String, String>)listView.getItemAtPosition(x));

				// Each row whose address equals the marker's snippet gets a scroll request. The
				// loop is bounded by busRoutes.size() because the list adapter was built on that
				// same list.
				if (PLUtil.validateString(busRoute.get("address")) && busRoute.get("address").equals(marker.getSnippet()))
				{
					listView.smoothScrollToPosition(x);
				}
			}

			// Update the contents
			TextView address = (TextView)infoView.findViewById(R.id.address);
			address.setText(marker.getSnippet());

			return infoView;
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			// Returning null here makes the map draw its default frame around the view from
			// getInfoContents.
			return null; // Use default frame, only override contents
		}
	}

	/**
	 * Binds each route map to a bus_route row; resource id 0 goes to the parent because getView
	 * inflates rows itself.
	 */
	private class BusRouteListAdapter extends ArrayAdapter<Map<String, String>>
	{
		private BusRouteListAdapter(List<Map<String, String>> busRoutes)
		{
			super(AccountBusRoutes.this, 0, busRoutes);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			Map<String, String> busRoute = getItem(position);

			if (row == null)
				row = PLUtil.inflate(R.layout.bus_route, parent);

			// For the bus, pick-up and drop-off fields, the label string is passed as the line-one
			// style (gray, size 14) and the route value as the line-two style (black, size 18).
			int line1Color = Color.GRAY;
			int line2Color = Color.BLACK;
			int line1Size = 14;
			int line2Size = 18;

			// Address
			if (PLUtil.validateString(busRoute.get("address")))
				((TextView)row.findViewById(R.id.address)).setText(busRoute.get("address"));

			if (PLUtil.validateString(busRoute.get("busID")))
				((TextView)row.findViewById(R.id.busNumber)).setText(PLUtil.apply2LineStyle(AccountBusRoutes.this.getString(R.string.Bus),
						busRoute.get("busID"), line1Color, line2Color, line1Size, line2Size));

			if (PLUtil.validateString(busRoute.get("pickUpTime")))
				((TextView)row.findViewById(R.id.pickupTime)).setText(PLUtil.apply2LineStyle(AccountBusRoutes.this.getString(R.string.Pick_up),
						busRoute.get("pickUpTime"), line1Color, line2Color, line1Size, line2Size));

			if (PLUtil.validateString(busRoute.get("dropOffTime")))
				((TextView)row.findViewById(R.id.dropoffTime)).setText(PLUtil.apply2LineStyle(AccountBusRoutes.this.getString(R.string.Drop_off),
						busRoute.get("dropOffTime"), line1Color, line2Color, line1Size, line2Size));

			if (PLUtil.validateString(busRoute.get("stopDescription")))
				((TextView)row.findViewById(R.id.stopDescription)).setText(busRoute.get("stopDescription"));

			if (PLUtil.validateString(busRoute.get("routeDescription")))
				((TextView)row.findViewById(R.id.routeDescription)).setText(busRoute.get("routeDescription"));

			return row;
		}
	}
}
