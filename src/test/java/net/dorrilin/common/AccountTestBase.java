package net.dorrilin.common;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Signed in as parent1 (the settings a login leaves); walks the account screens through their views. */
public abstract class AccountTestBase extends ServerTestBase {
	protected static final int PAT = 5001, SAM = 5101, ALEX = 5102;

	@Before
	public void signIn() {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.setAuthToken("tok-sv-parent1");
		PLUtil.setMyAccountID(PAT);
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

	protected static ListView listOf(Activity a) throws Exception {
		waitForContent(a);
		return (ListView) a.findViewById(android.R.id.list);
	}

	protected static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	/** Clicks the row (or view) showing text; returns the intent it started. */
	protected static Intent click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no row " + text, v);
		(v.isClickable() ? v : (View) v.getParent()).performClick();
		return next(a);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The visible texts under v, each followed by "|". */
	protected static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	protected static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return b.toString();
	}

	protected static Intent clickItem(Activity a, ListView list, String text) {
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (texts(list.getAdapter().getView(p, null, list)).startsWith(text + "|")) {
				list.performItemClick(null, p, list.getAdapter().getItemId(p));
				return next(a);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The texts of the last dialog, or "" when it is not showing. */
	protected static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}
}
