package net.dorrilin.common;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomLinkTest extends ServerTestBase {

	@Test
	public void explore() throws Exception {
		String url = "http://127.0.0.1:" + server.getPort() + "/static/agenda.pdf";
		final CustomLink link = Robolectric.buildActivity(CustomLink.class, new Intent().putExtra("url", url).putExtra("title", "Agenda")).setup().get();
		final WebView web = (WebView) ((WebViewFragment) link.getSupportFragmentManager().findFragmentById(R.id.webViewFragment)).getView();
		System.out.println("title " + link.getTitle() + " loaded " + shadowOf(web).getLastLoadedUrl());
		waitFor(new Callable<Boolean>() { public Boolean call() { return shadowOf(web).getLastLoadedUrl().contains("google") || link.isFinishing(); } });
		System.out.println("loaded " + shadowOf(web).getLastLoadedUrl() + " next " + shadowOf(link).getNextStartedActivity());
	}
}
