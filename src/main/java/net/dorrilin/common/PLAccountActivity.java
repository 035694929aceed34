package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewSwitcher;

import net.dorrilin.common.model.Account;

/**
 * Base for the screens about one account. It reads the int extra "accountID", loads that
 * Account (from the local cache while fresh, else from the server) on a background thread, and
 * then calls accountLoaded() on the UI thread, after the subclass's onCreate has finished. If the
 * account cannot be loaded an error is shown and accountLoaded() is not called.
 */
public abstract class PLAccountActivity extends PLActivity
{
	protected int accountID;
	protected Account account;
	/**
	 * The layout's R.id.switcher: child 0 loading, child 1 content. Found just before
	 * accountLoaded() runs, so subclasses may set their layout after super.onCreate.
	 */
	protected ViewSwitcher viewSwitcher;

	private LoadAccountTask loadAccountTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		accountID = getIntent().getIntExtra("accountID", 0);

		// onPostExecute is posted to the UI thread, so it runs only after the whole onCreate chain.
		loadAccountTask = new LoadAccountTask();
		loadAccountTask.execute(accountID);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (loadAccountTask != null)
			loadAccountTask.cancel(true);
	}

	/**
	 * Called on the UI thread once account holds the loaded account.
	 */
	protected abstract void accountLoaded();

	/**
	 * An intent for another account screen about the same account.
	 * @param cls the activity to start
	 * @return the intent, carrying "accountID"
	 */
	protected Intent getAccountIntent(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		intent.putExtra("accountID", accountID);
		return intent;
	}

	/**
	 * Shows the account's profile picture full screen (an android:onClick target of the account
	 * header).
	 */
	public void viewImage(View view)
	{
		if (account != null && PLUtil.validateString(account.getProfilePicUrl()))
		{
			PLUtil.viewImage(this, PLUtil.getCachedFile(account.getProfilePicUrl()));
		}
	}

	private class LoadAccountTask extends AsyncTask<Integer, Void, Account>
	{
		@Override
		protected Account doInBackground(Integer... params)
		{
			return Account.loadAccount(params[0]);
		}

		@Override
		protected void onPostExecute(Account result)
		{
			loadAccountTask = null;

			if (result == null)
			{
				showError(getString(R.string.unable_to_retrieve, "account information"));
			}
			else
			{
				account = result;
				viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
				accountLoaded();
			}
		}
	}
}
