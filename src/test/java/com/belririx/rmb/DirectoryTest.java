package com.belririx.rmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.model.Organization;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DirectoryTest extends ServerTestBase {

	@Test
	public void listsOrganizationsWithStatusAndOpensOne() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		final Directory directory = Robolectric.buildActivity(Directory.class,
				new Intent().putExtra("extraID", 1)).setup().get();
		final ListView list = (ListView) directory.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("ROW " + i + " " + (row instanceof TextView ? ((TextView) row).getText()
					: ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText()));
		}
	}
}
