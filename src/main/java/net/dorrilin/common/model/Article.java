/*
 * Maps a JSON article record onto an ORMLite row of the FeedEntry table and builds a URL for
 * sharing it. The fromJSON factories create an empty Article and pass it to updateFromJson. That
 * method copies the JSON fields, widens inline images in the summary and parses both timestamps.
 * It then resolves the owning Feed through the app's Data helper, creating or stubbing a Feed when
 * none is stored. getShareLink later combines the feed's type and URL with eID and link to choose
 * the URL format for each service.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.json.JSONObject;

@DatabaseTable(tableName = "FeedEntry")
public class Article implements PLFilter.PLFilterable {
    @SuppressWarnings("unused")
	@DatabaseField(columnName = "_id", id = true)
	private int id;
    @DatabaseField
	private String title;
    @DatabaseField
	private String author;
    @DatabaseField
	private String summary;
    @DatabaseField
	private String link;
    @DatabaseField
	private String thumbnailURL;
    /**
     * Stored under the imgUrl column, the same name as the JSON key read in updateFromJson.
     */
    @DatabaseField(columnName = "imgUrl")
	private String imageURL;
    @DatabaseField
    private String eID;

    /**
     * Only the feed's id is stored, in the feedID column; foreignAutoRefresh makes ORMLite load
     * the full Feed row whenever an Article is read.
     */
    @DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true)
    private Feed feed;
    
    /**
     * ORMLite's DATE_TIME type persists the Joda DateTime directly, and the modified column below
     * uses the same type.
     */
    @DatabaseField(columnName = "postedDate", dataType = DataType.DATE_TIME)
	private DateTime posted;
    @DatabaseField(columnName = "modifiedDate", dataType = DataType.DATE_TIME)
	private DateTime modified;

	
	
	//### Constructors ###
    
    public Article() {
    	super();
    }
    
    /**
     * With no feed JSON, an unknown feedID ends in an id-only Feed that is never written to the
     * database.
     */
    public static Article fromJSON(final JSONObject jArticle) {
    	return fromJSON(jArticle, null);
    }
    
    public static Article fromJSON(final JSONObject jArticle, final JSONObject jFeed) {
    	final Article article = new Article();
    	updateFromJson(article, jArticle, jFeed);
    	return article;
    }

	public static void updateFromJson(final Article article, final JSONObject jArticle) {
		updateFromJson(article, jArticle, null);
	}
    
    /**
     * Overwrites the article's fields from the JSON; optInt yields 0 and optString yields "" for
     * missing keys, so absent values replace old ones rather than being skipped.
     */
    public static void updateFromJson(final Article article, final JSONObject jArticle, final JSONObject jFeed) {
    	article.id = jArticle.optInt("feedEntryID");
    	article.title = jArticle.optString("title");
    	article.author = jArticle.optString("author");
    	String summary = jArticle.optString("summary");
    	if (summary != null) {
    		// Adds a max-width style to each img tag so images scale to the view; e.g. "<img
    		// src=a>" becomes "<img style="max-width:100%" src=a>".
    		summary = summary.replace("<img", "<img style=\"max-width:100%\"");
        	article.summary = summary;
    	}
    	article.link = jArticle.optString("link");
    	article.thumbnailURL = jArticle.optString("imgThumbnailUrl");
    	article.imageURL = jArticle.optString("imgUrl");
    	article.eID = jArticle.optString("eID");
    	article.posted = PLUtil.parseDateTime(jArticle.optString("dateTime"));
    	article.modified = PLUtil.parseDateTime(jArticle.optString("lastModified"));
    	
        try {
        	// releaseHelper in the finally block pairs with this getHelper, so the helper is
        	// released even when the query throws.
        	final Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        	article.feed = db.getFeeds().queryForId(jArticle.optInt("feedID"));
			// Feed lookup order: the stored row first, then a Feed built from jFeed and inserted,
			// otherwise an unsaved Feed that carries only the id.
			if (article.feed == null) {
				if (jFeed != null)
				{
					article.feed = Feed.fromJSON(jFeed);
					db.getFeeds().create(article.feed);
				} else {
					article.feed = new Feed();
					article.feed.setId(jArticle.optInt("feedID"));
				}
			}
		} catch (SQLException e) {
			// A SQL failure is only logged; the other fields are already set, and feed keeps
			// whatever value it held before the failing call.
			PLLog.printStackTrace(e);
		} finally {
    		OpenHelperManager.releaseHelper();
    	}
    }
	
	
	//### Accessors ###
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String geteID() {
		return eID;
	}

	public void seteID(String eID) {
		this.eID = eID;
	}

	public Feed getFeed() {
		return feed;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageURL() {
		return this.imageURL;
	}
	
	public void setImageURL(String url) {
		this.imageURL = url;
	}
	
	public String getLink() {
		return this.link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public DateTime getModified() {
		return this.modified;
	}
	
	public void setModified(DateTime date) {
		this.modified = date;
	}
	
	public DateTime getPosted() {
		return this.posted;
	}
	
	public void setPosted(DateTime date) {
		this.posted = date;
	}
	
	public String getSummary() {
		return this.summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getThumbnailURL() {
		return this.thumbnailURL;
	}
	
	public void setThumbnailURL(String url) {
		this.thumbnailURL = url;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	//### Filterable ###
	
	@Override
	public String getFilterString() {
		// Filtering matches on the title only.
		return title;
	}
	

	/**
	 * Returns "" when there is no feed or its type is none of the four handled here; the type
	 * comparison ignores case.
	 */
	public String getShareLink() {
		String link = "";
		if(this.getFeed() != null) {
			String type = this.getFeed().getType();
			if("RSS".equalsIgnoreCase(type)) {
				link = this.link;
			} else if("TWITTER".equalsIgnoreCase(type)) {
				try {
					Pattern p = Pattern.compile("^.*?id=(.*?)$");
					Matcher m = p.matcher(this.getFeed().getUrl());
					if(m.find()) {
						String streamID = m.group(1);
						link = String.format("https://twitter.com/%s/status/%s", streamID, this.eID);
					}
					else {
						// Without an id parameter, the feed URL itself serves as the profile URL
						// and the status path is appended to it.
						link = String.format("%s/status/%s", this.getFeed().getUrl(), this.eID);
					}
					
				} catch(Exception e) {
					// Any exception is only logged, and the method then returns the empty string.
					PLLog.printStackTrace(e);
				}
			} else if("FACEBOOK".equalsIgnoreCase(type)) {
				if(this.eID.contains("_")){
					String[ ] parts = this.eID.split("_");
					link = "http://facebook.com/"+parts[0]+"/posts/"+parts[1];
				}
				else{//regular link work for everything else
					link = this.link;
				}
			} else if("YOUTUBE".equalsIgnoreCase(type)) {
				// The eID is used as the video id.
				link = "http://www.youtube.com/watch?v="+this.eID;
			}
		}
		
		return link;
	}

}
