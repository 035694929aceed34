package net.dorrilin.common;

import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Shadows;

/** J14: add and edit a phone, email or address. */
public class AccountEditDeliveryAddressTest extends AccountTestBase {

	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	@Test
	public void addAndEdit() throws Exception {
		final AccountInfo info = start(AccountInfo.class, accountInfo(5001));
		waitForContent(info);
		System.out.println(texts(info.findViewById(R.id.container)));
		final AccountEditDeliveryAddress edit = start(AccountEditDeliveryAddress.class, click(info, "Add phone"));
		waitForContent(edit);
		((EditText) edit.findViewById(R.id.row_text)).setText("801-555-0199");
		edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		waitFor(new Callable<Boolean>() { public Boolean call() { return edit.isFinishing(); }});
		System.out.println(ShadowDialog.getLatestDialog());
		waitFor(new Callable<Boolean>() { public Boolean call() { return texts(info.findViewById(R.id.container)).contains("0199"); }});
		System.out.println(texts(info.findViewById(R.id.container)));
	}
}
