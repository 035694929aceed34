package net.dorrilin.common;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StaffExploreTest extends ServerTestBase {

	static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) System.out.println(indent + v.getClass().getSimpleName() + " " + ((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
	}

	@Test
	public void explore() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		Data db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), Data.class);
		Organization.fetchAllFromServer(db);
		Organization o = db.getOrganizations().queryForId(102);
		final OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class,
				new Intent().putExtra("org", o).putExtra("directoryID", 1)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.findViewById(R.id.org_role_groups).getVisibility() == View.VISIBLE;
			}
		});
		dump(info.getWindow().getDecorView(), "");
		ViewGroup groups = (ViewGroup) info.findViewById(R.id.org_role_groups);
		groups.getChildAt(4).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		System.out.println(next + " " + next.getExtras());
		final OrganizationAccountList list = Robolectric.buildActivity(OrganizationAccountList.class, next).setup().get();
		final ListView lv = list.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		for (int i = 0; i < lv.getAdapter().getCount(); i++) dump(lv.getAdapter().getView(i, null, lv), "ROW ");
		System.out.println("menu " + list.action_menu);
		PLSearchView sv = (PLSearchView) list.action_menu.findItem(R.id.menu_search).getActionView();
		sv.setQuery("pat", false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 1;
			}
		});
		for (int i = 0; i < lv.getAdapter().getCount(); i++) dump(lv.getAdapter().getView(i, null, lv), "FROW ");
		shadowOf(lv).performItemClick(0);
		next = shadowOf(list).getNextStartedActivity();
		System.out.println(next + " " + next.getExtras());
		final AccountInfo ai = Robolectric.buildActivity(AccountInfo.class, next).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screenText(ai.getWindow().getDecorView()).contains("Phone") || dialogText() != null;
			}
		});
		System.out.println("DLG " + dialogText());
		dump(ai.getWindow().getDecorView(), "AI ");
		System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		final OrganizationAccountInfo oai = Robolectric.buildActivity(OrganizationAccountInfo.class,
				new Intent().putExtra("id", 6001).putExtra("name", "Dana Rivera").putExtra("accountTitle", "Math Teacher").putExtra("orgName", "SVHS")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return oai.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE;
			}
		});
		dump(oai.getWindow().getDecorView(), "OAI ");
		oai.findViewById(R.id.phone).performClick();
		System.out.println(shadowOf(oai).getNextStartedActivity());
		oai.findViewById(R.id.email).performClick();
		System.out.println(shadowOf(oai).getNextStartedActivity());
		ViewGroup ev = (ViewGroup) oai.findViewById(R.id.events);
		ev.getChildAt(0).performClick();
		Intent e = shadowOf(oai).getNextStartedActivity();
		System.out.println(e + " " + (e == null ? null : e.getExtras()));
		System.out.println(db.getCalendars().queryForAll());
	}
}
