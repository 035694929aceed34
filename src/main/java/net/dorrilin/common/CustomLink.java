package net.dorrilin.common;

import android.os.Bundle;

/**
 * Shows the page at the "url" extra in a WebViewFragment; PLActivity titles it with the "title"
 * extra. The url is checked by CheckIfPdfAsyncTask: a PDF is downloaded and handed to a PDF app,
 * or shown in the embedded viewer when there is none or the download fails.
 */
public class CustomLink extends PLActivity {

	private WebViewFragment webViewFragment;
	private CheckIfPdfAsyncTask checkIfPdfTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_link);

		String url = getIntent().getStringExtra("url");

		// After a configuration change the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("address", url);
			webViewFragment = new WebViewFragment();
			webViewFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.webViewFragment, webViewFragment).commit();
		} else {
			webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
		}
		// The fragment adds the refresh item.
		webViewFragment.setHasOptionsMenu(true);

		checkIfPdfTask = new CheckIfPdfAsyncTask(url, webViewFragment, this);
		addTask(checkIfPdfTask.execute());
	}

	/**
	 * The PDF found by checkIfPdfTask has been downloaded. After a failed download launchPdf finds
	 * no file and falls back to the embedded viewer.
	 */
	@Override
	public void onDownloadUrlComplete(String url, boolean success) {
		super.onDownloadUrlComplete(url, success);
		checkIfPdfTask.launchPdf();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the page history first.
		if (!webViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
