/*
 * Sets up the login screen on top of LoginBase by assigning its inherited username and password
 * fields. It adds a menu action that returns to the district chooser and closes this screen. After
 * a successful login it saves the returned account and opens the community stream.
 */
package com.belririx.rmb;

import java.sql.SQLException;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.LoginBase;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Account;

import org.holoeverywhere.widget.EditText;
import org.json.JSONObject;

public class Login extends LoginBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		setupHeaderText();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_change_district) {
			startActivity(new Intent(this, ChooseDistrict.class));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the account that comes with the login, then opens the home screen.
	 */
	@Override
	protected String processSuccessfulLogin(JSONObject login) {
		// A null from the base means success. Any message it returns is passed back unchanged, and
		// nothing is stored or opened.
		String errorMessage = super.processSuccessfulLogin(login);
		if (errorMessage == null) {
			JSONObject jAccount = login.optJSONObject("account");
			// A login without an "account" object still opens the home screen.
			if (jAccount != null) {
				try {
					Account.saveAccount(jAccount);
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
					// When saving fails, the error message is returned and the home screen does
					// not open.
					return getString(R.string.loading_error);
				}
			}
			PLUtil.openHomeScreen(this);
			finish();
		}
		return errorMessage;
	}
}
