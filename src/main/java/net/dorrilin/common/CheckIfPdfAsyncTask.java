/*
 * Decides, off the UI thread, whether a URL points to a PDF, then shows it in an external viewer
 * or in the fragment's web view. A URL containing ".pdf" counts at once; any other URL gets an
 * HTTP GET whose first Content-Type header must equal "application/pdf". With launchExternalIntent
 * set, a found PDF is handed to the activity's downloader, and launchPdf later opens the cached
 * file. Without it, the PDF is shown through the Google Docs viewer. loadedInWebView keeps that
 * viewer from loading more than once per task.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckIfPdfAsyncTask extends AsyncTask<Void, Long, Boolean> {
	private String url;
	private WebViewFragment webViewFragment;
	private PLActivity activity;
	private boolean launchExternalIntent;
	private boolean loadedInWebView;
	
	/**
	 * Defaults to handing PDFs to an external app.
	 */
	public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment, PLActivity activity) {
		this(url, webViewFragment, activity, true);
	}
	
	public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment, PLActivity activity, boolean launchExternalIntent) {
		this.url = url;
		this.webViewFragment = webViewFragment;
		this.activity = activity;
		this.launchExternalIntent = launchExternalIntent;
		loadedInWebView = false;
	}
	
	/**
	 * A null fragment just skips the spinner.
	 */
	@Override
	protected void onPreExecute() {
		if (webViewFragment != null) {
			webViewFragment.startLoadingSpinner();
		}
	}
	
	/**
	 * Called from doInBackground, so the activity call is posted to the UI thread; with
	 * launchExternalIntent false nothing is downloaded here.
	 */
	private void download() {
		if (launchExternalIntent) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.downloadUrl(url, true);
				}
			});
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result;
		
		// A null or empty URL is reported as not a PDF without touching the network.
		if ((url == null) || (url.length() == 0)) {
			result = false;
		} else if (url.contains(".pdf")) {
			download();
			result = true;
		} else {
			DefaultHttpClient c = new DefaultHttpClient();
			HttpGet req = null;
			try {
	            // A malformed URL throws here, leaves req null and falls through to false.
	            req = new HttpGet(url);
            } catch (IllegalArgumentException e) {
	            e.printStackTrace();
            }
			
			if (req != null) {
				HttpResponse response;
				try {
					response = c.execute(req);
					Header[] headers = response.getHeaders("Content-Type");
					if (headers.length > 0) {
						// Exact match on the first header only, so "application/pdf; charset=x" is
						// not treated as a PDF.
						if (headers[0].getValue().equals("application/pdf")){
							download();
			            	return true;
			            }
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, including the early return true above, so no connection
					// outlives the check.
					c.getConnectionManager().shutdown();
				}
			}
			result = false;
		}
		return result;
	}
	
	public void launchPdf() {
		if (!launchExternalIntent) {
			openPdfUrlInGoogleDocs();
		}
		
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setType("application/pdf");
	    PackageManager packageManager = activity.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);
	    // At least one installed app must accept the PDF type; otherwise the web viewer is the
	    // only option.
	    if (list.size() > 0) {
	    	File pdf = PLUtil.getCachedFile(url);
	    	if (!pdf.exists()) {
	    		pdf = null;
	    	}
	    	
	    	webViewFragment.setPdf(pdf == null ? false : true);

	    	if (launchExternalIntent) {
		    	// Any exception while starting the viewer app falls back to the Google Docs
		    	// viewer.
		    	try {
		    	    i.setDataAndType(Uri.fromFile(pdf), "application/pdf");
		    	    activity.startActivity(i);
		    	    activity.finish();
		    	} catch (Exception e) {
		    		PLLog.printStackTrace(e);
		    		openPdfUrlInGoogleDocs();
		    	}	    		
	    	}
	    } else {
	    	openPdfUrlInGoogleDocs();
	    }
	}
	
	/**
	 * A PDF kept in-app goes to the web viewer; a non-PDF clears the fragment's PDF flag.
	 */
	@Override
    protected void onPostExecute(Boolean isPdf) 
	{
		if (isPdf && !launchExternalIntent) {
			openPdfUrlInGoogleDocs();			
		}
		
		if (!isPdf) {
			webViewFragment.setPdf(false);
		}
    }
	
	private void openPdfUrlInGoogleDocs() {
		// Both onPostExecute and launchPdf can reach here; the flag lets only the first call load
		// the page.
		if ((webViewFragment != null) && !loadedInWebView) {
			loadedInWebView = true;
			String mGoogleEmbedUrl = "http://docs.google.com/viewer?embedded=true&url=";
			try {
		        // Encoding keeps the target's own query inside one parameter, e.g. "a.pdf?x=1&y=2"
		        // is sent as "a.pdf%3Fx%3D1%26y%3D2".
		        webViewFragment.loadWebsite(mGoogleEmbedUrl + URLEncoder.encode(url, "utf-8"));
	        } catch (UnsupportedEncodingException e) {
		        webViewFragment.loadWebsite(mGoogleEmbedUrl + url);
		        e.printStackTrace();
	        }
		}
	}
}
