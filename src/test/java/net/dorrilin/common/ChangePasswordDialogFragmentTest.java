package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.content.DialogInterface;
import android.widget.TextView;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordDialogFragmentTest extends ServerTestBase {

	@Test
	public void explore() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.setAuthToken("tok-sv-parent1");
		PLActivity host = Robolectric.buildActivity(PLActivity.class).setup().get();
		final ChangePasswordDialogFragment f = new ChangePasswordDialogFragment();
		f.show(host.getSupportFragmentManager(), "pw");
		waitFor(new Callable<Boolean>() { public Boolean call() { return f.getDialog() != null && f.getDialog().isShowing(); } });
		AlertDialog d = (AlertDialog) f.getDialog();
		((TextView) d.findViewById(R.id.current)).setText("secret1");
		((TextView) d.findViewById(R.id.updated)).setText("newpass1");
		((TextView) d.findViewById(R.id.confirm)).setText("newpass1");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() { public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; } });
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " showing " + f.getDialog());
	}
}
