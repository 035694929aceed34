/*
 * Base login screen that sends a username and password through a background task calling the user
 * API and records the session when the reply is a JSON object. attemptLogin starts the task, and
 * the task shows a cancellable progress dialog while it runs. The task's result is either an error
 * string shown in a dialog, or a login object passed to processSuccessfulLogin, whose non-null
 * return is also shown as an error. usernameField and passwordField are never assigned here, so a
 * subclass must set them before attemptLogin is called.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.model.Data;

import org.acra.ACRA;
import org.apache.http.HttpException;
import org.apache.http.auth.InvalidCredentialsException;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONObject;

public class LoginBase extends PLActivity {
	protected EditText usernameField;
	protected EditText passwordField;
	protected ProgressDialog loadingDialog;
	protected BasicLoginTask basicLoginTask;
	/**
	 * When true, onCreateOptionsMenu leaves out the change-district item, so it must be set before
	 * the menu is built.
	 */
	protected boolean hideChangeDistrict = false;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login";
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The "hideBack" extra removes up/home navigation, for cases where there is nowhere to go
		// back to.
		if (getIntent().getBooleanExtra("hideBack", false)) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}

		// Created once and reused for every attempt; BasicLoginTask.onPreExecute shows it.
		loadingDialog = PLUtil.getProgressDialog(this, getString(R.string.logging_in), true);
	}

	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt the network call but stops onPostExecute from running
		// on a destroyed activity.
		if (basicLoginTask != null && basicLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			basicLoginTask.cancel(false);
		}
		// Dismissed so the dialog does not outlive the activity; clearing the listener first drops
		// its reference to the task.
		if (loadingDialog != null) {
			loadingDialog.setOnCancelListener(null);
			loadingDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (!hideChangeDistrict)
			menu.add(Menu.NONE, R.id.menu_change_district, Menu.NONE, R.string.change_district).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	protected void setupHeaderText() {
		// The header keeps its layout text unless an organization name validates.
		if (PLUtil.validateString(PLUtil.getOrgName())) {
			((TextView) findViewById(R.id.school_name)).setText(PLUtil.getOrgName());
		}
	}

	public void attemptLogin(View v) {
		String user = usernameField.getText().toString();
		String pass = passwordField.getText().toString();
		// Both fields must pass validateString, or an error dialog shows and no request is made.
		// Any earlier task is cancelled so its result is not delivered, and a new task is made
		// because an AsyncTask can execute only once.
		if (PLUtil.validateString(user) && PLUtil.validateString(pass)) {
			if (basicLoginTask != null) {
				basicLoginTask.cancel(false);
			}
			basicLoginTask = new BasicLoginTask();
			basicLoginTask.execute(user, pass);
		} else {
			showErrorDialog(getString(R.string.Please_provide_login_info));
		}
	}

	protected void showErrorDialog(String errorMessage) {
		// The loading dialog is closed first so the error is not left behind a spinner.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.error)
				.setMessage(errorMessage)
				.setNegativeButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Returns null on success; the caller shows any non-null return as an error. The account id,
	 * token (only when present), permissions and role types are all stored before the broadcast,
	 * so receivers see the new session state.
	 */
	protected String processSuccessfulLogin(JSONObject login) {
		// keep track of our user id for debugging purposes
		ACRA.getErrorReporter().putCustomData("loginID", login.optString("accountID"));

		PLUtil.setMyAccountID(login.optInt("accountID"));

		if (login.has("token")) {
			PLUtil.setAuthToken(login.optString("token"));
		}

		// set user permissions
		PLUtil.addPermissionsFromJson(login);

		PLUtil.addSetting("roleTypes", login.optString("roleTypes"));

		// Clear focus on edit fields
		passwordField.clearFocus();

		PLUtil.updateKeyboardVisibility(passwordField);

		// Notify others that login happened
		Intent i = new Intent(Constants.BROADCAST_LOG_IN);
		LocalBroadcastManager.getInstance(LoginBase.this).sendBroadcast(i);

		return null;
	}

	protected class BasicLoginTask extends AsyncTask<String, Void, Object> {

		@Override
		protected void onPreExecute() {
			// Backing out of or cancelling the dialog cancels the task without interrupting it.
			// onPostExecute then does not run, so no error dialog appears.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					BasicLoginTask.this.cancel(false);
				}
			});
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... params) {
			Object retval = null;
			try {
				// When the is_mcs resource flag is set, the virtual host must be reachable and the
				// organization's anonymous info is loaded before the user call. An unreachable
				// host returns a fixed English message that is shown as the error.
				if (PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs)) {
					//
					// we need a valid virtual host, so check this here
					//
					if (!PLUtil.isHostReachable(PLUtil.getVirtualHost())) {
						return "Unable to contact virtual host. Please check the host and try again.";
					}

					//
					// grab the anonymous info so we can start logging in
					//
					JSONObject org_anon_info = Api.OrganizationAnonymousInfoGet();
					Data.processOrgAnonInfo(org_anon_info);
				}

				// onPostExecute expects this to be a JSONObject, a String or null. If the task was
				// cancelled during the call, the result becomes an error string, and the login
				// name is stored only when the task was not cancelled.
				retval = Api.UserGet(params[0], params[1]);
				if (isCancelled()) {
					retval = getString(R.string.loading_error);
				} else {
					// stash the login name
					PLUtil.setLoginID(params[0]);
				}
			} catch (InvalidCredentialsException e) {
				retval = getString(R.string.invalid_login_info);
			} catch (HttpException e) {
				e.printStackTrace();
				retval = getString(R.string.loading_error);
			}

			return retval;
		}

		@Override
		protected void onPostExecute(Object result) {
			loadingDialog.dismiss();
			loadingDialog.setOnCancelListener(null);
			String errorMessage;
			// A null result means the call produced nothing usable and gets the generic error; a
			// String is an error message; anything else is cast to the login JSONObject.
			if (result == null) {
				errorMessage = getString(R.string.loading_error);
			} else if (result instanceof String) {
				errorMessage = (String) result;
			} else {
				errorMessage = processSuccessfulLogin((JSONObject) result);
			}
			if (errorMessage != null) {
				showErrorDialog(errorMessage);
			}
		}
	}
}
