/*
 * Stand-in (stubs/): a plain replacement for Google Play services, which no registry serves. It holds only the
 * members this project calls, so that its code runs; it draws no map and reaches no Google server.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/** Play services are taken as present; a test may set another status. */
	public static int status = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		return status;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services are unavailable (" + errorCode + ")").create();
	}
}
