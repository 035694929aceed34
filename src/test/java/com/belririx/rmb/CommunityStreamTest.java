package com.belririx.rmb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.Lists;

import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.model.StreamItem;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J4: the community stream's pages, cache and refresh. */
public class CommunityStreamTest extends ServerTestBase {
	CommunityStream stream;
	ListView list;

	/** A district whose every source is followed (as SourceSelection stores them), signed in as parent1. */
	static void followAll() {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.addSetting("news_selected", Arrays.asList(401, 402, 404, 405));
		PLUtil.addSetting("sports_selected", Arrays.asList(403, 406));
		PLUtil.addSetting("calendars_selected_native", Arrays.asList(501, 502, 503, 506));
		PLUtil.addSetting("media_sources_selected", Arrays.asList(601, 602, 603, 604));
		PLUtil.addSetting("inbox_following", Arrays.asList(101, 102, 103));
		PLUtil.setAuthToken("tok-sv-parent1");
		PLUtil.setMyAccountID(5001);
	}

	void start() throws Exception {
		stream = Robolectric.buildActivity(CommunityStream.class).setup().get();
		list = (ListView) stream.findViewById(R.id.stream_list_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !loading();
			}
		});
	}

	boolean loading() {
		ViewFlipper flipper = (ViewFlipper) stream.findViewById(R.id.stream);
		return flipper.getCurrentView().getId() == R.id.loading_overlay
				|| stream.findViewById(R.id.loading_bar).getVisibility() == View.VISIBLE;
	}

	List<StreamItem> items() {
		List<StreamItem> items = Lists.newArrayList();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add((StreamItem) list.getAdapter().getItem(i));
		return items;
	}

	/** Scrolls to the last card, which asks for the next page, and waits for it. */
	void scrollToEnd() throws Exception {
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !loading();
			}
		});
	}

	@Test
	public void pagesOfCardsUntilTheEndThenRefresh() throws Exception {
		long t0=System.currentTimeMillis();followAll();
		start();System.out.println("T start "+(System.currentTimeMillis()-t0));
		List<StreamItem> first = items();
		Set<StreamItem.Type> types = EnumSet.noneOf(StreamItem.Type.class);
		for (int i = 0; i < first.size(); i++) {
			types.add(first.get(i).getType());
			View card = list.getAdapter().getView(i, null, list);
			assertTrue(((TextView) card.findViewById(R.id.card_subtitle)).getText().length() > 0);
		}
		assertEquals(EnumSet.allOf(StreamItem.Type.class), types);

		int count;
		do {
			count = list.getAdapter().getCount();
			scrollToEnd();System.out.println("T page "+(System.currentTimeMillis()-t0));
		} while (list.getAdapter().getCount() > count);
		Set<String> ids = new TreeSet<String>();
		for (StreamItem item : items())
			assertTrue("repeated " + item.getId(), ids.add(item.getId()));
		// 2 statuses, 12 feed entries, 5 media, 6 events, 5 messages and 5 alerts
		assertEquals(35, ids.size());

		System.out.println("T refresh "+(System.currentTimeMillis()-t0));
		new Thread(){public void run(){try{Thread.sleep(6000);}catch(Exception e){}
		for(java.util.Map.Entry<Thread,StackTraceElement[]> e:Thread.getAllStackTraces().entrySet()){System.out.println("TH "+e.getKey().getName());for(StackTraceElement el:e.getValue())System.out.println("    "+el);}}}.start();
		shadowOf(stream).clickMenuItem(R.id.ab_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !loading();
			}
		});
		System.out.println("T end "+(System.currentTimeMillis()-t0));
		assertEquals(first.size(), list.getAdapter().getCount());
	}
}
