package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.TextView;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class CustomLinkTest extends ServerTestBase {

	private static CustomLink open(String url, String title) {
		return Robolectric.buildActivity(CustomLink.class, new Intent().putExtra("url", url).putExtra("title", title)).setup().get();
	}

	private static WebViewFragment fragment(CustomLink link) {
		return (WebViewFragment) link.getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
	}

	/**
	 * The WebView is taken as the first child of the fragment's view, so the layout must keep it
	 * there.
	 */
	private static WebView browser(CustomLink link) {
		return (WebView) ((ViewGroup) fragment(link).getView()).getChildAt(0);
	}

	/**
	 * Registers an activity that handles ACTION_VIEW for application/pdf, so the app finds a PDF
	 * app; the activity itself is added only if not already present.
	 */
	private static void installPdfApp() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName reader = new ComponentName("com.example.pdf", "com.example.pdf.Reader");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("application/pdf");
		pm.addActivityIfNotPresent(reader);
		pm.addIntentFilterForActivity(reader, filter);
	}

	/** Waits until the PDF is handed to the PDF app, and checks the file handed over. */
	private static void assertOpenedAsPdf(final CustomLink link) throws Exception {
		// Finishing is the sign the hand-off happened; waitFor keeps idling the main looper so the
		// download can complete first.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return link.isFinishing();
			}
		});
		Intent view = shadowOf(link).getNextStartedActivity();
		// The intent points at a file path; its first four bytes are decoded as ISO-8859-1 so each
		// byte becomes exactly one character.
		byte[] pdf = Files.readAllBytes(new File(view.getData().getPath()).toPath());
		// Action, MIME type and file header are joined into one string so a single assertion shows
		// all three on failure.
		assertEquals(Intent.ACTION_VIEW + " application/pdf %PDF", view.getAction() + " " + view.getType() + " " + new String(pdf, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void loadsThePageWithItsLoginAndOpensAPdfLink() throws Exception {
		final CustomLink link = open(url("/static/schedule.txt"), "Schedule");
		assertEquals("Schedule", link.getTitle().toString());
		final WebView browser = browser(link);
		assertEquals(url("/static/schedule.txt"), shadowOf(browser).getLastLoadedUrl());

		// A one-element array lets the anonymous handler pass the entered login back out to the
		// test.
		final String[] login = new String[1];
		// The client's auth callback is called directly, as the WebView would, with a handler
		// whose useHttpAuthUsernamePassword returns false; the login dialog checked below is the
		// result.
		shadowOf(browser).getWebViewClient().onReceivedHttpAuthRequest(browser, new HttpAuthHandler() {
			@Override
			public boolean useHttpAuthUsernamePassword() {
				return false;
			}

			@Override
			public void proceed(String username, String password) {
				login[0] = username + "/" + password;
			}
		}, "docs.sample-valley.example", "Staff");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's message must name the host that asked for the login.
		assertTrue(((TextView) dialog.findViewById(R.id.login_message)).getText().toString().contains("docs.sample-valley.example"));
		((TextView) dialog.findViewById(R.id.login_username)).setText("parent1");
		((TextView) dialog.findViewById(R.id.login_password)).setText("secret1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog answers the handler only after the looper runs, so the test idles until
		// proceed has filled the array.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login[0] != null;
			}
		});
		assertEquals("parent1/secret1", login[0]);

		// a link inside the page to a PDF known only by its type ends in the viewer
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, url("/static/agenda%2Epdf"));
		// A link followed inside a page falls back to the https gview address when no reader is
		// installed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(browser).getLastLoadedUrl().startsWith("https://docs.google.com/gview?embedded=true&url=");
			}
		});
		// The page address is URL-encoded into the query: each '/' becomes %2F and the '%' of %2E
		// becomes %25, giving %252E.
		assertTrue(shadowOf(browser).getLastLoadedUrl().endsWith("%2Fstatic%2Fagenda%252Epdf"));

		installPdfApp();
		// With a reader installed, opening a PDF address now hands the file to it instead of the
		// viewer.
		assertOpenedAsPdf(open(url("/static/agenda.pdf"), "Agenda"));
	}

	@Test
	public void aPdfIsKnownByItsTypeAndWithoutAPdfAppShownInTheViewer() throws Exception {
		final CustomLink link = open(url("/static/field-trip.pdf"), "Field trip");
		// When the activity is opened directly on a PDF without a reader, the http viewer address
		// is used, unlike the gview address for links inside a page.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(browser(link)).getLastLoadedUrl().startsWith("http://docs.google.com/viewer?embedded=true&url=");
			}
		});
		assertTrue(shadowOf(browser(link)).getLastLoadedUrl().endsWith("%2Fstatic%2Ffield-trip.pdf"));
		// After falling back to the viewer, the fragment reports isPdf as false.
		assertFalse(fragment(link).isPdf());

		// From here on a reader exists, so the next open must hand over the file.
		installPdfApp();
		// no ".pdf" in the address: only the Content-Type tells
		assertOpenedAsPdf(open(url("/static/agenda%2Epdf"), "Agenda"));
	}
}
