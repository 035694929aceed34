package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Downloads a URL into its local cache file, PLUtil.getCachedFile(url), through
 * Api.getAndSaveStaticResource, reporting completion and cancellation to a
 * DownloadUrlAsyncTaskListener. An optional progress dialog is shown while it runs; when the
 * task is cancelable, cancelling the dialog cancels the task.
 */
public class DownloadUrlAsyncTask extends AsyncTask<Void, Long, Boolean>
{
	private String url;
	private Context context;
	private DownloadUrlAsyncTaskListener listener;
	private boolean showDownloadDialog;
	private boolean cancelable;
	private ProgressDialog dialog;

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
		return Api.getAndSaveStaticResource(url) != null;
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
}
