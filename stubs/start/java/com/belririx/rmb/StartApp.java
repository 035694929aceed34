/*
 * The README's start command (not a test): starts the server stand-in with stubs/server/data.json and the launcher
 * under Robolectric, follows the screens it opens and prints what each shows. The properties start.district (search
 * text), start.user and start.password take it through the district chooser and the login.
 */
package com.belririx.rmb;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;

import net.dorrilin.common.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartApp extends ServerTestBase {

	@Override
	public void startServer() throws Exception {
		super.startServer();
		System.out.println("Server stand-in on http://127.0.0.1:" + server.getPort());
	}

	@Test
	public void start() throws Exception {
		Activity screen = show(Robolectric.buildActivity(SplashScreen.class).setup().get());
		screen = next(screen);
		String district = System.getProperty("start.district");
		if (screen instanceof ChooseDistrict && district != null) {
			final ChooseDistrict chooser = (ChooseDistrict) screen;
			((org.holoeverywhere.widget.EditText) chooser.findViewById(R.id.search_field)).setText(district);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return chooser.getListAdapter() != null;
				}
			});
			show(chooser);
			while (shadowOf(chooser).peekNextStartedActivity() == null) {
				@SuppressWarnings("unchecked")
				Map<String, String> row = (Map<String, String>) chooser.getListAdapter().getItem(0);
				System.out.println("-- picks " + row.get("name"));
				chooser.getListView().performItemClick(null, 0, 0);
				settle();
				if (row.containsKey("children")) {
					show(chooser);
				}
			}
			screen = next(chooser);
		}
		if (screen instanceof Login && System.getProperty("start.user") != null) {
			Login login = (Login) screen;
			((org.holoeverywhere.widget.EditText) login.findViewById(R.id.username)).setText(System.getProperty("start.user"));
			((org.holoeverywhere.widget.EditText) login.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
			System.out.println("-- logs in as " + System.getProperty("start.user"));
			viewWithText(login.getWindow().getDecorView(), login.getString(R.string.log_in)).performClick();
			settle();
			if (dialogText() != null) {
				System.out.println("[dialog]\n" + dialogText());
			}
			screen = next(login);
		}
	}

	/** Runs the main looper for a few seconds, so that the screen's background work shows. */
	private static void settle() throws Exception {
		final long end = System.currentTimeMillis() + 3000;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** Waits for the screen that the given one opens, starts it and shows it. */
	private static Activity next(final Activity from) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null || dialogText() != null
						|| System.currentTimeMillis() > end;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			if (dialogText() != null) {
				System.out.println("[dialog]\n" + dialogText());
			}
			return from;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return show(screen);
	}

	private static Activity show(Activity screen) {
		System.out.println("==== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		System.out.print(screenText(screen.getWindow().getDecorView()));
		return screen;
	}
}
