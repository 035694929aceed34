/*
 * Drives the community stream screen through StreamTestBase's helpers (following everything,
 * starting or opening the screen, waiting for loads and for stored cards) and checks paging,
 * refresh, stored cards, deleted messages, the empty text, school names, cancelled requests and
 * receiver cleanup. To hold one request open, hangingRequest points the api_server setting at a
 * socket that never answers; answerFromServer later answers that held request by relaying it to
 * the restored server. The settings and the database are shared between helpers and tests, so
 * hangingRequest must put the old server back before the test continues.
 */
package com.belririx.rmb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The community stream's pages, stored cards and refresh. */
public class CommunityStreamTest extends StreamTestBase {

	@Test
	public void pagesOfCardsUntilTheEndThenRefresh() throws Exception {
		followAll();
		start();
		// The first page's size is kept so the refresh at the end can be checked to bring the list
		// back to one page.
		int firstPage = list.getAdapter().getCount();
		Set<StreamItem.Type> types = EnumSet.noneOf(StreamItem.Type.class);
		for (int i = 0; i < firstPage; i++) {
			types.add(((StreamItem) list.getAdapter().getItem(i)).getType());
			// A null convertView makes the adapter build a fresh card view for each position.
			TextView subtitle = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.card_subtitle);
			assertTrue(subtitle.getText().length() > 0);
		}
		assertEquals(EnumSet.allOf(StreamItem.Type.class), types);

		int count;
		// Scroll until the count stops growing; the 50 cap ends the loop if paging never stops.
		do {
			count = list.getAdapter().getCount();
			scrollToEnd();
		} while (list.getAdapter().getCount() > count && count < 50);
		// TreeSet.add returns false for an id already seen, so a page loaded twice fails with
		// "repeated".
		Set<String> ids = new TreeSet<String>();
		for (int i = 0; i < count; i++)
			assertTrue("repeated", ids.add(((StreamItem) list.getAdapter().getItem(i)).getId()));
		// 2 statuses, 12 feed entries, 5 media, 6 events, 5 messages and 5 alerts
		assertEquals(35, count);

		shadowOf(stream).clickMenuItem(R.id.ab_refresh);
		waitLoaded();
		assertEquals(firstPage, list.getAdapter().getCount());
	}

	@Test
	public void storedCardsShowAtOnceWhileThePageLoads() throws Exception {
		followAll();
		start();
		final int shown = list.getAdapter().getCount();
		waitStored(shown);

		// Port 0 binds any free port, and nothing accepts on it, so the page request stays pending
		// while the stored cards are shown.
		ServerSocket silent = new ServerSocket(0);
		PLUtil.addSetting("api_server", "http://127.0.0.1:" + silent.getLocalPort());
		open();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == shown;
			}
		});
		// each stored card keeps its group, so every type is back
		Set<StreamItem.Type> types = EnumSet.noneOf(StreamItem.Type.class);
		for (int i = 0; i < shown; i++)
			types.add(((StreamItem) list.getAdapter().getItem(i)).getType());
		assertEquals(EnumSet.allOf(StreamItem.Type.class), types);
		assertTrue(stream.findViewById(R.id.loading_bar).isShown());
		// Closing the socket makes the pending request fail, so the page never arrives, as when
		// offline.
		silent.close();
		waitLoaded();
		// no page came, as when offline: the stored cards stay shown and stored
		assertEquals(shown, list.getAdapter().getCount());
		assertEquals(shown, db().getStreamItems().countOf());
	}

	@Test
	public void messagesDeletedHereAreLeftOut() throws Exception {
		followAll();
		start();
		assertTrue(position("messages - 8003") >= 0);
		waitStored(list.getAdapter().getCount());
		ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		// Marks message 8003 as deleted straight in the table, the way the stream reads it, so the
		// next refresh must leave it out while other cards stay.
		db().getWritableDatabase().update("InboxMessage", deleted, "_id = ?", new String[] { "8003" });

		shadowOf(stream).clickMenuItem(R.id.ab_refresh);
		waitLoaded();
		assertEquals(-1, position("messages - 8003"));
		assertTrue(position("media - 7001") >= 0);
	}

	@Test
	public void nothingToShowGivesTheNoItemsText() throws Exception {
		PLUtil.setVirtualHost("hillcrest.portal.example");
		start();
		assertEquals(0, list.getAdapter().getCount());
		TextView empty = (TextView) stream.findViewById(R.id.empty);
		assertTrue(empty.isShown());
		assertEquals(stream.getString(R.string.no_stream_items), empty.getText().toString());
	}

	@Test
	public void cardsNameTheirSchoolOnceTheSchoolsAreStoredAgain() throws Exception {
		followAll();
		// With the Organization table emptied, the status card finds no school and its title is
		// empty.
		db().getOrganizations().deleteBuilder().delete();
		start();
		TextView title = (TextView) card(status("Late Start")).findViewById(R.id.card_title);
		assertEquals("", title.getText().toString());

		// fetchAllFromServer stores the schools and empties StreamItem's cache, so the refreshed
		// card looks its school up again.
		Organization.fetchAllFromServer(db());
		shadowOf(stream).clickMenuItem(R.id.ab_refresh);
		waitLoaded();
		title = (TextView) card(status("Late Start")).findViewById(R.id.card_title);
		assertEquals("Maple Elementary", title.getText().toString());
	}

	@Test
	public void aCancelledLoadsLateAnswerKeepsTheStoredCards() throws Exception {
		followAll();
		start();
		final int shown = list.getAdapter().getCount();
		waitStored(shown);

		// A refresh whose answer hangs, cancelled by a second refresh that the server answers.
		Socket hanging = hangingRequest(new Runnable() {
			public void run() {
				shadowOf(stream).clickMenuItem(R.id.ab_refresh);
			}
		});
		// This second refresh goes to the restored server while the first one's request is still
		// held on the socket.
		shadowOf(stream).clickMenuItem(R.id.ab_refresh);
		waitLoaded();
		waitStored(shown);

		// Closing the held socket lets the cancelled first refresh finish late; once no background
		// task runs, the stored cards must be unchanged.
		hanging.close();
		waitBackgroundDone();
		assertEquals(shown, db().getStreamItems().countOf());
	}

	@Test
	public void aNextPageCancelledByARefreshSkipsNoPage() throws Exception {
		followAll();
		start();

		// The second page's request hangs; a refresh cancels it, and its answer comes after the refresh's.
		Socket hanging = hangingRequest(new Runnable() {
			public void run() {
				// Selecting the last row asks for the next page, and idling the main looper sends
				// that request before the socket accepts it.
				list.setSelection(list.getAdapter().getCount() - 1);
				shadowOf(Looper.getMainLooper()).idle();
			}
		});
		shadowOf(stream).clickMenuItem(R.id.ab_refresh);
		waitLoaded();
		// The held second page is answered only after the refresh, and paging must still reach all
		// 35 cards.
		answerFromServer(hanging);
		waitBackgroundDone();

		int count;
		do {
			count = list.getAdapter().getCount();
			scrollToEnd();
		} while (list.getAdapter().getCount() > count && count < 50);
		assertEquals(35, count);
	}

	/** Takes the step with the server setting on a silent socket; returns the app's request held there. */
	private static Socket hangingRequest(Runnable step) throws Exception {
		String server = PLUtil.getSetting("api_server");
		ServerSocket silent = new ServerSocket(0);
		PLUtil.addSetting("api_server", "http://127.0.0.1:" + silent.getLocalPort());
		step.run();
		// After 15 seconds without a request, accept throws instead of blocking the test forever.
		silent.setSoTimeout(15000);
		Socket hanging = silent.accept();
		// Closing the listening socket leaves the accepted connection open; only new requests are
		// refused.
		silent.close();
		PLUtil.addSetting("api_server", server);
		return hanging;
	}

	private static void waitBackgroundDone() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
			}
		});
	}

	/** Answers the app's request waiting on the socket with the stand-in's answer to it. */
	private void answerFromServer(Socket app) throws Exception {
		BufferedReader request = new BufferedReader(new InputStreamReader(app.getInputStream(), "UTF-8"));
		// The request line reads like "GET /path HTTP/1.1", so index 1 is the path, which url()
		// turns into the server's full address.
		HttpURLConnection c = (HttpURLConnection) new URL(url(request.readLine().split(" ")[1])).openConnection();
		// Header lines are copied up to the blank line that ends them.
		for (String h = request.readLine(); !h.isEmpty(); h = request.readLine())
			c.setRequestProperty(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
		byte[] body = c.getInputStream().readAllBytes();
		// Content-Length and Connection: close tell the app exactly where the body ends.
		app.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		app.getOutputStream().write(body);
		app.close();
	}

	@Test
	public void aStatusCardWithoutOrganizationIDsOpensTheOrganizationScreen() throws Exception {
		// The status loses its orgIDs entry, leaving only directoryID 0, so tapping its status
		// area must open OrganizationInfo.
		restartServerWith("\"orgIDs\": [103], \"directoryID\": 0,", "\"directoryID\": 0,");
		followAll();
		start();
		Intent open = click(status("Late Start"), R.id.stream_org_status_rect);
		assertEquals(OrganizationInfo.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void aClosedStreamLeavesNoReceiverBehind() throws Exception {
		// LocalBroadcastManager keeps its registrations in this map; opening the stream adds one,
		// and destroying it must remove it.
		Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(PLApplication.getContext()), "mReceivers");
		int before = receivers.size();
		PLUtil.setVirtualHost("hillcrest.portal.example");
		ActivityController<CommunityStream> c = open();
		waitLoaded();
		assertEquals(before + 1, receivers.size());
		c.pause().stop().destroy();
		assertEquals(before, receivers.size());
	}
}
