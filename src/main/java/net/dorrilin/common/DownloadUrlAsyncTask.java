package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Downloads a URL into its local cache file, PLUtil.getCachedFile(url), reporting progress,
 * completion and cancellation to a DownloadUrlAsyncTaskListener. The data is written to a
 * temporary file next to the cache file and moved into place only once complete, so a cache
 * file that exists is always whole. An optional progress dialog is shown while it runs; when the
 * task is cancelable, cancelling the dialog cancels the download.
 */
public class DownloadUrlAsyncTask extends AsyncTask<Void, Long, Boolean>
{
	private static final int BUFFER_SIZE = 8192;

	private String url;
	private Context context;
	private DownloadUrlAsyncTaskListener listener;
	private boolean showDownloadDialog;
	private boolean cancelable;
	private ProgressDialog dialog;
	private File partFile;

	public DownloadUrlAsyncTask(String url, Context context, DownloadUrlAsyncTaskListener listener,
								boolean showDownloadDialog, boolean cancelable)
	{
		this.url = url;
		this.context = context;
		this.listener = listener;
		this.showDownloadDialog = showDownloadDialog;
		this.cancelable = cancelable;
	}

	@Override
	protected void onPreExecute()
	{
		if (showDownloadDialog)
		{
			dialog = PLUtil.getProgressDialog(context, context.getString(R.string.loading), cancelable);

			if (cancelable)
			{
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						cancel(true);
					}
				});
			}

			dialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		File target = PLUtil.getCachedFile(url);
		partFile = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean success = false;

		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Attachment URLs may need the session token, as for PLAudioPlayer; logged out, no
			// header is sent.
			String authToken = PLUtil.getAuthToken();
			if (PLUtil.validateString(authToken))
				connection.setRequestProperty("AUTH_TOKEN", authToken);
			connection.connect();

			if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
			{
				long totalBytes = connection.getContentLength();
				long bytesDownloaded = 0;

				if (target.getParentFile() != null)
					target.getParentFile().mkdirs();

				in = connection.getInputStream();
				out = new FileOutputStream(partFile);

				byte[] buffer = new byte[BUFFER_SIZE];
				int count;

				while (!isCancelled() && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					bytesDownloaded += count;
					publishProgress(bytesDownloaded, totalBytes);
				}

				out.close();
				out = null;

				// A cancelled download leaves no cache file behind.
				if (!isCancelled())
				{
					target.delete();
					success = partFile.renameTo(target);
				}
			}
		}
		catch (IOException e)
		{
			PLLog.error("Unable to download " + url, e);
		}
		finally
		{
			closeQuietly(in);
			closeQuietly(out);

			if (connection != null)
				connection.disconnect();

			if (!success)
				partFile.delete();
		}

		return success;
	}

	@Override
	protected void onProgressUpdate(Long... values)
	{
		listener.onDownloadUrlProgress(url, values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		dismissDialog();
		listener.onDownloadUrlComplete(url, success);
	}

	@Override
	protected void onCancelled()
	{
		dismissDialog();

		if (partFile != null)
			partFile.delete();

		listener.onDownloadUrlCancelled(url);
	}

	private void dismissDialog()
	{
		if (dialog != null && dialog.isShowing())
		{
			try
			{
				dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				// The activity's window is already gone (the task was cancelled from onDestroy).
				PLLog.error("Download dialog no longer attached for " + url);
			}
		}

		dialog = null;
	}

	private static void closeQuietly(java.io.Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				PLLog.printStackTrace(e);
			}
		}
	}
}
