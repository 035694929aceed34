package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

public abstract class PLDirectoryActivity extends PLActivity
{
    Dao<Directory, Integer> directoriesDao;
    protected int orgID;
    protected int directoryID;
    protected Organization org;
    protected Directory directory;

    private AsyncTask loadDirectoryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // If this throws, both IDs stay 0, and setup then treats the screen as having no
            // organization and no directory.
            directoriesDao = db.getDirectories();

            directoryID = getIntent().getIntExtra("directoryID", 0);
            orgID = getIntent().getIntExtra("orgID", 0);
        }
        catch (SQLException e)
        {
            PLLog.printStackTrace(e);
        }
    }

    @Override
    protected void onDestroy()
    {
        // This task is not registered through addTask, so it is cancelled here.
        if (loadDirectoryTask != null)
            loadDirectoryTask.cancel(false);

        super.onDestroy();
    }

    /**
     * Starts loading the organization and then the directory
     */
    protected void setup()
    {
        super.onStart();

        showLoading(true);

        // An orgID of 0 means no organization, and the flow skips straight to the directory.
        if (orgID == 0)
        {
            organizationsLoaded(null);
        }
        else
        {
            // When the organization is not in the database, initOrg starts loadOrganizations and
            // the directory is loaded later from organizationsLoaded.
            if (org == null)
                initOrg(true);
            if (org != null)
                loadDirectory();
        }
    }

    private void initOrg(boolean loadIfNeeded)
    {
        try
        {
            Dao<Organization, Integer> orgs = db.getOrganizations();
            org = orgs.queryForId(orgID);

            if (loadIfNeeded && org == null)
                loadOrganizations();
        }
        catch (SQLException e)
        {
            PLLog.printStackTrace(e);
        }
    }

    /**
     * Called after the organizations have been loaded (or we know it is not an organization-based
     * portal).  Attempts to load the directory.
     */
    @Override
    protected void organizationsLoaded(List<Organization> organizations)
    {
        // Re-reads from the database without starting another load, so the directory still loads
        // if the server list lacks this organization.
        initOrg(false);
        loadDirectory();
    }

    /**
     * Loads the directory info from either the database (if the data is fresh enough) or directly
     * from the server (and updates the database).  Once the directory has been loaded,
     * {@link #directoryLoaded()} is called.
     */
    private void loadDirectory()
    {
        if (directoryID == 0)
        {
            // With directoryID 0, directoryLoaded is called while directory is still null.
            directoryLoaded();
        }
        else
        {
            if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID))
            {
                try
                {
                    directory = directoriesDao.queryForId(directoryID);
                }
                catch (SQLException e)
                {
                    PLLog.printStackTrace(e);
                }
            }

            if (directory == null)
                loadDirectoryTask = new LoadDirectory().execute();
            else
                directoryLoaded();
        }
    }

    /**
     * Override this method to take action when the directory has been loaded.
     */
    protected void directoryLoaded()
    {

    }

    private class LoadDirectory extends AsyncTask<Integer, Void, Void>
    {

        @Override
        protected Void doInBackground(Integer... params)
        {
            // Uses the directoryID field; execute() passes no parameters.
            JSONObject jDirectory = Api.DirectoryGet(directoryID);

            if (jDirectory != null)
            {
                // Convert the JSON to a Directory object and save to database
                directory = Directory.fromJSON(jDirectory);

                try
                {
                    directoriesDao.createOrUpdate(directory);
                    PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
                }
                catch (SQLException e)
                {
                    PLLog.printStackTrace(e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Cleared so onDestroy does not cancel a finished task.
            loadDirectoryTask = null;

            if (directory == null)
            {
                // "Unable to retrieve directory information"
                showError(getString(R.string.unable_to_retrieve, "directory information"));
            }
            else
            {
                directoryLoaded();
            }
        }
    }
}
