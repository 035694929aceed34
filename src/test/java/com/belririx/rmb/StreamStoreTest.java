package com.belririx.rmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.StreamItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StreamStoreTest extends ServerTestBase {

	@Test
	public void aStreamPageIsStoredAndReadBack() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.addSetting("news_selected", new HashSet<Integer>(Arrays.asList(401, 402)));
		PLUtil.addSetting("calendars_selected_native", new HashSet<Integer>(Arrays.asList(501)));
		PLUtil.addSetting("media_sources_selected", new HashSet<Integer>(Arrays.asList(601)));
		JSONObject stream = Api.StreamGetPage(null, null);
		JSONArray items = stream.getJSONArray("items");
		assertTrue(items.length() > 0);

		List<StreamItem> page = new ArrayList<StreamItem>();
		Set<String> groups = new HashSet<String>();
		for (int i = 0; i < items.length(); i++) {
			StreamItem item = StreamItem.fromJson(items.getJSONObject(i), stream);
			page.add(item);
			groups.add(item.getGroup());
		}
		assertTrue(groups.size() > 1);
		final StreamItem.CreateOrUpdateTask task = new StreamItem.CreateOrUpdateTask(page, stream);
		task.execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return task.getStatus() == AsyncTask.Status.FINISHED;
			}
		});

		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			List<StreamItem> stored = db.getStreamItems().queryForAll();
			assertEquals(page.size(), stored.size());
			Set<String> storedGroups = new HashSet<String>();
			for (StreamItem item : stored) {
				storedGroups.add(item.getGroup());
			}
			assertEquals(groups, storedGroups);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
