/*
 * Shows one scrolling list of cards that mixes feed articles, media posts, academic alerts,
 * calendar events, inbox messages and organization status items, loaded page by page from the
 * stream API. LoadStreamTask fetches each page in the background. A full load first shows the
 * items stored in the local database, then replaces the list with the fetched page. Later loads,
 * started when the list is scrolled to its end, append. Paging state (pageDateTime, tiebreakerIDs,
 * fullLoad, doneLoading) is shared between the activity and the task, and refreshStream resets it.
 * StreamAdapter binds each item to a card layout for its type through StreamViewHolder, sends taps
 * to share, open, play or view actions, and keeps loaded images in a bitmap map keyed by URL.
 */
package com.belririx.rmb;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.holoeverywhere.widget.ProgressBar;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityStream extends PLActivity {
    private ViewFlipper viewFlipper;
    private ListView streamListView;
    private StreamAdapter streamAdapter;
    private RelativeLayout loadingView;
    private TextView emptyView;
    private RelativeLayout streamView;
    private LinearLayout loadingBar;
    private MenuItem refresh;
    /**
     * Every save task started by saveStreamItems is kept here so onDestroy can cancel any that are
     * still running. Entries are removed only in onDestroy.
     */
    private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = Lists.newArrayList();
    /**
     * Bitmaps keyed by image URL, shared by card thumbnails and post images. It is filled by the
     * load callbacks in updateView and loadImage, and emptied only by clearCachedBitmaps on low
     * memory. It is a concurrent map, which rejects null keys and values; setCachedBitmap guards
     * against those.
     */
    private Map<String, Bitmap> cachedBitmaps = Maps.newConcurrentMap();

    /**
     * True from a task's onPreExecute until its onPostExecute. onScroll checks it so that reaching
     * the end of the list does not start a second page load while one is under way.
     */
    private boolean loading = false;
    /**
     * Set once stored items have been published. From then on setLoading keeps the list visible
     * with the small loading bar instead of switching to the full-screen loading overlay.
     */
    private boolean hasCache = false;
    /**
     * Raised by the broadcast receiver when followed sources change. onPostResume then calls
     * refreshStream, which lowers it again.
     */
    private boolean needsRefresh = false;
    /**
     * True until a load actually returns a page. Each new LoadStreamTask copies it to decide
     * whether to show stored items and replace the list (true) or append the next page (false).
     */
    private boolean fullLoad = true;
    /**
     * Set when a returned page has an empty "items" array. onScroll then stops asking for more
     * pages until refreshStream clears it.
     */
    private boolean doneLoading = false;

    /**
     * Id of the inbox message card last opened, in the "messages - <messageID>" form built by
     * openItemDetail. onActivityResult removes that card when the viewer reports a deletion.
     */
    private String currentMessage = null;
    /**
     * Request code used when opening MessageViewPager, matched again in onActivityResult.
     */
    public static final int RESULT_INBOX_MESSAGE = 1001;
    private LoadStreamTask loadStreamTask;
    /**
     * Upper time bound sent with the next page request. Null asks for the newest page;
     * onPostExecute sets it from the page's "nextMaxTime".
     */
    private DateTime pageDateTime = null;
    /**
     * For each item group, the keys of every item already received. They are sent with the next
     * page request as a JSON object of arrays.
     */
    private Map<String, Set<Object>> tiebreakerIDs = Maps.newHashMap();
    private BroadcastReceiver selectionsChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stream);

        viewFlipper = (ViewFlipper) findViewById(R.id.stream);
        streamListView = (ListView) findViewById(R.id.stream_list_view);
        loadingView = (RelativeLayout) findViewById(R.id.loading_overlay);
        streamView = (RelativeLayout) findViewById(R.id.stream_layout);
        loadingBar = (LinearLayout) findViewById(R.id.loading_bar);
        emptyView = (TextView) findViewById(R.id.empty);

        // A single adapter instance is used for the whole activity's lifetime. Its items list is
        // swapped by setItems and extended by addItems.
        streamAdapter = new StreamAdapter();

        // Register a listener for selection changed, which will clear all and
        // reload stream.
        selectionsChangedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                needsRefresh = true;
            }
        };
        // One receiver serves all five source broadcasts; it only raises the flag. onDestroy
        // unregisters it.
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_NEWS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_CALENDAR_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_INBOX_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MEDIA_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_SPORTS_CHANGED");

        // The adapter is also the scroll listener, which requests the next page at the end of the
        // list, and the recycler listener, which cancels pending image loads on views leaving the
        // screen.
        streamListView.setAdapter(streamAdapter);
        streamListView.setOnScrollListener(streamAdapter);
        streamListView.setRecyclerListener(streamAdapter);

        // fullLoad starts true, so this first load shows stored items and then replaces them with
        // the newest page.
        loadStream();
    }

    @Override
    protected void onPostResume() {
        // Deferring the reload to resume means any number of change broadcasts received while
        // another screen was in front lead to a single refresh when this screen returns.
        if (needsRefresh)
            refreshStream();
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        // Only a running load is cancelled. A pending or finished task is left alone.
        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        // Each save task is removed from the list whether or not it was still running, so the list
        // is empty afterwards.
        for (Iterator<StreamItem.CreateOrUpdateTask> it = saveStreamTasks.iterator(); it.hasNext(); ) {
            StreamItem.CreateOrUpdateTask task = it.next();
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
            it.remove();
        }
        // Unregistering the receiver once covers all five broadcasts it was registered for in
        // onCreate.
        PLUtil.unregisterReceiver(selectionsChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the in-memory bitmaps are dropped. Cards fetch their images again through
        // loadBitmap the next time they are bound.
        clearCachedBitmaps();
        super.onLowMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Get a settings intent
        Intent i = new Intent(this, SourceSelection.class);
        // The settings screen is told which five source types to offer, the title to show and that
        // it was opened for the stream.
        i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NEWS, SourceSelection.SourceType.SPORTS, SourceSelection.SourceType.CALENDAR,
                SourceSelection.SourceType.MEDIA, SourceSelection.SourceType.NOTIFICATIONS));
        i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true)));
        i.putExtra("forStream", true);

        // The refresh item is kept in a field so updateRefreshMenuItem can swap its icon for a
        // spinner while loading.
        refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh)
                .setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The first load starts in onCreate, before this menu exists. Syncing here makes the
        // refresh item show the spinner if that load is still running.
        updateRefreshMenuItem();

        // The settings item carries its intent, and onOptionsItemSelected starts it from there.
        menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences)
                .setIntent(i).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = true;

        // Refresh resets paging and reloads from the newest page. Any other unknown id goes to the
        // base activity.
        switch (item.getItemId()) {
            case R.id.ab_refresh:
                refreshStream();
                break;
            case R.id.ab_settings:
                startActivity(item.getIntent());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // When a message is deleted from a view act on the current
    // message in the stream.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the inbox message request is handled. Results for other request codes are ignored.
        switch (requestCode) {
            case RESULT_INBOX_MESSAGE:
                if (data != null) {
                    // Any deletedIndex other than -1 counts as a deletion. The index value itself
                    // is not used; the card removed is the one recorded in currentMessage.
                    int deleted = data.getIntExtra("deletedIndex", -1);
                    if (deleted != -1) {
                        if (currentMessage != null) {
                            streamAdapter.removeItems(currentMessage);
                            // Clearing the id keeps a later result from trying to remove the same
                            // card again.
                            currentMessage = null;
                        }
                    }
                }
                break;
        }
    }

    // ==============================================================================================
    // Data methods
    // ==============================================================================================

    private void refreshStream() {
        // Resets all paging state. The next load then starts from the newest page with no
        // tiebreakers, replaces the list and clears stored items. The tiebreakers get a new map,
        // as the load cancelled below may still be reading the old one.
        needsRefresh = false;
        tiebreakerIDs = Maps.newHashMap();
        pageDateTime = null;
        doneLoading = false;
        fullLoad = true;
        loadStream();
    }

    private void loadStream() {
        // Cancelling first keeps at most one load running. A cancelled task never reaches
        // onPostExecute, so it cannot write paging state or the list.
        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        // The task copies fullLoad when it is built, so a later change in the activity does not
        // alter how a running task treats its page.
        loadStreamTask = new LoadStreamTask(this, fullLoad);
        PLUtil.executeAsyncTask(loadStreamTask);
    }

    // ==============================================================================================
    // UI methods
    // ==============================================================================================

    private void updateRefreshMenuItem() {
        // refresh stays null until onCreateOptionsMenu has run, so calls made before that only
        // update the loading flag.
        if (refresh != null) {
            if (loading) {
                // An action view replaces the refresh icon with the spinner layout while a load
                // runs. Setting null restores the icon.
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    /**
     * Picks one of three screens. While loading with nothing shown yet, it shows the overlay. When
     * done with zero items, it shows the empty text. Otherwise it shows the list, with the bottom
     * loading bar visible only while loading.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;

        // Example: on a first launch with no stored items, loading is true and hasCache is false,
        // so the overlay shows. A finished load with 0 items then shows the "no stream items"
        // text.
        if (loading && !hasCache) {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(loadingView));
        } else if (!loading && streamAdapter.getCount() == 0) {
            emptyView.setText(R.string.no_stream_items);
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
        } else {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
            // This branch also covers a finished load with items, which hides the bar that showed
            // during paging.
            loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        // The menu spinner follows every loading change, including the calls from onProgressUpdate
        // and onPostExecute.
        updateRefreshMenuItem();
    }

    // ==============================================================================================
    // Support methods
    // ==============================================================================================

    private void saveStreamItems(List<StreamItem> items, JSONObject stream) {
        // Stored items are published with a null stream from onProgressUpdate, so they are not
        // written back. Only pages that came from the API are saved.
        if (stream != null) {
            // The save task receives both the items and the raw page JSON.
            StreamItem.CreateOrUpdateTask task = new StreamItem.CreateOrUpdateTask(items, stream);
            saveStreamTasks.add(task);
            net.dorrilin.common.PLUtil.executeAsyncTask(task);
        }
    }

    private void setStreamItems(List<StreamItem> items, JSONObject stream) {
        // The adapter keeps the given list itself and sorts it in place, then the list view is
        // told to redraw.
        streamAdapter.setItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, stream);
    }

    private void addStreamItems(List<StreamItem> items, JSONObject stream) {
        // Unlike setStreamItems, this merges into the current list. addItems drops old status
        // items first and sorts the result.
        streamAdapter.addItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, stream);
    }


    private void clearCachedBitmaps() {
        // Clears every URL entry at once. There is no per-entry removal.
        cachedBitmaps.clear();
    }

    private Bitmap getCachedBitmap(String imageUrl) {
        return cachedBitmaps.get(imageUrl);
    }

    private void setCachedBitmap(String imageUrl, Bitmap bitmap) {
        // Null URLs or bitmaps are skipped because the concurrent map would throw on a null key or
        // value.
        if (imageUrl != null && bitmap != null)
            cachedBitmaps.put(imageUrl, bitmap);
    }

    // Show the downloaded file
    private boolean downloadingPDF = false;
    /**
     * Together with downloadingPDF, this carries the kind of the pending attachment download from
     * the attachment tap to onDownloadUrlComplete. Only one pending download's kind is held, so a
     * later tap overwrites it.
     */
    private String downloadContentType = null;

    @Override
    public void onDownloadUrlComplete(final String url, boolean success) {
        // A failed download does nothing here beyond the base class handling below.
        if (success) {
            // The downloaded file is looked up by its URL in the local file cache.
            File f = PLUtil.getCachedFile(url);
            // PDFs open through the shared PDF helper, and the flag is lowered for the next
            // download.
            if (downloadingPDF) {
                downloadingPDF = false;
                PLUtil.openPDF(this, f, getString(R.string.PDF_Document), url);
            } else {
                // Other files open in any app that accepts the attachment's content type.
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(f), downloadContentType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    PLLog.debug(this, "Could not find activity for content type " + downloadContentType + ". Opening url.");
                    PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Could_not_open_file).
                            setMessage(R.string.error_could_not_open_click_ok_to_download).
                            setCancelable(true).
                            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The same intent is reused with the remote URL.
                                    // Intent.setData also clears the MIME type, so the URL is
                                    // opened by whatever handles it by scheme, such as a browser.
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                }
                            }).show();
                }
                // The content type is cleared only on this non-PDF success path.
                downloadContentType = null;
            }
        }
        // The base activity's completion handling runs after the file has been opened, for every
        // outcome.
        super.onDownloadUrlComplete(url, success);
    }

    // ==============================================================================================
    // Inner Classes
    // ==============================================================================================

    private static class AttachmentViewHolder {
        /**
         * Views of one attachment row, stored in the row's tag so a recycled row skips the
         * findViewById calls.
         */
        public TextView mainLabel;
        public TextView secondaryLabel;
        public ImageView image;
    }

    /**
     * Attachment kinds derived from an attachment's "contentType". They pick the row icon and
     * label, and decide how a tap opens the file.
     */
    private enum AttachmentType {
        PDF,
        IMAGE,
        OTHER
    }

    /**
     * One instance belongs to each inbox message card. It lists the entries of the message
     * detail's "attachments" array, and a tap on a row starts that attachment's download.
     */
    private class MessageAttachmentsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private StreamItem item;
        private JSONArray attachments;

        /**
         * Called from updateView each time a message card with attachments is bound, so a recycled
         * card shows the new message's files.
         */
        public void setItem(StreamItem item) {
            this.item = item;
            JSONObject detail = this.item.getDetail();
            // optJSONArray returns null when the key is missing, and getCount then reports 0 rows.
            attachments = detail.optJSONArray("attachments");
            notifyDataSetChanged();
        }

        /**
         * Example: "image/png" or any type starting with "image" gives IMAGE, "application/pdf"
         * gives PDF, and an empty or missing type or a non-object entry gives OTHER.
         */
        public AttachmentType getAttachmentType(int position) {
            AttachmentType type;
            JSONObject attachment = (JSONObject) getItem(position);
            if (attachment != null) {
                String contentType = attachment.optString("contentType", "");
                if (contentType.startsWith("image")) {
                    type = AttachmentType.IMAGE;
                } else if (contentType.equals("application/pdf")) {
                    type = AttachmentType.PDF;
                } else {
                    type = AttachmentType.OTHER;
                }
            } else {
                type = AttachmentType.OTHER;
            }
            return type;
        }

        @Override
        public int getCount() {
            // A null array, from a detail without "attachments", counts as an empty list.
            return attachments == null ? 0 : attachments.length();
        }

        @Override
        public Object getItem(int position) {
            // optJSONObject returns null for a position past the end or for an entry that is not
            // an object.
            return attachments.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject item = (JSONObject) getItem(position);
            // A missing "id" gives 0, so such rows share an id.
            return item.optLong("id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AttachmentViewHolder viewHolder;
            JSONObject attachment = (JSONObject) getItem(position);

            // A row layout is inflated only when the list has no view to recycle. The holder is
            // then attached as its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.two_line_image_row, parent, false);
                if (convertView != null) {
                    viewHolder = new AttachmentViewHolder();
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    viewHolder.mainLabel = (TextView) convertView.findViewById(android.R.id.text1);
                    viewHolder.secondaryLabel = (TextView) convertView.findViewById(android.R.id.text2);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = null;
                }
            } else {
                viewHolder = (AttachmentViewHolder) convertView.getTag();
            }

            if (viewHolder != null) {
                // The size in bytes is shown in readable units by Android's Formatter. A missing
                // size shows as 0.
                viewHolder.secondaryLabel.setText(android.text.format.Formatter.formatFileSize(CommunityStream.this, attachment.optLong("size", 0)));
                final String url = attachment.optString("url", "");
                AttachmentType type = getAttachmentType(position);
                switch (type) {
                    case IMAGE:
                        viewHolder.mainLabel.setText(getString(R.string.Image));

                        // Load and scale the image down to an icon-sized image.
                        viewHolder.image.setImageBitmap(null);
                        final AttachmentViewHolder holder = viewHolder;
                        // The icon is a square the height of a one-line row. loadBitmap is asked
                        // for that size.
                        int imgSize = (int) PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height);
                        net.dorrilin.common.PLUtil.BitmapLoadedCallback callback = new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                            public void bitmapLoaded(String url, Bitmap bitmap) {
                                holder.image.setImageBitmap(bitmap);
                            }
                        };
                        // The callback writes into the holder captured for this bind.
                        loadBitmap(url, imgSize, imgSize, callback);
                        break;
                    case PDF:
                        // PDFs and other files get a fixed icon and label, with no download until
                        // tapped.
                        viewHolder.mainLabel.setText(getString(R.string.PDF_Document));
                        viewHolder.image.setImageResource(R.drawable.ic_pdf);
                        break;
                    default:
                        viewHolder.mainLabel.setText(getString(R.string.Attachment));
                        viewHolder.image.setImageResource(R.drawable.ic_menu_attachment_light);
                        break;
                }
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // All attachment kinds share one row layout, so every row can be recycled for any
            // other.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject attachment = (JSONObject) getItem(position);
            String url = attachment.optString("url", "");
            String contentType = attachment.optString("contentType", "");

            AttachmentType type = getAttachmentType(position);
            switch (type) {
                case PDF:
                    // The PDF flag alone tells the completion handler which opening path to use.
                    downloadingPDF = true;
                    downloadUrl(url, true);
                    break;
                default:
                    downloadingPDF = false;
                    // For other kinds, the content type is kept so the viewer intent can name it.
                    downloadContentType = contentType;
                    downloadUrl(url, true);
                    break;
            }
        }
    }

    /**
     * Holds the sorted stream items and binds each to a card. Each StreamItem.Type has its own
     * layout, and the view type is the type's ordinal, so the list view recycles a card only for
     * an item of the same type and the holder fields match.
     */
    private class StreamAdapter extends BaseAdapter implements View.OnClickListener, AbsListView.RecyclerListener, AbsListView.OnScrollListener {
        /**
         * Replaced wholesale by setItems and changed in place by addItems and removeItems. All
         * three run on the main thread.
         */
        private List<StreamItem> items = Lists.newArrayList();

        public StreamAdapter() {
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            StreamViewHolder viewHolder = null;
            StreamItem item = items.get(position);
            if (convertView == null) {
                // The layout is chosen from the item being bound. Later binds of the same view
                // reuse it only for items of the same type, because getItemViewType returns the
                // type ordinal.
                int layoutID = getItemViewLayout(item.getType());
                convertView = getLayoutInflater().inflate(layoutID, parent, false);
                if (convertView != null) {
                    viewHolder = new StreamViewHolder();
                    fillViewHolder(item.getType(), viewHolder, convertView);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (StreamViewHolder) convertView.getTag();
            }

            if (convertView != null && viewHolder != null) {
                // The holder is pointed at its current item before binding. The image callbacks
                // compare against this to detect that the card was reused.
                viewHolder.item = item;
                // A null pointer while binding is logged with the item id and its detail JSON
                // (indented by 3), then thrown again so the failure is not hidden.
                try {
                    updateView(convertView);
                } catch (NullPointerException e) {
                    PLLog.error(CommunityStream.this, "NullPointerException updating view for stream item " + item.getId(), e);
                    try {
                        PLLog.debug(CommunityStream.this, item.getDetail().toString(3));
                    } catch (JSONException o) {
                        PLLog.error(CommunityStream.this, "Error parsing detail json", o);
                    }
                    throw e;
                }
            }

            return convertView;
        }

        public int getCount() {
            return items.size();
        }

        public long getItemId(int position) {
            // The id is the hash of the item's string id.
            return items.get(position).getId().hashCode();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public int getViewTypeCount() {
            // The count must cover every ordinal returned by getItemViewType, or the list view
            // rejects the view type.
            return StreamItem.numTypes();
        }

        public int getItemViewType(int position) {
            StreamItem item = items.get(position);
            return item.getType().ordinal();
        }

        /**
         * Each clickable view's tag is the card's root view, set in fillViewHolder, and the root's
         * tag is the holder. Tapping the action button, image, play overlay or audio row runs its
         * own handler; any other tapped view opens the item's detail.
         */
        public void onClick(View v) {
            View listItemView = (View) v.getTag();
            if (listItemView != null) {
                StreamViewHolder viewHolder = (StreamViewHolder) listItemView.getTag();
                if (viewHolder != null) {
                    if (v == viewHolder.actionButton) {
                        actionButtonClicked(viewHolder);
                    } else if (v == viewHolder.imageView || v == viewHolder.playVideoImage) {
                        imageClicked(viewHolder);
                    } else if (v == viewHolder.audioRow) {
                        playAudio(viewHolder);
                    } else {
                        openItemDetail(viewHolder);
                    }
                }
            }
        }

        public void removeItems(final String... ids) {
            // Varargs form used by onActivityResult for a single id.
            removeItems(Lists.newArrayList(ids));
        }

        public void removeItems(final List<String> ids) {
            // The ids are copied so matched ones can be crossed off and the loop can stop once
            // none remain. Each id removes at most one item. Example: ids a and b against items a,
            // c, b removes a, keeps c, removes b, then stops.
            List<String> toRemove = Lists.newArrayList(ids);
            List<String> removed = Lists.newArrayList();
            for (Iterator<StreamItem> it = items.iterator(); it.hasNext() && toRemove.size() > 0; ) {
                StreamItem item = it.next();
                String itemID = item.getId();
                if (toRemove.contains(itemID)) {
                    removed.add(itemID);
                    toRemove.remove(itemID);
                    it.remove();
                }
            }
            // Only ids actually found in the list are deleted from storage, and the list view then
            // redraws.
            StreamItem.deleteItems(null, removed);
            notifyDataSetChanged();
        }

        private void playAudio(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;

            // The message id comes from the item detail, defaulting to 0 when missing.
            Integer messageID = item.getDetail().optInt("messageID", 0);

            // The callback ignores the playback result.
            PLUtil.downloadAndPlayAudio(CommunityStream.this, messageID, new PLCallback<Boolean, Void>() {
                @Override
                public void onPostExecute(Boolean result) {
                }
            });
        }

        private void actionButtonClicked(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();
            switch (type) {
                // Feed and media items share a plain-text share sheet. Feed entries send the
                // article title and share link on two lines; media items send the detail's "link".
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article");
                    if (type == StreamItem.Type.FEED_ENTRY) {
                        Article entry = item.getFeedEntry();
                        // getFeedEntry may return null, and then the share carries only the
                        // subject.
                        if (entry != null) {
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, entry.getTitle() + "\n" + entry.getShareLink());
                        }
                    } else {
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, detail.optString("link"));
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                    break;
                case ACADEMIC_ALERT:
                    // contact teacher
                    String teacherEmail = detail.optString("teacherContactEmail");
                    if (teacherEmail != null && teacherEmail.length() > 0) {
                        PLUtil.sendEmail(teacherEmail, CommunityStream.this);
                    }
                    break;
                case CALENDAR_EVENT:
                    // add to calendar
                    CalendarEvent event = new CalendarEvent(detail);
                    Intent addIntent = event.getAddToDeviceIntent();
                    startActivity(Intent.createChooser(addIntent, getString(R.string.Add_to_device_calendar)));
                    break;
                // Inbox and status items have no action button behaviour, so their taps are only
                // logged.
                default:
                    PLLog.debug(CommunityStream.this, ">> Action button for " + type + " not implemented.");
            }
        }

        private void openItemDetail(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();
            switch (type) {
                case FEED_ENTRY:
                    // Defaults apply when the keys are missing: mash 1 and entry -1. The pager
                    // gets a one-element "topStories" list holding just this entry.
                    int mashID = detail.optInt("mashID", 1);
                    final int entryID = detail.optInt("feedEntryID", -1);
                    final ArrayList<Integer> entries = Lists.newArrayList();
                    entries.add(entryID);
                    Intent feedIntent = new Intent(CommunityStream.this, ArticleViewPager.class);
                    feedIntent.putExtra("mashID", mashID);
                    feedIntent.putExtra("entryID", entryID);
                    feedIntent.putIntegerArrayListExtra("topStories", entries);
                    startActivity(feedIntent);
                    break;
                case ACADEMIC_ALERT:
                    // Assignment alerts open the assignment screen with the detail JSON. Other
                    // alerts open the class screen with the detail, a fromAlert flag and the
                    // student account id.
                    boolean isAssignment = detail.optBoolean("isAssignment", false);
                    Intent alertIntent = new Intent(CommunityStream.this, isAssignment ? AccountAssignment.class : AccountClass.class);
                    if (isAssignment) {
                        alertIntent.putExtra("assignment", detail.toString());
                    } else {
                        alertIntent.putExtra("class", detail.toString());
                        alertIntent.putExtra("fromAlert", true);
                        alertIntent.putExtra("accountID", detail.optInt("studentAccountID", 0));
                    }
                    startActivity(alertIntent);
                    break;
                case CALENDAR_EVENT:
                    final String eventID = detail.optString("eventInstanceID", "");
                    Intent eventIntent = new Intent(CommunityStream.this, CalendarEventDetail.class);
                    eventIntent.putExtra("eventID", eventID);
                    startActivity(eventIntent);
                    break;
                case INBOX_MESSAGE:
                    final int messageID = detail.optInt("messageID", 0);
                    // The id is recorded before launching for a result, so onActivityResult knows
                    // which card to remove if the viewer deletes the message.
                    currentMessage = "messages - " + messageID;
                    Intent intent = new Intent(CommunityStream.this, MessageViewPager.class);
                    intent.putExtra("id", messageID);
                    startActivityForResult(intent, RESULT_INBOX_MESSAGE);
                    break;
                case ORG_STATUS:
                    int directoryID = detail.optInt("directoryID", 0);
                    JSONArray orgIDs = detail.optJSONArray("orgIDs");
                    // More than one organization opens the directory listing. Otherwise the single
                    // organization, or id 0 when "orgIDs" is missing, is looked up in the local
                    // database and opened.
                    if (orgIDs != null && orgIDs.length() > 1) {
                        Intent dirIntent = new Intent(CommunityStream.this, Directory.class);
                        dirIntent.putExtra("extraID", directoryID);
                        startActivity(dirIntent);
                    } else {
                        try {
                            // queryForId may return null for an unknown id, and that null is
                            // passed on as the "org" extra.
                            Organization org = db.getOrganizations().queryForId(orgIDs == null ? 0 : orgIDs.optInt(0));
                            Intent orgIntent = new Intent(CommunityStream.this, OrganizationInfo.class);
                            orgIntent.putExtra("org", org);
                            if (directoryID != 0)
                                orgIntent.putExtra("directoryID", directoryID);
                            startActivity(orgIntent);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        private void imageClicked(StreamViewHolder viewHolder) {
            String imageUrl = null;
            String videoUrl = null;
            StreamItem item = viewHolder.item;
            JSONObject detail = item.getDetail();

            switch (item.getType()) {
                case FEED_ENTRY:
                    String feedType = detail.optString("feedType", "");
                    // YouTube entries open through the vnd.youtube scheme using the detail's
                    // "eID". Other feed entries view their "imgUrl" if the detail has one.
                    if ("YOUTUBE".equals(feedType)) {
                        videoUrl = "vnd.youtube:" + detail.optString("eID", "");
                    } else if (detail.has("imgUrl")) {
                        imageUrl = detail.optString("imgUrl", "");
                    }
                    break;
                case MEDIA_ENTRY:
                    // Media items prefer the full "url" and fall back to "url_small".
                    if (detail.has("url")) {
                        imageUrl = detail.optString("url", "");
                    } else if (detail.has("url_small")) {
                        imageUrl = detail.optString("url_small", "");
                    }
                    break;
                default:
                    PLLog.debug(CommunityStream.this, ">> Did not expect an image-clicked event from stream item with type: " + item.getType());
            }

            if (videoUrl != null && videoUrl.length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(videoUrl));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    i.setData(Uri.parse("https://www.youtube.com/watch?v=" + detail.optString("eID", "")));
                    startActivity(i);
                }
            } else if (imageUrl != null && imageUrl.length() > 0) {
                // The image is shown from the local file cached for its URL, not fetched again
                // here.
                File image = net.dorrilin.common.PLUtil.getCachedFile(imageUrl);
                PLUtil.viewImage(CommunityStream.this, image);
            }
        }

        public void setItems(List<StreamItem> items) {
            // The caller's list is kept by reference and sorted in place by StreamItem's natural
            // ordering.
            this.items = items;
            Collections.sort(this.items);
        }

        /**
         * Status items are not carried across pages. After this call the list holds only the
         * status items of the page being added, or none if it had none. Other items are appended
         * without checking for duplicates.
         */
        public void addItems(List<StreamItem> items) {
            // Remove all (and any) status items
            for (Iterator<StreamItem> it = this.items.iterator(); it.hasNext(); ) {
                StreamItem item = it.next();
                if (item.isStatus())
                    it.remove();
            }

            this.items.addAll(items);
            Collections.sort(this.items);
        }

        public int getItemViewLayout(StreamItem.Type type) {
            // Any type not listed returns -1.
            int layout = -1;
            switch (type) {
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    layout = R.layout.stream_social_post;
                    break;
                case ACADEMIC_ALERT:
                    layout = R.layout.stream_academic_alert;
                    break;
                case CALENDAR_EVENT:
                    layout = R.layout.stream_calendar_event;
                    break;
                case INBOX_MESSAGE:
                    layout = R.layout.stream_message;
                    break;
                case ORG_STATUS:
                    layout = R.layout.stream_org_status;
                    break;
            }
            return layout;
        }

        // Display title for the given alert type.
        private String prettyNameForAlertType(String alertType) {
            // The type is compared in lower case, so "MissingAssignment" and "missingassignment"
            // give the same title. Unknown types fall back to the generic alert title.
            alertType = alertType.toLowerCase();

            if (alertType.equals("missingassignment"))
                return getString(R.string.alert_title_missing_assignment);
            else if (alertType.equals("lowassignmentscore"))
                return getString(R.string.alert_title_low_score);
            else if (alertType.equals("classgradeupdate"))
                return getString(R.string.alert_title_class_grade_update);
            if (alertType.equals("classgradedropped"))
                return getString(R.string.alert_title_class_grade_drop);
            else if (alertType.equals("assignmentupdate"))
                return getString(R.string.alert_title_assignment_update);

            return getString(R.string.alert);
        }

        public String getAlertText(JSONObject detail) {
            String alertText;
            // Each alert type fills a different string resource. Description, score and grade
            // default to "" when missing. An unknown type gives the generic alert text.
            String alertType = detail.optString("alertType", "").toLowerCase();
            String description;
            String dueDateString;
            DateTime dueDate;
            String gradeDisplay;
            String score;
            String pattern;

            description = detail.optString("description", "");
            dueDateString = detail.optString("dueDate", "");
            gradeDisplay = detail.optString("gradeDisplay", "");
            score = detail.optString("score", "");

            if (alertType.equals("missingassignment")) {
                // Only missing-assignment alerts parse "dueDate". It is shown as month
                // abbreviation, day and four-digit year (pattern "MMM d, yyyy").
                dueDate = PLUtil.parseDateTime(dueDateString);
                pattern = "MMM d, yyyy";
                dueDateString = dueDate.toString(DateTimeFormat.forPattern(pattern));

                alertText = getString(R.string.stream_alert_text_missing_assignment, description, dueDateString);
            } else if (alertType.equals("lowassignmentscore")) {
                alertText = getString(R.string.stream_alert_text_low_assignment_score, description, score);
            } else if (alertType.equals("classgradeupdate")) {
                alertText = getString(R.string.stream_alert_text_class_grade_update, gradeDisplay);
            } else if (alertType.equals("classgradedropped")) {
                alertText = getString(R.string.stream_alert_text_class_grade_drop, gradeDisplay);
            } else if (alertType.equals("assignmentupdate")) {
                alertText = getString(R.string.stream_alert_text_assignment_update, description, score);
            } else {
                alertText = getString(R.string.alert);
            }
            return alertText;
        }


        /**
         * Binds the holder's current item to the card. The shared header (org title, thumbnail,
         * source icon, subtitle) is filled first, then the type-specific content views.
         */
        private void updateView(View view) {
            StreamViewHolder viewHolder = (StreamViewHolder) view.getTag();
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();

            JSONObject detail = item.getDetail();
            Organization org = item.getOrganization();
            String thumbnailUrl;
            int defaultThumbnailResource;
            // Thumbnails are requested square at the card image height.
            int thumbImgSize = Constants.card_image_height;

            // The organization may be missing.
            if (org == null) {
                viewHolder.cardTitleTextView.setText("");
            } else {
                viewHolder.cardTitleTextView.setText(org.getName());
            }

            // Alerts show the student's photo with an account placeholder. Other items show
            // "displayOrgThumbnail" if present, else "orgThumbnailUrl", with an organization
            // placeholder.
            if (type == StreamItem.Type.ACADEMIC_ALERT) {
                thumbnailUrl = detail.optString("studentPicUrlThumb", "");
                defaultThumbnailResource = R.drawable.account_default;
            } else {
                if (detail.has("displayOrgThumbnail"))
                    thumbnailUrl = detail.optString("displayOrgThumbnail");
                else
                    thumbnailUrl = detail.optString("orgThumbnailUrl", "");
                defaultThumbnailResource = R.drawable.organization_default;
            }

            // Download the image in the background or load with a default resource image
            if (PLUtil.validateString(thumbnailUrl)) {
                // A cached bitmap is shown at once. Otherwise it is downloaded and stored in the
                // cache by the callback.
                Bitmap image = getCachedBitmap(thumbnailUrl);
                if (image != null) {
                    viewHolder.thumbnailImageView.setImageBitmap(image);
                } else {
                    loadBitmap(thumbnailUrl, thumbImgSize, thumbImgSize, new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                                public void bitmapLoaded(String url, Bitmap bitmap) {
                                    setCachedBitmap(url, bitmap);
                                    // The holder may have been rebound to another item before the
                                    // download finishes. This check keeps the thumbnail off the
                                    // wrong card, while the bitmap is still cached.
                                    if (viewHolder.item == item)
                                        viewHolder.thumbnailImageView.setImageBitmap(bitmap);
                                }
                            }
                    );
                }
            } else {
                // No usable URL shows the type's placeholder drawable.
                viewHolder.thumbnailImageView.setImageResource(defaultThumbnailResource);
            }

            // Source image
            switch (type) {
                case FEED_ENTRY:
                    // Feed and media items show an icon for their feed or source type. Everything
                    // else, and a missing type, shows the default small icon.
                    String feedType = item.getDetail().optString("feedType");
                    if (feedType != null && feedType.length() > 0) {
                        viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(feedType));
                    } else {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                    }
                    break;
                case MEDIA_ENTRY:
                    String sourceType = item.getDetail().optString("sourceType");
                    if (sourceType != null && sourceType.length() > 0) {
                        viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(sourceType));
                    } else {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                    }
                    break;
                default:
                    viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                    break;
            }

            // Card subtitle
            switch (type) {
                // Calendar cards show the calendar name in the header. All other cards show the
                // item time, formatted like "Mar 5, 2014, 09:30 AM".
                case CALENDAR_EVENT:
                    viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("calendarName", ""));
                    break;
                default:
                    DateTime time = item.getTime();
                    String timeString = time.toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
                    viewHolder.cardSubtitleTextView.setText(timeString);
                    break;
            }

            // Populate / show / hide content views
            switch (type) {
                case FEED_ENTRY:
                    String titleText = detail.optString("title", "");
                    String bodyText;
                    if (detail.has("plaintext"))
                        bodyText = detail.optString("plaintext", "");
                    else
                        bodyText = detail.optString("summary");
                    // The body prefers "plaintext" over "summary" and has HTML stripped.
                    bodyText = PLUtil.stripHTMLFromString(bodyText);

                    // See if we have overlapping text between the title and body, clear title if so
                    if (bodyText.toLowerCase().startsWith(titleText.toLowerCase()))
                        titleText = "";

                    String imageUrl = detail.optString("imgUrl", "");

                    // Example: title "Snow day" with body "snow day: classes cancelled" share a
                    // case-insensitive prefix, so the title is cleared and hidden and only the
                    // body shows. An empty title is hidden the same way.
                    viewHolder.titleTextView.setText(titleText);
                    viewHolder.titleTextView.setVisibility(titleText.length() > 0 ? View.VISIBLE : View.GONE);

                    viewHolder.bodyTextView.setText(bodyText);
                    viewHolder.bodyTextView.setVisibility(bodyText.length() > 0 ? View.VISIBLE : View.GONE);

                    boolean hasVideo = "YOUTUBE".equals(detail.optString("feedType", ""));
                    // The play overlay shows only for YouTube feed entries. Tapping it goes to
                    // imageClicked like the image itself.
                    viewHolder.playVideoImage.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

                    if (imageUrl.length() > 0) {
                        // Feed images use "imgHeight" and "imgWidth", defaulting to 1. Without an
                        // image URL the image view is hidden.
                        loadImage(imageUrl, viewHolder, detail.optInt("imgHeight", 1), detail.optInt("imgWidth", 1));
                    } else {
                        viewHolder.imageView.setVisibility(View.GONE);
                    }

                    break;
                case MEDIA_ENTRY:
                    // Media cards show "combinedDescription" without HTML and never a title. The
                    // image prefers "url" and falls back to "url_small".
                    bodyText = PLUtil.stripHTMLFromString(detail.optString("combinedDescription", ""));
                    imageUrl = detail.optString("url", "");
                    if (imageUrl.length() == 0)
                        imageUrl = detail.optString("url_small", "");

                    viewHolder.titleTextView.setVisibility(View.GONE);

                    viewHolder.bodyTextView.setText(bodyText);
                    viewHolder.bodyTextView.setVisibility(bodyText.length() > 0 ? View.VISIBLE : View.GONE);

                    if (imageUrl.length() > 0) {
                        loadImage(imageUrl, viewHolder, detail.optInt("height", 1), detail.optInt("width", 1));
                    } else {
                        viewHolder.imageView.setVisibility(View.GONE);
                    }

                    // Social share button
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);

                    break;
                case ACADEMIC_ALERT:
                    // Alert cards show a title from the alert type, the course name, and the text
                    // built by getAlertText.
                    viewHolder.titleTextView.setText(prettyNameForAlertType(detail.optString("alertType", "")));
                    viewHolder.subtitleTextView.setText(detail.optString("courseName", ""));
                    viewHolder.bodyTextView.setText(getAlertText(detail));
                    break;
                case CALENDAR_EVENT:
                    boolean allDay = detail.optBoolean("allDay", false);
                    String startDateTime = detail.optString("startDateTime");
                    String endDateTime = detail.optString("endDateTime");
                    DateTime eventStart = PLUtil.parseDateTime(startDateTime);
                    DateTime eventEnd = PLUtil.parseDateTime(endDateTime);
                    // For all-day events the end is moved back one minute, so an end at midnight
                    // (for example 00:00 of the next day) counts as 23:59 of the day before.
                    if (allDay)
                        eventEnd = eventEnd.minusMinutes(1);

                    String eventDate = CalendarEvent.getStreamDateString(CommunityStream.this, eventStart, eventEnd, allDay);
                    String eventTime = CalendarEvent.getStreamTimeString(CommunityStream.this, eventStart, eventEnd, allDay);
                    // The "upcoming" label shows only while the event's start is still in the
                    // future.
                    int upcomingVisibility = eventStart.isAfterNow() ? View.VISIBLE : View.GONE;

                    viewHolder.titleTextView.setText(detail.optString("summary", ""));
                    // The large date shows only the day of month of the start.
                    viewHolder.subtitleTextView.setText(String.valueOf(eventStart.getDayOfMonth()));
                    viewHolder.upcomingTextView.setVisibility(upcomingVisibility);

                    // Each label and value pair is hidden together when its text is empty.
                    updateField(viewHolder.dateLabelTextView, viewHolder.dateTextView, eventDate);
                    updateField(viewHolder.timeLabelTextView, viewHolder.timeTextView, eventTime);
                    updateField(viewHolder.locationLabelTextView, viewHolder.locationTextView, detail.optString("location", ""));
                    updateField(viewHolder.detailsLabelTextView, viewHolder.detailsTextView, detail.optString("description", ""));

                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_calendar_add_button);
                    break;
                case INBOX_MESSAGE:
                    viewHolder.titleTextView.setText(detail.optString("subject", ""));

                    String sender = detail.optString("sender", "");
                    viewHolder.subtitleTextView.setText(sender);
                    viewHolder.subtitleTextView.setVisibility(sender.length() > 0 ? View.VISIBLE : View.GONE);

                    // The body prefers "raw" over "plaintext".
                    String body = detail.optString("raw", "");
                    if (body.length() == 0)
                        body = detail.optString("plaintext", "");

                    viewHolder.bodyTextView.setText(body);

                    // Example: an "audioLength" of 125.7 is cut to 125, then 125 / 60 = 2 and 125
                    // % 60 = 5, so the label reads "<audio> (2:05)".
                    boolean hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0) > 0;
                    viewHolder.audioRow.setVisibility(hasAudio ? View.VISIBLE : View.GONE);

                    if (hasAudio) {
                        double audioLength = detail.optDouble("audioLength", 0);
                        String audioLabelString = String.format("%1$s (%2$s:%3$02d)", getString(R.string.audio),
                                (int) audioLength / 60, (int) audioLength % 60);

                        viewHolder.audioLabel.setText(audioLabelString);
                        viewHolder.audioLabel.setVisibility(View.VISIBLE);
                    }

                    // Update the layout size of the ListView when it's visible
                    boolean hasAttachments = detail.optBoolean("hasAttachment", false);
                    // The attachments list is shown only when the detail's "hasAttachment" is
                    // true.
                    viewHolder.attachmentsListView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
                    if (hasAttachments) {
                        viewHolder.attachmentsAdapter.setItem(item);
                        JSONArray attachments = detail.optJSONArray("attachments");
                        int length = attachments == null ? 0 : attachments.length();
                        ViewGroup.LayoutParams layoutParams = viewHolder.attachmentsListView.getLayoutParams();
                        if (layoutParams != null) {
                            // The nested list is given the height of all its rows plus padding, so
                            // it shows every attachment inside the card. Example: 3 attachments
                            // with a 48px row and 8px padding give 3 × 48 + 8 = 152px.
                            layoutParams.height = (int) ((PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height) * length) + PLApplication.getContext().getResources().getDimension(R.dimen.card_internal_padding));
                            viewHolder.attachmentsListView.setLayoutParams(layoutParams);
                        }
                    }

                    break;
                case ORG_STATUS:
                    final String statusName = detail.optString("name", "");
                    final JSONArray orgIDs = detail.optJSONArray("orgIDs");
                    // Status cards show the status name, its color and description. The "see more"
                    // text says organization or organizations depending on whether "orgIDs" holds
                    // more than one id.
                    final boolean multiple = orgIDs != null && orgIDs.length() > 1;
                    final int moreTextID = multiple ? R.string.Click_to_see_org_list : R.string.Click_to_see_org;

                    viewHolder.titleTextView.setText(statusName);
                    viewHolder.bodyTextView.setText(detail.optString("description", ""));
                    viewHolder.statusColorView.setBackgroundColor(Organization.colorForStatus(statusName));
                    viewHolder.seeMoreTextView.setText(getString(moreTextID, PLUtil.getOrgLabel(multiple).toLowerCase()));
                    break;
            }
        }

        /**
         * Sizes the image view from the image's reported size, then shows the cached bitmap or
         * starts a download that reports to this holder.
         */
        private void loadImage(final String url, StreamViewHolder viewHolder, Integer height, Integer width) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            // Before the first layout the view's width is 0, so 640 is used instead.
            Integer maxWidth = viewHolder.imageView.getWidth();
            if (maxWidth == 0) // in case we don't have width
                maxWidth = 640;

            // Example: a 1280×720 image with a 640 limit gives scale 0.5, so the target is
            // 640×360. A 320×200 image gives scale 2, so it is left at 320×200.
            Float scale = (float) maxWidth / (float) width;
            Integer targetHeight = height, targetWidth = width;
            if (scale < 1.0) { // don't scale up images
                targetHeight = (int) Math.ceil(height * scale);
                targetWidth = maxWidth;
            }

            // Set the dimensions of the ImageView.
            ViewGroup.LayoutParams layoutParams = viewHolder.imageView.getLayoutParams();
            if (layoutParams != null) {
                // The view is given its width and height before the download, so the row keeps its
                // final height while the spinner shows.
                layoutParams.width = maxWidth;
                layoutParams.height = targetHeight;
                viewHolder.imageView.setLayoutParams(layoutParams);
            }

            // Download the image in the background
            final StreamItem originalItem = viewHolder.item;
            Bitmap image = getCachedBitmap(url);
            // On a cache hit the spinner is hidden and the bitmap is shown at once.
            if (image != null) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.imageView.setImageBitmap(image);
            } else {
                // INVISIBLE rather than GONE keeps the image's space in the card while the
                // progress spinner shows.
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);

                // A download still pending for this holder's previous item has its callback
                // cancelled, so it cannot reach the card.
                if (viewHolder.bitmapLoadedCallback != null && viewHolder.loadBitmapTask != null) {
                    viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                }

                viewHolder.bitmapLoadedCallback = new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                    public void bitmapLoaded(String url, Bitmap bitmap) {
                        setCachedBitmap(url, bitmap);
                        viewHolder.progressBar.setVisibility(View.GONE);
                        // The bitmap is cached and the spinner hidden in every case, but the image
                        // is shown only if the holder still shows the item that started the
                        // download.
                        if (viewHolder.item == originalItem) {
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }
                        // Clearing both fields marks the holder as having no pending load, so
                        // recycling or rebinding has nothing to cancel.
                        viewHolder.bitmapLoadedCallback = null;
                        viewHolder.loadBitmapTask = null;
                    }
                };

                // The task returned by loadBitmap is kept so its callback can be cancelled on
                // rebind or recycle.
                viewHolder.loadBitmapTask = loadBitmap(url, targetWidth, targetHeight, viewHolder.bitmapLoadedCallback);
            }

        }

        private void updateField(TextView label, TextView field, String text) {
            // Layouts without a given label or value leave these views null, and then nothing is
            // changed.
            if (label == null || field == null)
                return;

            if (text.length() == 0) {
                label.setVisibility(View.GONE);
                field.setVisibility(View.GONE);
            } else {
                field.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                field.setText(text);
            }
        }

        /**
         * Runs once per newly inflated card. It finds the views its type's layout provides and
         * registers the clickable ones with this adapter.
         */
        private void fillViewHolder(StreamItem.Type type, StreamViewHolder viewHolder, View view) {
            // Non-specific fields
            viewHolder.cardHeader = view.findViewById(R.id.card_header);
            viewHolder.thumbnailImageView = (ImageView) view.findViewById(R.id.card_image);
            viewHolder.sourceImageView = (ImageView) view.findViewById(R.id.card_type_image);
            viewHolder.cardTitleTextView = (TextView) view.findViewById(R.id.card_title);
            viewHolder.cardSubtitleTextView = (TextView) view.findViewById(R.id.card_subtitle);

            switch (type) {
                case FEED_ENTRY:
                    // FEED_ENTRY has no break, so feed cards also get every post view from the
                    // MEDIA_ENTRY case, plus the play overlay.
                    viewHolder.playVideoImage = (ImageView) view.findViewById(R.id.stream_play_video);
                case MEDIA_ENTRY:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_post_title);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_post_text);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                case ACADEMIC_ALERT:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_alert_title);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_alert_subtitle);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_alert_body);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_alert_action_button);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                case CALENDAR_EVENT:
                    viewHolder.detailView = view.findViewById(R.id.stream_calendar_detail_view);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_calendar_event_name);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_calendar_large_date);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_calendar_add_button);
                    viewHolder.dateLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_date_field);
                    viewHolder.dateTextView = (TextView) view.findViewById(R.id.stream_calendar_date);
                    viewHolder.timeLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_time_field);
                    viewHolder.timeTextView = (TextView) view.findViewById(R.id.stream_calendar_time);
                    viewHolder.locationLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_location_field);
                    viewHolder.locationTextView = (TextView) view.findViewById(R.id.stream_calendar_location);
                    viewHolder.detailsLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_details_field);
                    viewHolder.detailsTextView = (TextView) view.findViewById(R.id.stream_calendar_details);
                    viewHolder.upcomingTextView = (TextView) view.findViewById(R.id.card_header_upcoming_label);

                    viewHolder.clickableViews.add(viewHolder.detailView);
                    break;
                case INBOX_MESSAGE:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_message_subject);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_message_sender);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_message_body);
                    viewHolder.audioRow = view.findViewById(R.id.stream_message_audio_row);
                    viewHolder.audioLabel = (TextView) view.findViewById(R.id.message_audio_label);

                    viewHolder.attachmentsListView = (ListView) view.findViewById(R.id.stream_message_attachments);
                    viewHolder.attachmentsAdapter = new MessageAttachmentsListAdapter();
                    viewHolder.attachmentsListView.setAdapter(viewHolder.attachmentsAdapter);
                    viewHolder.attachmentsListView.setOnItemClickListener(viewHolder.attachmentsAdapter);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.audioRow);
                    break;
                case ORG_STATUS:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_org_status_name);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_org_status_description);
                    viewHolder.statusColorView = view.findViewById(R.id.stream_org_status_color);
                    viewHolder.seeMoreTextView = (TextView) view.findViewById(R.id.stream_org_status_more);
                    viewHolder.detailView = view.findViewById(R.id.stream_org_status_rect);

                    viewHolder.clickableViews.add(viewHolder.detailView);
                    viewHolder.clickableViews.add(viewHolder.seeMoreTextView);
                    break;
            }

            // Every card type except media makes its header clickable. A header tap falls through
            // onClick to openItemDetail.
            if (type != StreamItem.Type.MEDIA_ENTRY)
                viewHolder.clickableViews.add(viewHolder.cardHeader);
            // The action button, image and play overlay are added only for layouts that have them.
            if (viewHolder.actionButton != null)
                viewHolder.clickableViews.add(viewHolder.actionButton);
            if (viewHolder.imageView != null)
                viewHolder.clickableViews.add(viewHolder.imageView);
            if (viewHolder.playVideoImage != null)
                viewHolder.clickableViews.add(viewHolder.playVideoImage);
            for (View clickableView : viewHolder.clickableViews) {
                // Each clickable view's tag is the card root, which is how onClick finds the
                // holder. The adapter is the click listener for all of them.
                clickableView.setTag(view);
                clickableView.setOnClickListener(this);
            }
        }

        /**
         * Called when a card leaves the screen for reuse. It hides the spinner and cancels the
         * pending post-image callback so that download does not touch a card about to show another
         * item. Thumbnail loads are not tracked here; their callbacks check the item instead.
         */
        public void onMovedToScrapHeap(View view) {
            StreamViewHolder viewHolder = (StreamViewHolder) view.getTag();
            if (viewHolder != null) {
                PLLog.debug("** Recycling view for item " + viewHolder.item.toString());
                if (viewHolder.progressBar != null)
                    viewHolder.progressBar.setVisibility(View.GONE);
                if (viewHolder.loadBitmapTask != null && viewHolder.bitmapLoadedCallback != null) {
                    viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                    viewHolder.loadBitmapTask = null;
                    viewHolder.bitmapLoadedCallback = null;
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with item 15 first, 5 items visible and 20 in total, 15 + 5 = 20 reaches
            // the end and loads the next page, unless a load is running or the last page was
            // empty.
            if (!doneLoading && !loading && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                loadStream();
            }
        }
    }

    /**
     * Holds the views of one card plus the item it currently shows. Fields that a type's layout
     * lacks stay null, and updateView touches only the fields of the item's own type.
     */
    private static class StreamViewHolder {
        public StreamItem item;
        public View cardHeader;
        public ImageView thumbnailImageView;
        public ImageView sourceImageView;
        public TextView cardTitleTextView;
        public TextView cardSubtitleTextView;

        public TextView titleTextView;
        public TextView subtitleTextView;
        public TextView bodyTextView;
        public TextView upcomingTextView;

        // Image type cards
        public ImageView imageView;

        // Item specific clickable views
        public View detailView;
        public ImageButton actionButton;
        public View audioRow;

        public View statusColorView;
        public TextView seeMoreTextView;

        // Calendar event items
        public TextView dateLabelTextView;
        public TextView dateTextView;
        public TextView timeLabelTextView;
        public TextView timeTextView;
        public TextView locationLabelTextView;
        public TextView locationTextView;
        public TextView detailsLabelTextView;
        public TextView detailsTextView;

        // Social (image) type cards
        public ProgressBar progressBar;
        public ImageView playVideoImage;

        public TextView audioLabel;

        public ListView attachmentsListView;
        public MessageAttachmentsListAdapter attachmentsAdapter;

        /**
         * Views given this adapter as click listener in fillViewHolder. Each view's tag points
         * back to the card root.
         */
        public List<View> clickableViews = Lists.newArrayList();

        /**
         * The post image's pending download. Both fields are set together in loadImage and cleared
         * together when the load finishes or the card is recycled.
         */
        public net.dorrilin.common.PLUtil.BitmapLoadedCallback bitmapLoadedCallback;
        public net.dorrilin.common.PLUtil.LoadBitmapTask loadBitmapTask;
    }

    /**
     * Loads one page of the stream. A full load first shows what is stored in the database, then
     * fetches the first page and replaces the list; later loads append the next page. It reads and
     * writes the activity's paging state (pageDateTime, tiebreakerIDs, fullLoad, doneLoading)
     * directly, writing it only in onPostExecute. loadStream cancels any running task before
     * starting another; a cancelled task may still be reading, but never runs onPostExecute.
     */
    private static class LoadStreamTask extends AsyncTask<Void, List<StreamItem>, List<StreamItem>> {
        /**
         * The raw page returned by the API, read again by onPostExecute. It stays null when the
         * request gave nothing back.
         */
        private JSONObject stream;

        /**
         * The activity whose paging state and views this task reads and updates.
         */
        private CommunityStream context;
        private boolean fullLoad;

        public LoadStreamTask(CommunityStream context, boolean fullLoad) {
            this.context = context;
            this.fullLoad = fullLoad;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, switching the screen to its loading
            // state.
            context.setLoading(true);
        }

        @Override
        protected void onProgressUpdate(List<StreamItem>... values) {
            // Marking the cache as shown makes setLoading keep the list visible with the loading
            // bar, instead of the overlay, while the page is fetched.
            context.hasCache = true;
            // A null stream keeps saveStreamItems from writing the stored items back.
            context.setStreamItems(values[0], null);
            context.setLoading(true);
        }

        @Override
        protected List<StreamItem> doInBackground(Void... params) {
            Map<String, StreamItem> itemMap = Maps.newHashMap();
            List<StreamItem> items = Lists.newArrayList();
            List<Integer> deletedMessageIDs = Lists.newArrayList();
            // The dao stays null if it cannot be obtained. It is used only for the delete after a
            // full load.
            Dao<StreamItem, String> dao = null;

            try {
                dao = context.db.getStreamItems();
            } catch (SQLException e) {
                PLLog.error(context, "Error getting StreamItem dao", e);
            }

            if (fullLoad) {
                // Stored items are shown only on a full load and only when there are any.
                List<StreamItem> cache = getCachedItems();
                if (cache.size() > 0) {
                    publishProgress(cache);
                }
            }

            JSONObject tiebreakerObj = null;
            // Example: tiebreakers holding keys 12 and 15 in group "messages" are sent as
            // {"messages":[12,15]}. An empty map sends null.
            if (!context.tiebreakerIDs.isEmpty()) {
                tiebreakerObj = new JSONObject();
                for (Map.Entry<String, Set<Object>> entry : context.tiebreakerIDs.entrySet()) {
                    JSONArray values = new JSONArray();
                    for (Object o : entry.getValue()) {
                        values.put(o);
                    }
                    try {
                        tiebreakerObj.put(entry.getKey(), values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // pageDateTime is null on the first page after a refresh; after each returned page it
            // holds the parsed "nextMaxTime" for the following request, set by onPostExecute.
            stream = Api.StreamGetPage(context.pageDateTime, tiebreakerObj);
            if (stream != null) {
                // Ids of inbox messages marked deleted on the device are read first, so those
                // messages are left out of the page.
                Cursor c = Data.selectFromDB("SELECT _id FROM InboxMessage WHERE deleted = 1", context.db);
                while (c.moveToNext()) {
                    deletedMessageIDs.add(c.getInt(0));
                }
                c.close();

                JSONArray statusArr = stream.optJSONArray("status");
                if (statusArr != null) {
                    for (int i = 0; i < statusArr.length(); i++) {
                        JSONObject orderDict = statusArr.optJSONObject(i);
                        try {
                            // Each status entry is tagged with group "status" before parsing. That
                            // group is used for tiebreakers and by the stored-items query.
                            orderDict.put("group", "status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                        StreamItem item = StreamItem.fromJson(orderDict, stream);
                        items.add(item);
                        itemMap.put(item.getId(), item);
                    }
                }

                JSONArray itemsArr = stream.optJSONArray("items");
                if (itemsArr != null) {
                    for (int i = 0; i < itemsArr.length(); i++) {
                        JSONObject itemDict = itemsArr.optJSONObject(i);
                        if (itemDict != null) {
                            StreamItem item = StreamItem.fromJson(itemDict, stream);
                            StreamItem.Type type = item.getType();
                            // Don't add deleted messages.
                            if (type != StreamItem.Type.INBOX_MESSAGE ||
                                    !deletedMessageIDs.contains(item.getKeyAsInteger(0))) {
                                items.add(item);
                                itemMap.put(item.getId(), item);
                            }
                        }
                    }
                }
            }

            // On a full load that got a page every stored stream item is deleted here, after the
            // cache was published. The fresh page is written back by onPostExecute through
            // setStreamItems. A load that got no page (e.g. offline) keeps the stored items.
            // A cancelled load deletes nothing, as no onPostExecute writes its page back.
            if (fullLoad && stream != null && !isCancelled())
                StreamItem.deleteAllItems(dao);

            return items;
        }

        @Override
        protected void onPostExecute(List<StreamItem> items) {
            // From here on loadStream appends pages until refreshStream sets fullLoad again; a full
            // load that got no page stays full. The task's own fullLoad copy still decides below
            // whether to replace or append.
            if (stream != null)
                context.fullLoad = false;

            // Update the list of tiebreaker IDs.
            for (StreamItem item : items) {
                // Tiebreakers grow with every page and are reset only by refreshStream. Calendar
                // and status items contribute their key as is, others their key as an integer.
                String group = item.getGroup();
                if (!context.tiebreakerIDs.containsKey(group))
                    context.tiebreakerIDs.put(group, Sets.newHashSet());
                Set<Object> ids = context.tiebreakerIDs.get(group);
                if (item.isCalendarEvent() || item.isStatus())
                    ids.add(item.getKey());
                else
                    ids.add(item.getKeyAsInteger());
            }

            // Are we done loading?
            if (stream != null) {
                // Setup the query for next time. This runs only for a load that was not cancelled,
                // so a load that a refresh cancelled cannot overwrite the reset pageDateTime. Joda's
                // parseDateTime throws IllegalArgumentException when the text does not match the
                // format.
                context.pageDateTime = PLUtil.getTimezoneApiDateFormat().parseDateTime(stream.optString("nextMaxTime"));
                JSONArray itemsArr = stream.optJSONArray("items");
                // Only an empty "items" array ends paging. A page with no "items" key leaves
                // doneLoading unchanged.
                if (itemsArr != null && itemsArr.length() == 0) {
                    context.doneLoading = true;
                }
            }

            // A full load that got no page leaves the stored items it showed in place.
            if (fullLoad && stream != null) {
                // A full load replaces the list, scrolls back to the top and stops any fling.
                context.setStreamItems(items, stream);
                context.streamListView.setSelectionAfterHeaderView();
                PLUtil.stopScrolling(context.streamListView);
            } else if (!fullLoad) {
                // An appending load adds whatever it got, which is an empty list when the request
                // failed.
                context.addStreamItems(items, stream);
            }

            // Ending the loading state also picks between the list and the empty text, based on
            // the adapter's count.
            context.setLoading(false);
        }

        /**
         * Reads the stored items that belong to the sources currently followed, as the list shown
         * before the first page arrives.
         */
        private List<StreamItem> getCachedItems() {
            List<StreamItem> cache = Lists.newArrayList();

            // Get all feed, calendar and media group ids
            List<Integer> feedIDs = PLUtil.getStreamFeedIDs();
            List<Integer> calendarIDs = PLUtil.getStreamCalendarIDs();
            List<Integer> mediaSourceIDs = PLUtil.getStreamMediaSourceIDs();

            // Inbox clauses
            List<Integer> inboxOrgIDs = PLUtil.getInboxOrganizationIDs();
            boolean includePrivate = PLUtil.isLoggedIn();
            // These raw SQL conditions are always true or always false. They switch the private
            // message and alert clauses on only when logged in.
            String trueIfPrivate = includePrivate ? "1 = 1" : "1 = 2";

            try {
                Dao<StreamItem, String> dao = context.db.getStreamItems();

                QueryBuilder<StreamItem, String> queryBuilder = dao.queryBuilder();
                Where<StreamItem, String> w = queryBuilder.where();
                // An item matches if its feed, calendar or media source is followed, or if it is a
                // message or alert allowed by the clauses below, or if it is a status item.
                w.or(w.in("feedID", feedIDs), w.in("calendarID", calendarIDs), w.in("mediaSourceID", mediaSourceIDs),
                        // Public inbox messages and alerts
                        w.and(w.eq("group", "messages"), w.eq("private", false), w.in("organizationID", inboxOrgIDs)),
                        // Private inbox messages and alerts if logged in
                        w.and(w.raw(trueIfPrivate), w.eq("private", true), w.eq("group", "messages")),
                        w.and(w.raw(trueIfPrivate), w.eq("group", "alerts")),
                        // Add status items
                        w.eq("group", "status"));
                PreparedQuery<StreamItem> query = queryBuilder.prepare();
                PLLog.debug(context, "Cached Stream Items Query: " + query.getStatement());

                // A query error is printed and leaves the list empty, so the full load just waits
                // for the page.
                cache.addAll(dao.query(query));
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return cache;
        }
    }
}
