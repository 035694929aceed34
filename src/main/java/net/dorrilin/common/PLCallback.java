package net.dorrilin.common;

/**
 * Callback handed to background work that reports back on the UI thread, named after the
 * AsyncTask hook it stands in for. Result is the type passed to onPostExecute; Progress mirrors
 * AsyncTask's progress type (no caller reports progress).
 */
public abstract class PLCallback<Result, Progress>
{
	/**
	 * Called on the UI thread once the work has finished.
	 * @param result the outcome of the work
	 */
	public abstract void onPostExecute(Result result);
}
