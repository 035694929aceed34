package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.app.Activity;
import org.json.JSONObject;

/**
 * Base activity for ParentLink activities.
 */
public class PLActivity extends Activity implements DownloadUrlAsyncTaskListener
{
    protected Menu action_menu;
    protected Set<String> loadingSet;
    protected boolean loadingOrgs;
    protected Data db;
    protected Map<String, DownloadUrlAsyncTask> downloadTaskMap;

    protected Set<String> loadingBitmapUrls;

    /**
     * Created lazily by addTask and null until the first task is registered; onDestroy and
     * removeTask both allow for null.
     */
    private List<AsyncTask> asyncTasks;

    public PLActivity()
    {
        super();

        loadingSet = Sets.newHashSet();
        loadingOrgs = false;
        // The helper is taken with the application context before onCreate runs and is released
        // once in onDestroy, so each instance holds exactly one helper reference for its lifetime.
        db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        downloadTaskMap = Maps.newHashMap();
        loadingBitmapUrls = Sets.newHashSet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setting the title first means getAnalyticsViewTitle, called from onStart, reports the
        // title passed in the intent.
        setTitleFromIntent();

        try
        {
            // An activity without an action bar gets null here; the NullPointerException is logged
            // so onCreate still completes.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (NullPointerException ex)
        {
            PLLog.error("getSupportActionBar() returned null for activity " +
                getLocalClassName());
        }
    }

    /**
     * Subclasses override this to report a name other than the window title.
     */
    protected String getAnalyticsViewTitle()
    {
        return getTitle().toString();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        EasyTracker myTracker = EasyTracker.getInstance(this);
        myTracker.activityStart(this);

        PLUtil.analyticsSendView(getAnalyticsViewTitle());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // If there are pending tasks (thread or otherwise) specific to this activity, stop them now
        if (asyncTasks != null)
        {
            for (AsyncTask task : asyncTasks)
            {
                if (task != null)
                    task.cancel(false);
            }
        }

        // Cancel any downloads this activity is tracking
        Iterator<Map.Entry<String, DownloadUrlAsyncTask>> it = downloadTaskMap.entrySet().iterator();

        // Removing through the iterator avoids ConcurrentModificationException while the map is
        // emptied. cancel(true) also interrupts the worker thread.
        while (it.hasNext())
        {
            Map.Entry<String, DownloadUrlAsyncTask> entry = it.next();
            entry.getValue().cancel(true);
            it.remove();
        }

        // Cancel the callbacks of the bitmaps this activity is still loading
        for (String url : loadingBitmapUrls)
        {
            PLUtil.LoadBitmapTask task = PLUtil.loadBitmapTasks.get(url);
            task.cancelAllCallbacks();
        }

        // Balances the getHelper call in the constructor.
        OpenHelperManager.releaseHelper();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The menu is kept so subclasses can change its items later.
        action_menu = menu;
        PLUtil.setupActionBarTitle(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean item_handled = true;

        switch (item.getItemId())
        {
            // The up button acts like back, so it returns to whatever activity is below this one.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Returning false lets subclasses and the framework handle other items.
                item_handled = false;
        }

        return item_handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Load a bitmap image.  All bitmaps in the current activity loaded using this method are
     * tracked so that their callbacks can be cancelled when the activity is destroyed.
     * @param path the URL to the file
     * @param w desired width of the bitmap
     * @param h desired height of the bitmap
     * @param cb the callback to use when the bitmap is available.
     * @return the LoadBitmapTask that is being used to invoke the callback
     */
    protected PLUtil.LoadBitmapTask loadBitmap(String path, int w, int h,
                                               PLUtil.BitmapLoadedCallback cb)
    {
        // The path is recorded before loading starts and removed by bitmapLoaded. The set keeps
        // each path once, even when it is loaded twice.
        loadingBitmapUrls.add(path);
        return PLUtil.loadBitmap(path, w, h, cb, this);
    }

    public void bitmapLoaded(String path)
    {
        // After removal, onDestroy no longer cancels callbacks for this path.
        loadingBitmapUrls.remove(path);
    }

    protected void addTask(AsyncTask task)
    {
        // Null is ignored, so addTask(task.execute()) can be passed straight through.
        if (task != null)
        {
            if (asyncTasks == null)
                asyncTasks = Lists.newArrayList();

            asyncTasks.add(task);
        }
    }

    protected void removeTask(AsyncTask task)
    {
        if (asyncTasks != null)
            asyncTasks.remove(task);
    }

    /**
     * Set the Activity title indicated by the Intent parameters (if defined)
     */
    public void setTitleFromIntent()
    {
        // Without a "title" extra, the default title stays.
        if (getIntent().hasExtra("title"))
        {
            setTitle(getIntent().getStringExtra("title"));
        }
    }

    public void setLogo(int res_id)
    {
        getSupportActionBar().setLogo(res_id);
    }

    /**
     * Displays a loading indicator (child 0) or the main interface (child 1)
     * @param show true to show the loading indicator
     */
    public void showLoading(boolean show)
    {
        // In layouts without R.id.switcher, findViewById returns null and the exception is
        // swallowed, so the call does nothing.
        try
        {
            ((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(show ? Constants.CHILD_LOADING : Constants.CHILD_CONTENT);
        }
        catch (NullPointerException ex) {}
    }

    /**
     * Pops up an alert dialog with the specified message.  Used to convey information about a failed
     * API call, etc.
     * @param message the message to display
     */
    protected void showError(String message)
    {
        // Offline, the caller's message is replaced by the generic network-required text.
        if (PLUtil.isNetworkOn())
        {
            PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
        }
        else
        {
            PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.network_required))
                .setNeutralButton(android.R.string.ok, null)
                .show();
        }
    }

    /**
     * Get the local file for the given resource and possibly fetch it from the server using a
     * background thread (won't refetch the file if it's already being fetched).
     * @param url the URL to the remote resource
     * @param extraID an identifier that is part of the loading key and passed back on completion.
     * @param extra additional things that need to be plumbed through.
     * @return the local file for the given resource (null if the file has not yet been loaded)
     */
    protected File getAndFetchStaticResource(String url, Object extraID, Object extra)
    {
        if (PLUtil.validateString(url))
        {
            File f = PLUtil.getCachedFile(url);

            if (f != null && f.exists())
            {
                return f;
            }
            else
            {
                // The key joins URL and extraID, so one URL can be fetched once per extraID. For
                // example, extraID 3 gives "<url>---3", and a null extraID gives "<url>---null".
                String loadingKey = url + "---" + extraID;

                // A key stays in the set until a fetch succeeds. Later calls with the same key
                // return null without resubmitting, even after a failed fetch.
                if (!loadingSet.contains(loadingKey))
                {
                    loadingSet.add(loadingKey);
                    PLUtil.submitCallable(new FetchStaticResourceCallable(url, extraID, extra));
                }
            }
        }

        return null;
    }

    protected File getAndFetchStaticResource(String url, Object extraID)
    {
        return getAndFetchStaticResource(url, extraID, null);
    }

    protected File getAndFetchStaticResource(String url)
    {
        return getAndFetchStaticResource(url, null, null);
    }

    /**
     * Override this method to be notified when a call to getAndFetchStaticResource(String url)
     * has completed.
     */
    protected void getAndFetchStaticResourceComplete(File f, Object extraID, Object extra)
    {

    }

    /**
     * Loads the list of organizations using a background thread.  If the stored list is fresh
     * and not empty, it loads the organizations out of the database.
     * @see #organizationsLoaded(java.util.List)
     */
    protected void loadOrganizations()
    {
        // loadingOrgs is set before the task starts and cleared in onPostExecute, so subclasses
        // can test it to avoid a second load.
        loadingOrgs = true;
        addTask(new LoadOrganizations().execute());
    }

    /**
     * Override this method to perform actions once a list of organizations are fetched from the
     * server and/or loaded from the database.  This gets called regardless of whether or not the
     * data is loaded from the database or the server.
     * @param orgs the list of organizations
     */
    protected void organizationsLoaded(List<Organization> orgs)
    {

    }

    protected void loadDirectory(int directoryID)
    {
        Directory directory = null;

        // The database copy is used only when it is not stale. A stale copy, a missing row or a
        // query error all fall through to the server fetch.
        if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID))
        {
            try
            {
                Dao<Directory, Integer> directoryIntegerDao = db.getDirectories();
                directory = directoryIntegerDao.queryForId(directoryID);
            }
            catch (SQLException e)
            {
                PLLog.printStackTrace(e);
            }
        }

        // From the database, directoryLoaded is called synchronously. From the server, it is
        // called later on the UI thread, or an error is shown.
        if (directory == null)
            addTask(new LoadDirectory().execute(directoryID));
        else
            directoryLoaded(directory);
    }

    /**
     * Override this method to perform actions once a single directory is fetched from the webservice
     * and/or loaded from the database.  This gets called regardless of whether or not the data
     * is loaded from the database or the server.
     * @param directory the directory
     */
    protected void directoryLoaded(Directory directory)
    {

    }

    /**
     * Downloads data from a URL into a local file, starting right away and cancelable
     * @param url
     * @param showDownloadDialog whether to show a progress dialog
     */
    public void downloadUrl(String url, boolean showDownloadDialog)
    {
        this.downloadUrl(url, showDownloadDialog, true, true);
    }

    /**
     * Downloads data from a URL into a local file.  If an existing download of this file is
     * already in progress, it just returns that instead.
     */
    public DownloadUrlAsyncTask downloadUrl(String url, boolean showDownloadDialog, boolean cancelable, boolean startNow)
    {
        DownloadUrlAsyncTask result;

        // For a URL already in the map, the existing task is returned and this call's dialog,
        // cancelable and startNow arguments are ignored. With startNow false, the caller must
        // execute the task.
        if (downloadTaskMap.containsKey(url))
        {
            result = downloadTaskMap.get(url);
        }
        else
        {
            result = new DownloadUrlAsyncTask(url, this, this, showDownloadDialog, cancelable);
            downloadTaskMap.put(url, result);

            if (startNow)
                result.execute();
        }

        return result;
    }

    @Override
    public void onDownloadUrlComplete(String url, boolean success)
    {
        // Removing the entry on success or failure lets a later downloadUrl for the same URL
        // create a new task.
        downloadTaskMap.remove(url);
    }

    @Override
    public void onDownloadUrlCancelled(String url)
    {
        downloadTaskMap.remove(url);
    }

    @Override
    public void onDownloadUrlProgress(String url, Long bytesDownloaded, Long totalBytes)
    {

    }

    protected class FetchStaticResourceCallable implements Callable
    {
        /**
         * This allows two attempts in total (i = 0 and 1), not one attempt plus two retries.
         */
        private static final int MAX_RETRIES = 2;

        private String url;
        private Object extraID, extra;

        public FetchStaticResourceCallable(String url, Object extraID, Object extra)
        {
            this.url = url;
            this.extraID = extraID;
            this.extra = extra;
        }

        @Override
        public File call()
        {
            // The file may already be cached by the time this runs, which skips the network.
            File f = PLUtil.getCachedFile(url);

            if (f == null || !f.exists())
            {
                // Try up to MAX_RETRIES times to fetch the resource from the server
                for (int i = 0; i < MAX_RETRIES; i++)
                {
                    try
                    {
                        // A null result counts as a failed attempt and the loop tries again. An
                        // OutOfMemoryError is logged and also counts as a failed attempt.
                        f = Api.getAndSaveStaticResource(url);
                        if (f != null)
                            break;
                    }
                    catch (OutOfMemoryError ex)
                    {
                        PLLog.error("OutOfMemoryError fetching static resource at url " + url, ex);
                    }
                }
            }

            // We have to put the UI callback back on the UI thread
            final File finalFile = f;
            // The callback and the removal from loadingSet, a plain HashSet, both run on the UI
            // thread.
            PLActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On failure there is no callback and the key stays in loadingSet.
                    if (finalFile != null && finalFile.exists())
                    {
                        getAndFetchStaticResourceComplete(finalFile, extraID, extra);

                        // String.valueOf builds the same text as the concatenation used for the
                        // key, including "null".
                        loadingSet.remove(url + "---" + String.valueOf(extraID));
                    }
                }
            });

            return f;
        }
    }

    protected class LoadOrganizations extends AsyncTask<Void, Void, List<Organization>>
    {
        @Override
        protected List<Organization> doInBackground(Void... param)
        {
            List<Organization> organizations = null;

            try
            {
               organizations = db.getOrganizations().queryForAll();
            }
            catch (SQLException e)
            {
                PLLog.printStackTrace(e);
            }

            // An empty database list is treated as never loaded, and so is a failed query.
            if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS) || organizations == null ||
                organizations.isEmpty())
            {
                organizations = Organization.fetchAllFromServer(db);
            }

            return organizations;
        }

        @Override
        protected void onPostExecute(List<Organization> organizations)
        {
            // onPostExecute runs on the UI thread, so the flag and the callback are seen in order.
            loadingOrgs = false;
            organizationsLoaded(organizations);
        }
    }

    private class LoadDirectory extends AsyncTask<Integer, Void, Directory>
    {
        @Override
        protected Directory doInBackground(Integer ... params)
        {
            // Requires execute(directoryID) with the ID as the first parameter.
            JSONObject jDirectory = Api.DirectoryGet(params[0]);
            Directory directory = null;

            if (jDirectory != null)
            {
                // Convert the JSON to a Directory object and save to database
                directory = Directory.fromJSON(jDirectory);

                try
                {
                    Dao<Directory,Integer> directoryIntegerDao = db.getDirectories();
                    directoryIntegerDao.createOrUpdate(directory);
                    // The updated time is recorded only after a successful save, so a failed save
                    // leaves the directory stale and it is fetched again next time.
                    PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, params[0]);
                }
                catch (SQLException e)
                {
                    PLLog.printStackTrace(e);
                }
            }

            return directory;
        }

        @Override
        protected void onPostExecute(Directory directory)
        {
            // Null means only that the API returned nothing. A failed database save still delivers
            // the parsed directory.
            if (directory == null)
            {
                // "Unable to retrieve directory information"
                showError(getString(R.string.unable_to_retrieve, "directory information"));
            }
            else
            {
                directoryLoaded(directory);
            }
        }
    }
}
