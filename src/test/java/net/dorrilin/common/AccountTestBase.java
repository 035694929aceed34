package net.dorrilin.common;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Signs in as parent1 (as a login leaves the settings) and walks the account screens by their views. */
public abstract class AccountTestBase extends ServerTestBase {
	protected static final int SAM = 5101;

	@Before
	public void signIn() {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.setAuthToken("tok-sv-parent1");
		PLUtil.setMyAccountID(5001);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the activity's R.id.switcher shows its content. */
	protected static void waitForContent(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewSwitcher) a.findViewById(R.id.switcher)).getDisplayedChild() == 1;
			}
		});
	}

	protected static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	/** Clicks the first view under root whose text1 (or own text) starts with text, and returns what it started. */
	protected static Intent click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no row " + text, v);
		v.performClick();
		return next(a);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
			return v.isClickable() ? v : (View) v.getParent();
		}
		if (v instanceof ViewGroup && !(v instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The list's rows as text: header text, or text1 of a row. */
	protected static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(android.R.id.text1);
			b.append(t.getText()).append('|');
		}
		return b.toString();
	}

	protected static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(android.R.id.text1);
			if (t.getText().toString().equals(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	protected static Intent clickItem(Activity a, ListView list, String text) {
		int p = position(list, text);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
		return next(a);
	}

	protected static Intent accountInfo(int accountID) {
		return new Intent().putExtra("accountID", accountID);
	}
}
