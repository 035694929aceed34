package com.belririx.rmb;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the community stream of a district whose every source is followed. */
public abstract class StreamTestBase extends ServerTestBase {
	CommunityStream stream;
	ListView list;

	/**
	 * Lets the stream's saves end, then, as a new process would, empties StreamItem's static caches of
	 * stored sources; ServerTestBase.stopServer then drops the database helper (the activities here are
	 * not destroyed).
	 */
	@After
	public void letSavesEndAndClearCaches() throws Exception {
		if (list != null)
			waitStored(list.getAdapter().getCount());
		StreamItem.clearCache();
	}

	/**
	 * sample.portal.example with every source followed and the organizations stored, as
	 * SourceSelection leaves them, signed in as parent1 (as Login leaves it).
	 */
	void followAll() throws Exception {
		signInAsParent1();
		PLUtil.addSetting("news_selected", Arrays.asList(401, 402, 404, 405));
		PLUtil.addSetting("sports_selected", Arrays.asList(403, 406));
		PLUtil.addSetting("calendars_selected_native", Arrays.asList(501, 502, 503, 506));
		PLUtil.addSetting("media_sources_selected", Arrays.asList(601, 602, 603, 604));
		PLUtil.addSetting("inbox_following", Arrays.asList(101, 102, 103));
		Organization.fetchAllFromServer(db());
	}

	/** Opens the stream and waits for its first page. */
	void start() throws Exception {
		open();
		waitLoaded();
	}

	ActivityController<CommunityStream> open() {
		ActivityController<CommunityStream> c = Robolectric.buildActivity(CommunityStream.class).setup();
		stream = c.get();
		list = (ListView) stream.findViewById(R.id.stream_list_view);
		return c;
	}

	boolean loading() {
		ViewFlipper flipper = (ViewFlipper) stream.findViewById(R.id.stream);
		return flipper.getCurrentView().getId() == R.id.loading_overlay
				|| stream.findViewById(R.id.loading_bar).isShown();
	}

	void waitLoaded() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !loading();
			}
		});
	}

	/** Waits until n stream items are stored. */
	void waitStored(final long n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return db().getStreamItems().countOf() == n;
			}
		});
	}

	/** Scrolls to the last card, which asks for the next page, and waits for it. */
	void scrollToEnd() throws Exception {
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		waitLoaded();
	}

	int position(String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((StreamItem) list.getAdapter().getItem(i)).getId().equals(id))
				return i;
		return -1;
	}

	/** The id of the organization status card of that name. */
	String status(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StreamItem item = (StreamItem) list.getAdapter().getItem(i);
			if (item.isStatus() && name.equals(item.getDetail().optString("name")))
				return item.getId();
		}
		return null;
	}

	/** The card of the item, e.g. "messages - 8003", once its page has come. */
	View card(final String id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return position(id) >= 0;
			}
		});
		return list.getAdapter().getView(position(id), null, list);
	}

	/** Clicks the view of the item's card and returns the activity it started. */
	Intent click(String id, int viewID) throws Exception {
		card(id).findViewById(viewID).performClick();
		return shadowOf(stream).getNextStartedActivity();
	}
}
