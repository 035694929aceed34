package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;

import org.json.JSONObject;
import org.junit.Test;

public class CoreTest extends ServerTestBase {

	@Test
	public void accountIsFetchedSavedAndThenReadFromTheDatabase() throws Exception {
		signInAsParent1();

		Account account = Account.loadAccount(5101);
		assertEquals("Sam Student", account.getName());
		// A first account whose JSON lists no organizations is saved with none.
		assertEquals(0, Account.saveAccount(new JSONObject("{id: 5109, name: 'Robin Roe'}")).getOrganizationIDs().size());
		Account.loadAccount(5001);
		Data db = db();
		try {
			assertEquals("Sam Student", db.getAccounts().queryForId(5101).getName());
			assertEquals("-111.8455", db.getDeliveryAddresses().queryForId(804).getLongitude());
		} finally {
			OpenHelperManager.releaseHelper();
		}

		// Fresh: comes from the database, the server is not asked again.
		server.stop();
		assertEquals("Sam Student", Account.loadAccount(5101).getName());
		// Another user's token may not see it.
		PLUtil.clearUpdatedTime(PLUtil.Resource.ACCOUNT, 5101);
		assertNull(Account.loadAccount(5101));
	}
}
