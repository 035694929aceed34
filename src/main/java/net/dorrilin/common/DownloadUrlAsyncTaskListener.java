package net.dorrilin.common;

/**
 * Receives the outcome of a DownloadUrlAsyncTask. All methods are called on the UI thread.
 */
public interface DownloadUrlAsyncTaskListener
{
	/**
	 * The download finished; on success the data is in PLUtil.getCachedFile(url).
	 */
	void onDownloadUrlComplete(String url, boolean success);

	/**
	 * The download was cancelled (by the user or by cancel()); nothing was kept.
	 */
	void onDownloadUrlCancelled(String url);

	/**
	 * Progress of a running download; DownloadUrlAsyncTask downloads in one step and reports none.
	 */
	void onDownloadUrlProgress(String url, Long bytesDownloaded, Long totalBytes);
}
