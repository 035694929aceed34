package net.dorrilin.common;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Signed in as parent1 (the settings a login leaves); walks the account screens through their views, on a screen tall
 * enough that each list lays out all its rows.
 */
@Config(qualifiers = "h2000dp")
public abstract class AccountTestBase extends ServerTestBase {
	protected static final int PAT = 5001, SAM = 5101, ALEX = 5102;

	@Before
	public void signIn() {
		signInAsParent1();
	}

	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** No receiver or database helper of a screen outlives the test. */
	@After
	public void closeScreens() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).pause().stop().destroy();
		}
		started.clear();
	}

	/** AccountInfo as a directory list opens it, once shown. */
	protected static AccountInfo accountInfo(int accountID) throws Exception {
		AccountInfo info = start(AccountInfo.class, new Intent().putExtra("accountID", accountID));
		waitForContent(info);
		return info;
	}

	protected static void waitForContent(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewSwitcher) a.findViewById(R.id.switcher)).getDisplayedChild() == 1;
			}
		});
	}

	/** Day headers ("Sat, Dec 19, 2026") as DAY. */
	protected static String days(String rows) {
		return rows.replaceAll("[A-Z][a-z]{2}, [A-Z][a-z]{2} \\d+, \\d{4}\n", "DAY\n");
	}

	protected static ListView listOf(Activity a) throws Exception {
		waitForContent(a);
		return (ListView) a.findViewById(android.R.id.list);
	}

	protected static Intent clickItem(Activity a, ListView list, String text) {
		View v = viewWithText(list, text);
		assertNotNull("no row " + text, v);
		int p = list.getPositionForView(v);
		list.performItemClick(null, p, list.getAdapter().getItemId(p));
		return nextStarted(a);
	}
}
