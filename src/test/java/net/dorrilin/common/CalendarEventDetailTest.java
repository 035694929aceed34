package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belririx.rmb.Api;

import net.dorrilin.common.model.StreamItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CalendarEventDetailTest extends ServerTestBase {

	/** Loads a stream page of the district's calendars and stores it as the stream screen does. */
	private void loadEvents() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.addSetting("calendars_selected_native", Arrays.asList(501, 502));
		final JSONObject[] page = new JSONObject[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				page[0] = Api.StreamGetPage(null, null);
			}
		});
		t.start();
		t.join();
		List<StreamItem> items = new ArrayList<StreamItem>();
		JSONArray jItems = page[0].optJSONArray("items");
		for (int i = 0; i < jItems.length(); i++)
			items.add(StreamItem.fromJson(jItems.optJSONObject(i), page[0]));
		final StreamItem.CreateOrUpdateTask task = new StreamItem.CreateOrUpdateTask(items, page[0]);
		task.execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return task.getStatus() == android.os.AsyncTask.Status.FINISHED;
			}
		});
	}

	@Test
	public void showsTheEventAndActsOnIt() throws Exception {
		loadEvents();
		PLUtil.addSetting("myEventsEnabled", true);
		CalendarEventDetail detail = Robolectric.buildActivity(CalendarEventDetail.class,
				new Intent().putExtra("eventID", "502-1")).setup().get();
		System.out.println("summary " + ((TextView) detail.findViewById(R.id.summary)).getText());
		System.out.println("time " + ((TextView) detail.findViewById(R.id.time)).getText());
		System.out.println("loc " + ((TextView) detail.findViewById(R.id.location)).getText());
		System.out.println("cal " + ((TextView) detail.findViewById(R.id.calendar_org)).getText());
		System.out.println("desc " + ((TextView) detail.findViewById(R.id.description)).getText());
		ViewGroup accounts = (ViewGroup) detail.findViewById(R.id.accountsList);
		System.out.println("accounts " + accounts.getChildCount() + " " + detail.findViewById(R.id.accountsHeader).getVisibility());
		System.out.println("devcal " + detail.findViewById(R.id.deviceCalendar).getVisibility());
		System.out.println("eval " + detail.findViewById(R.id.evaluateEvent).getVisibility());
		final int[] got = new int[1];
		PLUtil.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got[0]++;
			}
		}, "BROADCAST_MY_EVENTS_CHANGED");
		detail.findViewById(R.id.myEvents).performClick();
		System.out.println("myEvents " + PLUtil.getSetting("myEvents", "") + " " + got[0]);
		detail.findViewById(R.id.evaluateEvent).performClick();
		System.out.println("next " + shadowOf(detail).getNextStartedActivity());
		accounts.getChildAt(0).performClick();
		System.out.println("next " + shadowOf(detail).getNextStartedActivity());
		detail.findViewById(R.id.notes).performClick();
		System.out.println("next " + shadowOf(detail).getNextStartedActivity());

		CalendarEventDetail d2 = Robolectric.buildActivity(CalendarEventDetail.class,
				new Intent().putExtra("eventID", "501-2")).setup().get();
		ViewGroup docs = (ViewGroup) d2.findViewById(R.id.documentsList);
		docs.getChildAt(0).performClick();
		System.out.println("next " + shadowOf(d2).getNextStartedActivity().getExtras());
	}
}
