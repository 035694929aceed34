/*
 * Shows web content inside a fragment, from either a URL or an HTML string taken from the fragment
 * arguments or from later calls to loadWebsite or loadData. A private WebViewClient does four
 * things: it sets mLoading when a page starts and clears it when it finishes, swapping the refresh
 * item to a spinner meanwhile; it answers HTTP auth from stored credentials or a login dialog; it
 * cancels SSL errors; and it starts a CheckPdfTask on each intercepted navigation. That task sends
 * a HEAD request off the UI thread and, for a PDF response, reloads the browser through a Google
 * Docs viewer URL. refresh and onBackPressed use mBrowser unchecked, so onCreateView must run
 * first.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;

public class WebViewFragment extends Fragment {
	
	private MenuItem mRefreshMenuItem;
	private WebView mBrowser;
	/**
	 * True from onPageStarted or startLoadingSpinner until onPageFinished; read when the menu is
	 * built so a menu created mid-load still shows the spinner.
	 */
	private boolean mLoading = false;
	private boolean isPdf;
	
	/**
	 * loadData and loadWebsite each null the other field, so after either call at most one of
	 * mAddress and mContent is set; if arguments supplied both, onCreateView prefers the address.
	 */
	private String mAddress;
	private String mContent;
	private boolean mShowRefresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// With no arguments every field keeps its default, and onCreateView returns a browser with
		// nothing loaded.
		if (args != null) {
			mAddress = args.getString("address");
			mContent = args.getString("content");
			mShowRefresh = args.getBoolean("refresh", true);
		}
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The action view is set only while loading; onPageFinished clears it again.
		mRefreshMenuItem = menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.Refresh)
				.setIcon(R.drawable.ic_menu_refresh);
		mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (mLoading) {
			mRefreshMenuItem.setActionView(R.layout.abs_refresh);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_refresh) {
			mBrowser.reload();
			handled = true;
		}
		// Returning false for other items leaves them to the host activity.
		return handled;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBrowser = new WebView(getActivity());
		
		// When showAsMobile is true, overview mode, wide viewport and zoom controls are all off,
		// so the page is laid out at the view's own width.
		boolean showAsMobile = false;
		if (getArguments() != null) {
			showAsMobile = getArguments().getBoolean("showAsMobile", false);
		}
		
		WebSettings webSettings = mBrowser.getSettings();
		webSettings.setLoadWithOverviewMode(!showAsMobile);
		webSettings.setUseWideViewPort(!showAsMobile);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(!showAsMobile);
		webSettings.setDefaultTextEncodingName("utf-8");
		mBrowser.setScrollbarFadingEnabled(true);
		mBrowser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The client is attached before the first load so that load's onPageStarted and
		// onPageFinished drive the spinner.
		mBrowser.setWebViewClient(new PLWebViewClient());
		if (mAddress != null) {
			loadWebsite(mAddress);
		} else if (mContent != null) {
			loadData(mContent);
		}
		
		return mBrowser;
	}
	
	/**
	 * Goes back one step in the browsing-history, unless the previous entry
	 * has the same URL as the current one.
	 * @return
	 *     true if the browser went back, otherwise false.
	 */
	public boolean onBackPressed() {
		boolean isHandled = false;
		// canGoBack ensures the current index is at least 1, so index minus one below is valid.
		// History [A, A] returns false, letting the caller handle Back instead of stepping to an
		// identical page.
		if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {
			WebBackForwardList backForwardList = mBrowser.copyBackForwardList();
			String currentUrl = backForwardList.getCurrentItem().getUrl();
			String previousUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl();
			if (!currentUrl.equals(previousUrl)) {
				mBrowser.goBack();
				isHandled = true;
			}
		}
		return isHandled;
	}
	
	public void refresh() {
		mBrowser.reload();
	}
	
	public void loadData(String content) {
		mContent = content;
		mAddress = null;
		
		// Before onCreateView the content is only stored; onCreateView loads it from mContent once
		// the browser exists.
		if (mBrowser != null)
			mBrowser.loadDataWithBaseURL(null, mContent, "text/html",
					"utf-8", null);
	}

    public void loadWebsite(String address) {
        mContent = null;
        mAddress = address;

        // Handle YouTube specially.
        if(address.contains("youtube.com") || address.contains("youtu.be")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
            getActivity().finish();
        }
        else {
            mBrowser.loadUrl(address);
        }
	}
	
	/**
	 * Brings a host-supplied item in line with the current loading state at once, and clears its
	 * spinner when nothing is loading.
	 */
	public void setRefreshMenuItem(MenuItem refresh) {
		this.mRefreshMenuItem = refresh;
		if (mRefreshMenuItem != null) {
			if (mLoading) {
				mRefreshMenuItem.setActionView(R.layout.abs_refresh);
			} else {
				mRefreshMenuItem.setActionView(null);
			}
		}
	}
	
	public boolean isLoading() {
		return mLoading;
	}
	
	/**
	 * Only onPageFinished clears this flag, so calling this with no page load pending leaves the
	 * spinner showing.
	 */
	public void startLoadingSpinner() {
		mLoading = true;
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(R.layout.abs_refresh);
		}
	}
	
	public boolean isPdf() {
		return isPdf;
	}
	
	public void setPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}
	
	/*
	 * List of "safe" extensions of the URL.
	 */
	private static ArrayList<String> safeExtensions = new ArrayList<String>() {{ 
			// Entries are lowercase with a leading dot because CheckPdfTask lowercases the URL's
			// last path segment and takes the text from its last dot onward before looking it up
			// here.
			add(".jpg");
			add(".png");
			add(".bmp");
			add(".gif");
			add(".html");
			add(".css");
			add(".txt");
			add(".js");
			add(".zip");
			add(".tar");
			add(".tgz");
			add(".gz");
		}};
	
	
	/* WebViewClient subclass */
	private class PLWebViewClient extends WebViewClient {
		public PLWebViewClient() {
			super();
		}
		
		/**
		 * The positive button, the negative button and cancelling the dialog each end in either
		 * proceed or cancel on the handler, so the auth request is never left waiting.
		 */
		private void showLoginAlert(final WebView view,
		                            final HttpAuthHandler handler,
		                            final String host,
		                            final String realm) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			android.view.LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.login_dialog, null);
			((TextView) dialogView.findViewById(R.id.login_message))
					.setText(getString(R.string.website_requires_login, host));
			
			builder.setView(dialogView);

			builder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String username = ((EditText) dialogView.findViewById(R.id.login_username))
							.getText().toString();
					String password = ((EditText) dialogView.findViewById(R.id.login_password))
							.getText().toString();

					// Saved for this host and realm before proceeding, so the next auth request
					// for them finds the credentials in onReceivedHttpAuthRequest without the
					// dialog.
					view.setHttpAuthUsernamePassword(host, realm, username, password);

					handler.proceed(username, password);
				}
			});
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			// Back or a touch outside cancels the login as the cancel button does.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.cancel();
				}
			});
			builder.setTitle(R.string.log_in);
			builder.create().show();
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
				String host, String realm) {
			PLLog.debug(">>> Auth Request: " + host + " - " + realm);

            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

			// useHttpAuthUsernamePassword is false when the stored credentials were already
			// rejected for this request, so a wrong saved password leads to the dialog instead of
			// a retry loop.
			if (credentials != null && handler.useHttpAuthUsernamePassword()) {
				PLLog.debug("Using stored credentials for username: " + credentials[0]);
				handler.proceed(credentials[0], credentials[1]);
			} else {
				PLLog.debug("Asking user for login credentials.");
				showLoginAlert(view, handler, host, realm);
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Do not load pages whose certificate could not be verified
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each navigation starts its own task. Returning false lets the WebView load the URL
			// at once, and a PDF result later replaces that page with the viewer URL.
			CheckPdfTask task = new CheckPdfTask(url);
			task.execute();
			return false; // Continue loading
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoading = true;
			if (mRefreshMenuItem != null) {
				mRefreshMenuItem.setActionView(R.layout.abs_refresh);
			}
			super.onPageStarted(view, url, favicon);
		}
		@Override
        public void onPageFinished(WebView view, String url) {
			mLoading = false;
        	if (mRefreshMenuItem != null) {
        		mRefreshMenuItem.setActionView(null);
        	}
            super.onPageFinished(view, url);
        }
	}
	
	/**
	 * Checks for PDF at the given URL so that it can be loaded in a "safe" way.
	 */
	private class CheckPdfTask extends AsyncTask<Void, Void, Boolean> {
		
		private HttpClient client;
		private String url;
		public CheckPdfTask(String url) {
			super();
			// Each task builds its own client, so concurrent checks share no connection state.
			client = new DefaultHttpClient();
			this.url = url;
		}
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean success = false;
			boolean continueCheck = true;
			Uri uri = Uri.parse(url);
			
			// Check extension -- don't verify if it's a safe extension
			String lastFilePart = uri.getLastPathSegment();
			if (lastFilePart != null && lastFilePart.contains(".")) {
				lastFilePart = lastFilePart.toLowerCase();
				String extension = lastFilePart.substring(lastFilePart.lastIndexOf("."));
				PLLog.debug("Checking extension: " + extension);
				if (WebViewFragment.safeExtensions.contains(extension)) {
					PLLog.debug("URL Extension '" + extension + "' is safe. Skipping PDF check.");
					continueCheck = false;
				}
			}
			
			if (continueCheck) {
    			PLLog.debug("Checking for PDF at URL: " + url);
                try {
                    HttpResponse response = client.execute(new HttpHead(url));
                    Header[] headers = response.getHeaders("Content-Type");
                    // Only the first Content-Type header is compared, and it must equal
                    // "application/pdf" exactly. A missing header or an IOException leaves the
                    // result false, so the page stays as the WebView loaded it.
                    if (headers.length > 0 && headers[0].getValue().equals("application/pdf")) {
                        success = true;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean isPdf) {
			// Runs on the UI thread, so mBrowser can be used here. appendQueryParameter encodes
			// the original URL as the viewer's "url" parameter.
			if (isPdf) {
				// Opening web viewer to view PDF
				String pdfUrl = Uri.parse("https://docs.google.com/gview?embedded=true").buildUpon()
						.appendQueryParameter("url", url)
						.build().toString();
				mBrowser.loadUrl(pdfUrl);
			}
		}
	}
}
