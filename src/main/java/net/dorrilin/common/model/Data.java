/*
 * Opens the app's single SQLite file through ORMLite, creates the model tables on first creation,
 * and hands out one lazily built DAO per model. Static helpers also run raw SQL against the same
 * file. Each helper has a form that takes a Data instance, and most also have a form that borrows
 * the shared helper from OpenHelperManager, makes the call and releases it. Apart from storage,
 * processOrgAnonInfo copies an organization's login and display options from a JSON payload into
 * app settings.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data extends OrmLiteSqliteOpenHelper {

    /**
     * Passed to the superclass as the schema version; because onUpgrade is empty, raising it
     * creates or alters no tables by itself.
     */
    private static final int DB_VERSION = 2;
    protected static final String DB_NAME = "database.db";

    /**
     * Each DAO field stays null until its getter first runs; after that the same DAO is returned
     * for the life of this helper instance.
     */
    private Dao<Account, Integer> accounts = null;
    private Dao<Directory, Integer> directories = null;
    private Dao<DirectoryAccount, Integer> directoryAccounts = null;
    private Dao<DeliveryAddress, Integer> deliveryAddresses = null;
    private Dao<Relationship, Integer> relationships = null;
    private Dao<Organization, Integer> organizations = null;
    private Dao<Feed, Integer> feeds = null;
    private Dao<Article, Integer> articles = null;
    private Dao<Cal, Integer> calendars = null;
    private Dao<DistrictResource, Integer> resources = null;
    private Dao<CalendarEvent, String> events = null;
    private Dao<ExternalApp, Integer> externalApps = null;
    private Dao<Link, Integer> links = null;
    private Dao<MediaSource, Integer> mediaSources = null;
    private Dao<SentBatch, Integer> batches = null;
    private Dao<RecipientGroup, String> groups = null;
    private Dao<Message, Integer> messages = null;
    private Dao<StreamItem, String> streamItems = null;

    /**
     * Tables created by onCreate and emptied by clearDB, in this order. AlertTrigger and
     * InboxMessage are listed here but have no DAO getter in this class.
     */
    private List<Class> baseTables = new ArrayList<Class>(Arrays.asList(
            Account.class,
            DirectoryAccount.class,
            DeliveryAddress.class,
            Organization.class,
            Relationship.class,
            AlertTrigger.class,
            Article.class,
            CalendarEvent.class,
            Directory.class,
            DistrictResource.class,
            Feed.class,
            Cal.class,
            Link.class,
            InboxMessage.class,
            MediaSource.class,
            ExternalApp.class,
            StreamItem.class,
            RecipientGroup.class,
            SentBatch.class,
            Message.class
    ));

    public Data(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // A failure on one table is logged and the loop moves on, so the remaining tables are
        // still created.
        for(Class cls : baseTables) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, cls);
            } catch(SQLException ex) {
                PLLog.printStackTrace(ex);
            }
        }
    }

    /**
     * Does nothing when the stored version is older than DB_VERSION, so existing tables keep their
     * columns. getBatches, getRecipientGroups and getMessages create their tables on demand.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int previousVersion, int newVersion) {}

    /**
     * Deletes the whole database file through the application context and needs no open helper.
     * clearDB differs: it keeps the schema and removes only rows.
     */
    public static void ClearDatabase() {
        PLApplication.getContext().deleteDatabase(Data.DB_NAME);
    }

    public void clearDB() {
        // Removes all rows from every table in baseTables while keeping the tables; a failure on
        // one table is logged and the others are still cleared.
        for(Class cls : baseTables) {
            try {
                TableUtils.clearTable(connectionSource, cls);
            } catch(SQLException ex) {
                PLLog.printStackTrace(ex);
            }
        }
    }

    /**
     * Empties only the account, delivery-address and relationship tables, leaving content tables
     * such as feeds and articles in place.
     */
    public void clearLoggedInTables() {
        Class[] tables = {
                Account.class,
                DeliveryAddress.class,
                Relationship.class,
        };
        for(Class cls : tables) {
            try {
                TableUtils.clearTable(connectionSource, cls);
            } catch(SQLException ex) {
                PLLog.printStackTrace(ex);
            }
        }
    }

    /**
     * Runs the SQL with no bind arguments, so any values must already be in the query text; the
     * caller owns the returned cursor and must close it.
     */
    public static Cursor selectFromDB(String query, Data db) {
        return db.getReadableDatabase().rawQuery(query, null);
    }

    public static Cursor selectFromDB(String query) {
        // Every getHelper here is paired with releaseHelper, so OpenHelperManager's use count ends
        // where it started. getCount fills the cursor's window before the release may close the
        // database.
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        Cursor c = selectFromDB(query, db);
        c.getCount();
        OpenHelperManager.releaseHelper();
        return c;
    }

    /**
     * With CONFLICT_REPLACE, a row clashing on a unique key is replaced by the new values.
     */
    public static void insertToDB(String table, ContentValues content, Data db) {
        db.getWritableDatabase().insertWithOnConflict(table, "", content, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same as the three-argument form, but it borrows the shared helper from OpenHelperManager for
     * this one call and releases it afterwards.
     */
    public static void insertToDB(String table, ContentValues content) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        insertToDB(table, content, db);
        OpenHelperManager.releaseHelper();
    }

    /**
     * With CONFLICT_IGNORE, a row that clashes on a unique key is dropped and the existing row is
     * kept, the opposite of insertToDB.
     */
    public static void insertToDBIgnore(String table, ContentValues content, Data db) {
        db.getWritableDatabase().insertWithOnConflict(table, null, content, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void insertToDBIgnore(String table, ContentValues content) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        insertToDBIgnore(table, content, db);
        OpenHelperManager.releaseHelper();
    }

    public static void updateInDB(String table, ContentValues content, String whereClause, Data db) {
        // whereClause is used as given, with no bind arguments. With CONFLICT_REPLACE, an update
        // that clashes on a unique key replaces the clashing row.
        db.getWritableDatabase().updateWithOnConflict(table, content, whereClause, null, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateInDB(String table, ContentValues content, String whereClause) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        updateInDB(table, content, whereClause, db);
        OpenHelperManager.releaseHelper();
    }

    public static void removeFromDB(String table, String whereClause, Data db) {
        // Deletes the rows matching whereClause; SQLiteDatabase deletes every row in the table
        // when the clause is null.
        db.getWritableDatabase().delete(table, whereClause, null);
    }

    /**
     * Same as selectFromDB but opens the writable database; the caller still closes the cursor.
     */
    public static Cursor rawQuery(String query, Data db) {
        return db.getWritableDatabase().rawQuery(query, null);
    }

    /**
     * Starts a transaction on the writable database; pair each call with endTransaction on the
     * same helper.
     */
    public static void beginTransaction(Data db) {
        db.getWritableDatabase().beginTransaction();
    }

    public static void endTransaction(Data db) {
        // Marks the transaction successful before ending it, so ending it commits the work done
        // since beginTransaction.
        db.getWritableDatabase().setTransactionSuccessful();
        db.getWritableDatabase().endTransaction();
    }

    /**
     * Builds the DAO once with getDao and caches it in its field; the other getters below follow
     * the same pattern.
     */
    public Dao<Account, Integer> getAccounts() throws SQLException {
        if (null == accounts) {
            accounts = getDao(Account.class);
        }
        return accounts;
    }

    public Dao<Directory, Integer> getDirectories() throws SQLException {
        if (null == directories) {
            directories = getDao(Directory.class);
        }
        return directories;
    }

    public Dao<DirectoryAccount, Integer> getDirectoryAccounts() throws SQLException {
        if (null == directoryAccounts) {
            directoryAccounts = getDao(DirectoryAccount.class);
        }
        return directoryAccounts;
    }

    public Dao<DeliveryAddress, Integer> getDeliveryAddresses() throws SQLException {
        if(null == deliveryAddresses) {
            deliveryAddresses = getDao(DeliveryAddress.class);
        }
        return deliveryAddresses;
    }

    public Dao<Relationship, Integer> getRelationships() throws SQLException {
        if(null == relationships) {
            relationships = getDao(Relationship.class);
        }
        return relationships;
    }

    public Dao<Organization, Integer> getOrganizations() throws SQLException {
        if(null == organizations) {
            organizations = getDao(Organization.class);
        }
        return organizations;
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException {
        if(null == feeds) {
            feeds = getDao(Feed.class);
        }
        return feeds;
    }

    public Dao<Article, Integer> getArticles() throws SQLException {
        if(null == articles) {
            articles = getDao(Article.class);
        }
        return articles;
    }

    public Dao<Cal, Integer> getCalendars() throws SQLException {
        if(null == calendars) {
            calendars = getDao(Cal.class);
        }
        return calendars;
    }

    public Dao<DistrictResource, Integer> getResources() throws SQLException {
        if(null == resources) {
            resources = getDao(DistrictResource.class);
        }
        return resources;
    }

    public Dao<CalendarEvent, String> getEvents() throws SQLException {
        if(null == events) {
            events = getDao(CalendarEvent.class);
        }
        return events;
    }

    public Dao<ExternalApp, Integer> getExternalApps() throws SQLException {
        if(null == externalApps) {
            externalApps = getDao(ExternalApp.class);
        }
        return externalApps;
    }

    public Dao<Link, Integer> getLinks() throws SQLException {
        if(null == links) {
            links = getDao(Link.class);
        }
        return links;
    }

    public Dao<MediaSource, Integer> getMediaSources() throws SQLException {
        if(null == mediaSources) {
            mediaSources = getDao(MediaSource.class);
        }
        return mediaSources;
    }

    @SuppressWarnings("unchecked")
    public Dao<SentBatch, Integer> getBatches() throws SQLException {
        if (null == batches) {
            // Creates the SentBatch table if it is absent before building the DAO, so the getter
            // works even where onCreate never made the table; RecipientGroup and Message below do
            // the same.
            TableUtils.createTableIfNotExists(connectionSource, SentBatch.class);
            batches = getDao(SentBatch.class);
        }
        return batches;
    }

    @SuppressWarnings("unchecked")
    public Dao<RecipientGroup, String> getRecipientGroups() throws SQLException {
        if(null == groups) {
            TableUtils.createTableIfNotExists(connectionSource, RecipientGroup.class);
            groups = getDao(RecipientGroup.class);
        }
        return groups;
    }

    public Dao<Message, Integer> getMessages() throws SQLException {
        if (null == messages) {
            TableUtils.createTableIfNotExists(connectionSource, Message.class);
            messages = getDao(Message.class);
        }
        return messages;
    }

    public Dao<StreamItem, String> getStreamItems() throws SQLException {
        if (null == streamItems) {
            streamItems = getDao(StreamItem.class);
        }
        return streamItems;
    }

    /**
     * Null input leaves settings untouched. The third-party login flags are written only when
     * thirdPartyLoginOptions is present, and unknown entries are ignored. For example, ["Google"]
     * sets facebookLogin to false and googleLogin to true.
     */
    public static void processOrgAnonInfo(JSONObject jInfo) {
        if(jInfo == null) {
            return;
        }

        JSONArray jLoginOptions = jInfo.optJSONArray("thirdPartyLoginOptions");
        if(null != jLoginOptions) {
            boolean facebook = false;
            boolean google = false;
            for(int i=0;i<jLoginOptions.length();i++) {
                String option = jLoginOptions.optString(i);
                if("Facebook".equals(option)) {
                    facebook = true;
                } else if("Google".equals(option)) {
                    google = true;
                }
            }
            PLUtil.addSetting("facebookLogin", facebook);
            PLUtil.addSetting("googleLogin", google);
        }

        // Missing keys are stored as their opt defaults: an empty string for text and false for
        // booleans, except viewStaffDirectory, which defaults to true.
        PLUtil.addSetting("loginHelpText", jInfo.optString("loginHelpText"));
        PLUtil.addSetting("loginEnabled", jInfo.optBoolean("communityAppLoginEnabled"));
        PLUtil.addSetting("communityAppRequireLogin", jInfo.optBoolean("communityAppRequireLogin"));
        PLUtil.addSetting("publicInfoEnabled", jInfo.optBoolean("communityAppPublicInfoEnabled"));
        PLUtil.addSetting("viewStaffDirectory", jInfo.optBoolean("viewStaffDirectory", true));
        PLUtil.addSetting("market", jInfo.optString("market"));

        // The label pair is replaced only when orgLabel passes PLUtil.validateString, so an absent
        // label keeps the previous settings.
        if(PLUtil.validateString(jInfo.optString("orgLabel"))) {
            PLUtil.addSetting("orgLabel", jInfo.optString("orgLabel"));
            PLUtil.addSetting("orgLabelPlural", jInfo.optString("orgLabelPlural"));
        }

        String orgName = jInfo.optString("orgName", null);
        // The org name is applied only when it passes validation and differs from the one literal
        // name excluded here.
        if(PLUtil.validateString(orgName) && !"ParentLink".equals(orgName)) {
            PLUtil.setOrgName(orgName);
        }

        // Stamps the SCHOOL_INFO resource with the update time after all the settings above are
        // written.
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
    }

    /**
     * Hands the upgrade work to a new UpgradeManager on each call; nothing here touches this
     * helper's tables directly.
     */
    public static void resetDatabaseOnUpgrade() {
        UpgradeManager upgradeManager = new UpgradeManager();
        upgradeManager.upgrade();
    }
}
