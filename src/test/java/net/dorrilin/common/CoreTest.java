package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;

import org.junit.Test;

public class CoreTest extends ServerTestBase {

	@Test
	public void settingsGiveBackWhatWasStored() {
		PLUtil.addSetting("flag", true);
		PLUtil.addSetting("count", 3);
		PLUtil.addSetting("text", "hello");
		PLUtil.addSetting("news_selected", new TreeSet<Integer>(Arrays.asList(7, 2)));

		assertTrue(PLUtil.<Boolean>getSetting("flag", false));
		assertEquals(3, (int) PLUtil.getSetting("count", 0));
		assertEquals("hello", PLUtil.getSetting("text", ""));
		// A stored set comes back as the list the stream's selection getters hand on.
		assertEquals(Arrays.asList(2, 7), PLUtil.getSelectedFeedIDs(1));
		assertEquals(Arrays.asList(), PLUtil.getSelectedFeedIDs(2));
		assertNull(PLUtil.<List<Integer>>getSetting("orgsWithNews"));
		assertEquals("fallback", PLUtil.getSetting("missing", "fallback"));
	}

	@Test
	public void updateTimesAreKeptByResourceAndParts() {
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 5));
		PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, 5);
		assertFalse(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 5));
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 6));
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, 5));
		PLUtil.clearUpdatedTime(PLUtil.Resource.DIRECTORY, 5);
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, 5));
	}

	@Test
	public void accountIsFetchedSavedAndThenReadFromTheDatabase() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.setAuthToken("tok-sv-parent1");
		PLUtil.setMyAccountID(5001);

		Account account = Account.loadAccount(5101);
		assertEquals("Sam Student", account.getName());
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			assertEquals("Sam Student", db.getAccounts().queryForId(5101).getName());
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
