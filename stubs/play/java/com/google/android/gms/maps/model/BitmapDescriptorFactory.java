/*
 * Stand-in (stubs/): a plain replacement for Google Play services, which no registry serves. It holds only the
 * members this project calls, so that its code runs; it draws no map and reaches no Google server.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
