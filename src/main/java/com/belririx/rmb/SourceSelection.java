/*
 * Runs a two-step Android list screen for choosing which news and sports feeds, calendars,
 * cafeteria menus, media sources and inbox organizations to follow: first a list of organizations,
 * then the checkable sources of the one tapped. onCreate reads the requested types from the
 * intent, copies the stored selections into the original and updated maps, and starts
 * CreateOrganizationAdapter to build the organization list. A tap on an organization runs
 * CreateSourceAdapter, which swaps in a SourceListAdapter; toggling its rows edits the updated
 * sets and the shared OrganizationWithSources counts. Back, or any options item while sources are
 * shown, puts the organization list back, and onPause writes each changed set to settings and
 * broadcasts the change.
 */
package com.belririx.rmb;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.ViewHolder;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both adapters implement OnItemClickListener and onListItemClick forwards taps to whichever one
 * is set, so any adapter placed on this list must implement that interface.
 */
public class SourceSelection extends PLListActivity {
	/**
	 * Set only in CreateOrganizationAdapter.onPostExecute when loading succeeded;
	 * SourceListAdapter reads the tapped organization and its counts through it.
	 */
	private SourceOrganizationAdapter organizationAdapter;

	// The kinds of sources to show.
	private EnumSet<SourceType> types;

	// When selecting sources for streams, Facebook and Flickr media sources are excluded.
	private boolean forStream;

	// Selected IDs when opened and as currently edited; onPause saves every type whose sets differ.
	private Map<SourceType, Set<Integer>> original = Maps.newHashMap();
	/**
	 * Entries exist only for requested types; rows of a type are only built when that type is
	 * requested, so lookups made from rows find an entry.
	 */
	private Map<SourceType, Set<Integer>> updated = Maps.newHashMap();

	// Organizations whose sources are currently being loaded
	private Set<Organization> currentlyLoading = Sets.newHashSet();

	// Section titles per source type
	private Map<SourceType, String> titleMap = Maps.newHashMap();

	// Background tasks, cancelled in onDestroy
	private CreateSourceAdapter createSourceAdapterTask;
	/**
	 * Each task field is reset to null in that task's own onPostExecute.
	 */
	private CreateOrganizationAdapter createOrganizationAdapterTask;

	/**
	 * The source list currently shown, or null on the organization list; the count callback uses
	 * it to refresh the open list when its organization's counts arrive, and a failed load also
	 * leaves it null.
	 */
	private SourceListAdapter sourceAdapter = null;

	/**
	 * Pairs an organization with its counts of selected and available sources for the requested
	 * types, where -1 means not yet counted. SourceListAdapter.updateSource keeps selectedCount in
	 * step as rows are toggled, so the organization row and the All row need no requery.
	 */
	private class OrganizationWithSources implements PLFilter.PLFilterable {
		Organization organization;
		int selectedCount = -1;
		int availableCount = -1;

		@Override
		public String getFilterString() {
			// Filtering the organization list matches on the organization's own filter string.
			return organization.getFilterString();
		}
	}

	/**
	 * Loaded in onCreate only when the network is on, then given 20dp bounds there, because
	 * setCompoundDrawables draws a drawable with the bounds it already has.
	 */
	private static Drawable RSS_ICON;
	private static Drawable FACEBOOK_ICON;
	private static Drawable TWITTER_ICON;
	private static Drawable YOUTUBE_ICON;
	private static Drawable INSTAGRAM_ICON;
	private static Drawable DROPBOX_ICON;
	private static Drawable FLICKR_ICON;

	@Override
	protected String getAnalyticsViewTitle() {
		return getAnalyticsViewTitle(true);
	}

	/**
	 * Chooses the analytics title from the requested types: several types report as following
	 * schools, a single type gets its own setup title, and the suffix marks the organization step.
	 * Example: types {CALENDAR} with selectOrganization true gives "Setup Calendars - Select
	 * Organization"; the source step passes false and gets "Setup Calendars". An empty set, as
	 * left when offline, gives "Follow Schools".
	 */
	private String getAnalyticsViewTitle(boolean selectOrganization) {
		String title = "Follow Schools";
		if (types.size() > 1) {
			title = "Follow Schools";
		} else {
			if (types.contains(SourceType.NEWS)) {
				title = "Setup News";
			} else if (types.contains(SourceType.SPORTS)) {
				title = "Setup Sports";
			} else if (types.contains(SourceType.CALENDAR)) {
				title = "Setup Calendars";
			} else if (types.contains(SourceType.CAFETERIA)) {
				title = "Setup Menus";
			} else if (types.contains(SourceType.NOTIFICATIONS)) {
				title = "Setup Notifications";
			} else if (types.contains(SourceType.MEDIA)) {
				title = "Setup Media";
			}
		}
		return title + (selectOrganization ? " - Select Organization" : "");
	}

	/**
	 * toString gives the title-cased name, used as the fallback section header and in analytics
	 * event labels.
	 */
	public enum SourceType {
		NEWS,
		SPORTS,
		CALENDAR,
		CAFETERIA,
		NOTIFICATIONS,
		MEDIA;

		@Override
		public String toString() {
			return PLUtil.toTitleCase(name());
		}

		/**
		 * Setting key holding each type's selected IDs; onPause writes these same keys as
		 * literals, so a renamed key has to change in both places.
		 */
		public String getSelectedSettingName() {
			String s = null;
			switch (this) {
				case NEWS:
					s = "news_selected";
					break;
				case SPORTS:
					s = "sports_selected";
					break;
				case CALENDAR:
					s = "calendars_selected_native";
					break;
				case CAFETERIA:
					s = "calendars_selected_native_CAFETERIA";
					break;
				case NOTIFICATIONS:
					s = "inbox_following";
					break;
				case MEDIA:
					s = "media_sources_selected";
					break;
			}
			return s;
		}
	}

	/**
	 * First-step list of section header strings and OrganizationWithSources rows; counts are
	 * filled in lazily as rows are drawn, and a tap records the organization and loads its
	 * sources.
	 */
	private class SourceOrganizationAdapter extends PLArrayAdapter<String, OrganizationWithSources> implements AdapterView.OnItemClickListener {
		private Set<String> loadingImages = Sets.newHashSet();
		/**
		 * The organization whose sources are open; SourceListAdapter reads and adjusts its counts
		 * through getCurrentlySelected.
		 */
		private OrganizationWithSources currentSelected = null;

		public SourceOrganizationAdapter(List rows) {
			super(rows, String.class, OrganizationWithSources.class);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder.TwoLineRowWithImage holder;

			if (convertView == null) {
				if (type == HEADER) {
					convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
					holder = null;
				} else {
					convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
					holder = new ViewHolder.TwoLineRowWithImage();
					holder.line1 = (TextView)convertView.findViewById(android.R.id.text1);
					holder.line2 = (TextView)convertView.findViewById(android.R.id.text2);
					holder.image = (ImageView)convertView.findViewById(R.id.image);
					convertView.setTag(holder);
				}
			} else {
				// A recycled non-header row carries its holder in the tag; a recycled header has
				// no tag, so holder is null there and the HEADER branch never touches it.
				holder = (ViewHolder.TwoLineRowWithImage)convertView.getTag();
			}

			if (type == HEADER) {
				((TextView)convertView).setText((String)getItem(position));
			} else {
				final OrganizationWithSources ows = (OrganizationWithSources)getItem(position);
				holder.line1.setText(ows.organization.getName());

				// If the counts are unknown, work them out.
				if (ows.availableCount == -1) {
					// Each type has its own freshness key: feeds per organization and mash name,
					// calendars under "native", media with no qualifier; calendar and cafeteria
					// both use the calendar flag, and notifications need no loading at all.
					boolean newsStale = PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, ows.organization.getId(), "news");
					boolean sportsStale = PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, ows.organization.getId(), "sports");
					boolean calendarsStale = PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, ows.organization.getId(), "native");
					boolean mediaStale = PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA_SOURCES, ows.organization.getId());

					// Nothing stale: count from the local database. Otherwise load the sources first.
					if (!((types.contains(SourceType.NEWS) && newsStale) ||
						(types.contains(SourceType.SPORTS) && sportsStale) ||
						((types.contains(SourceType.CALENDAR) && calendarsStale) ||
						(types.contains(SourceType.CAFETERIA) && calendarsStale)) ||
						(types.contains(SourceType.MEDIA) && mediaStale
					))) {
						// If the first query throws, availableCount stays -1 and the next draw of
						// this row tries again.
						try {
							ows.availableCount = getSourceCountForOrganization(ows.organization);
							ows.selectedCount = getSelectedSourceCountForOrganization(ows.organization);
						} catch (SQLException e) {
							PLLog.printStackTrace(e);
						}
						holder.line2.setText(getString(R.string.selected_count, ows.selectedCount, ows.availableCount));
					} else {
						// currentlyLoading stops repeated draws of the same row from starting
						// several loads; the callback removes the organization when its load
						// finishes.
						if (!currentlyLoading.contains(ows.organization)) {
							currentlyLoading.add(ows.organization);

							// Asks PLUtil.loadOrgSources to load this organization's sources for
							// the requested types; the callback then recounts from the local
							// database.
							PLUtil.loadOrgSources(ows.organization.getId(), types, new PLCallback<Void, Void>() {
								@Override
								public void onPostExecute(Void result) {
									if (organizationAdapter != null) {
										currentlyLoading.remove(ows.organization);

										try {
											// Both counts are computed into locals before either
											// field is set, so a failing query leaves both at -1
											// instead of half updated.
											int available = getSourceCountForOrganization(ows.organization);
											int selected = getSelectedSourceCountForOrganization(ows.organization);

											ows.availableCount = available;
											ows.selectedCount = selected;
										} catch (SQLException e) {
											PLLog.error("Error updating selected and available counts for org.", e);
										}

										// Redrawing shows the new counts on the row; the open
										// source list is refreshed too when it belongs to this
										// organization, so its All row leaves the loading state.
										organizationAdapter.notifyDataSetChanged();
										if (sourceAdapter != null && sourceAdapter.org == ows.organization) {
											sourceAdapter.notifyDataSetChanged();
										}
									}
								}
							});
						}

						// The row says loading until the callback's notifyDataSetChanged redraws
						// it with counts.
						holder.line2.setText(R.string.loading);
					}
				} else {
					holder.line2.setText(getString(R.string.selected_count, ows.selectedCount, ows.availableCount));
				}

				final String thumbnailUrl = ows.organization.getThumbnail();
				// The URL of the organization the row shows now; a recycled row's tag changes.
				holder.image.setTag(thumbnailUrl);
				// Without a valid URL the default image is final; otherwise it is a placeholder
				// while the square bitmap of one row height loads.
				if (PLUtil.validateString(thumbnailUrl)) {
					int imgSize = Constants.one_line_row_height;
					holder.image.setImageResource(R.drawable.organization_default);

					final ViewHolder.TwoLineRowWithImage rowHolder = holder;
					loadBitmap(thumbnailUrl, imgSize, imgSize, new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
						@Override
						public void bitmapLoaded(String url, Bitmap bitmap) {
							// The bitmap is only applied if the row still shows the organization
							// it was requested for and it actually loaded.
							if (thumbnailUrl.equals(rowHolder.image.getTag()) && bitmap != null) {
								rowHolder.image.setImageBitmap(bitmap);
							}
						}
					});
				} else {
					holder.image.setImageResource(R.drawable.organization_default);
				}
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// Records the organization before the task starts, because the source rows' All and
			// toggle logic read its counts through getCurrentlySelected.
			currentSelected = (OrganizationWithSources)getItem(i);
			createSourceAdapterTask = new CreateSourceAdapter();
			PLUtil.executeAsyncTask(createSourceAdapterTask, new Organization[] { currentSelected.organization });
		}

		/**
		 * Adds up, for each requested and enabled type, how many sources the organization has in
		 * the local database; notifications count as one source, the organization's inbox, without
		 * an enabled check. Example: types {NEWS, SPORTS} with 3 news feeds and 2 sports feeds
		 * gives 0 + 3 + 2 = 5.
		 */
		private int getSourceCountForOrganization(Organization o) throws SQLException {
			Dao<Feed, Integer> feeds = db.getFeeds();
			int i = types.contains(SourceType.NOTIFICATIONS) ? 1 : 0;

			// One prepared count query serves news and sports by binding mashID through this
			// SelectArg: 1 for news, 2 for sports.
			SelectArg mashID = new SelectArg();
			PreparedQuery<Feed> feedCount = feeds.queryBuilder()
				.setCountOf(true)
				.where().eq("organizationID", o.getId())
				.and().eq("mashID", mashID)
				.prepare();

			if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
				mashID.setValue(1);
				i += feeds.countOf(feedCount);
			}
			if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
				mashID.setValue(2);
				i += feeds.countOf(feedCount);
			}
			if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR)) {
				// Native calendars are split by category: DEFAULT rows are calendars, CAFETERIA
				// rows are menus.
				i += db.getCalendars().countOf(db.getCalendars().queryBuilder()
						.setCountOf(true)
						.where().eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "DEFAULT")
					.prepare());
			}
			if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA)) {
				i += db.getCalendars().countOf(db.getCalendars().queryBuilder()
						.setCountOf(true)
						.where().eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "CAFETERIA")
					.prepare());
			}
			if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA)) {
				Where<MediaSource, Integer> w = db.getMediaSources().queryBuilder()
						.setCountOf(true)
						.where().eq("organizationID", o.getId());

				// The same Facebook and Flickr exclusion is applied when building the source rows,
				// so the count agrees with the rows shown.
				if (forStream) {
					w.and().notIn("type", "FACEBOOK", "FLICKR");
				}

				PreparedQuery<MediaSource> query = w.prepare();
				i += db.getMediaSources().countOf(query);
			}

			return i;
		}

		/**
		 * Runs the same per-type queries as the available count, narrowed to IDs in the edited
		 * updated sets, so the count reflects unsaved changes. Example: updated NEWS {4, 9, 12}
		 * where only 4 and 9 are this organization's news feeds adds 2, plus 1 if notifications
		 * are requested and the organization's ID is in that set.
		 */
		private int getSelectedSourceCountForOrganization(Organization o) throws SQLException {
			Dao<Feed, Integer> feeds = db.getFeeds();
			int i = (types.contains(SourceType.NOTIFICATIONS) && updated.get(SourceType.NOTIFICATIONS).contains(o.getId())) ? 1 : 0;

			if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
				i += feeds.countOf(feeds.queryBuilder()
					.setCountOf(true)
					.where().eq("organizationID", o.getId())
					.and().eq("mashID", 1)
					.and().in("_id", updated.get(SourceType.NEWS))
					.prepare());
			}
			if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
				i += feeds.countOf(feeds.queryBuilder()
					.setCountOf(true)
					.where().eq("organizationID", o.getId())
					.and().eq("mashID", 2)
					.and().in("_id", updated.get(SourceType.SPORTS))
					.prepare());
			}
			if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR)) {
				i += db.getCalendars().countOf(db.getCalendars().queryBuilder()
					.setCountOf(true)
					.where()
						.eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "DEFAULT")
						.and().in("_id", updated.get(SourceType.CALENDAR))
					.prepare());
			}
			if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA)) {
				i += db.getCalendars().countOf(db.getCalendars().queryBuilder()
					.setCountOf(true)
					.where()
						.eq("organizationID", o.getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "CAFETERIA")
						.and().in("_id", updated.get(SourceType.CAFETERIA))
					.prepare());
			}
			if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA)) {
				Where<MediaSource, Integer> w = db.getMediaSources().queryBuilder()
						.setCountOf(true)
						.where().eq("organizationID", o.getId());

				w.and().in("_id", updated.get(SourceType.MEDIA));

				if (forStream) {
					w.and().notIn("type", "FACEBOOK", "FLICKR");
				}

				PreparedQuery<MediaSource> query = w.prepare();
				i += db.getMediaSources().countOf(query);
			}

			return i;
		}

		public OrganizationWithSources getCurrentlySelected() {
			return currentSelected;
		}
	}

	/**
	 * Builds the second-step rows for one organization off the main thread: an All string first,
	 * then for each requested type that has items a SourceType header followed by its items sorted
	 * by name, in the order notifications, news, sports, media, calendar, cafeteria.
	 */
	private class CreateSourceAdapter extends AsyncTask<Organization, Void, SourceListAdapter> {
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the queries start.
			showLoading(true);
		}

		@Override
		protected SourceListAdapter doInBackground(Organization... orgs) {
			Organization org = orgs[0];
			List<Object> rows = Lists.newArrayList();
			rows.add(getString(R.string.All));

			if (types.contains(SourceType.NOTIFICATIONS)) {
				rows.add(SourceType.NOTIFICATIONS);
				// The organization object itself stands for the inbox row; SourceListAdapter maps
				// Organization items to the INBOX view type, and this row is added even when the
				// organization has no other sources.
				rows.add(org);
			}

			try {
				if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
					List<Feed> feeds = db.getFeeds().queryBuilder().orderBy("name", true)
						.where()
						.eq("organizationID", orgs[0].getId())
						.and().eq("mashID", 1)
						.query();

					// A type with no items gets no header, so no section is shown empty.
					if (!feeds.isEmpty()) {
						rows.add(SourceType.NEWS);
						rows.addAll(feeds);
					}
				}

				if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
					List<Feed> feeds = db.getFeeds().queryBuilder().orderBy("name", true)
						.where()
						.eq("organizationID", orgs[0].getId())
						.and().eq("mashID", 2)
						.query();

					if (!feeds.isEmpty()) {
						rows.add(SourceType.SPORTS);
						rows.addAll(feeds);
					}
				}

				if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA)) {
					QueryBuilder<MediaSource, Integer> queryBuilder = db.getMediaSources().queryBuilder()
							.orderBy("name", true);
					Where<MediaSource, Integer> w = queryBuilder.where();

					w.eq("organizationID", orgs[0].getId());

					if (forStream) {
						w.and().notIn("type", "FACEBOOK", "FLICKR");
					}

					// Where.prepare prepares the whole builder, so the name ordering set above
					// still applies.
					List<MediaSource> sources = db.getMediaSources().query(w.prepare());

					if (!sources.isEmpty()) {
						rows.add(SourceType.MEDIA);
						rows.addAll(sources);
					}
				}

				if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR)) {
					List<Cal> cals = db.getCalendars().queryBuilder().orderBy("name", true)
						.where().eq("organizationID", orgs[0].getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "DEFAULT")
						.query();

					if (!cals.isEmpty()) {
						rows.add(SourceType.CALENDAR);
						rows.addAll(cals);
					}
				}

				if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA)) {
					List<Cal> cals = db.getCalendars().queryBuilder().orderBy("name", true)
						.where().eq("organizationID", orgs[0].getId())
						.and().eq("type", "NATIVE")
						.and().eq("category", "CAFETERIA")
						.query();

					if (!cals.isEmpty()) {
						rows.add(SourceType.CAFETERIA);
						rows.addAll(cals);
					}
				}
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
				// A null result makes onPostExecute show an error dialog whose OK finishes the
				// activity.
				return null;
			}

			// Reports the source step without the organization suffix.
			PLUtil.analyticsSendView(getAnalyticsViewTitle(false));

			SourceListAdapter adapter = new SourceListAdapter(rows);
			// Lets the count callback tell whether this list belongs to the organization whose
			// counts just arrived.
			adapter.org = org;

			return adapter;
		}

		@Override
		protected void onPostExecute(SourceListAdapter adapter) {
			showLoading(false);
			// Set even when null, so a failed load leaves no earlier source list referenced.
			sourceAdapter = adapter;

			if (adapter != null) {
				setListAdapter(adapter);
				// Multiple choice mode lets the ListView hold each row's checked state, which
				// getView sets from updated and onItemClick reads after the tap has toggled it.
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			} else {
				PLUtil.getAlertDialogBuilder(SourceSelection.this)
					.setTitle(R.string.error)
					.setMessage("Unable to load sources for setup. Please try again later.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					})
					.show();
			}

			createSourceAdapterTask = null;
		}
	}

	/**
	 * Builds the first-step list off the main thread. Unless notifications are requested, it keeps
	 * only organizations listed as having sources of a requested type, refetching each list from
	 * the server only when its timestamp is stale and caching it in settings. Any null server
	 * reply makes the whole task return null.
	 */
	private class CreateOrganizationAdapter extends AsyncTask<Void, Void, SourceOrganizationAdapter> {
		@Override
		protected SourceOrganizationAdapter doInBackground(Void... voids) {
			// Make sure schools are up to date.
			if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.SCHOOLS)) {
				Organization.fetchAllFromServer(db);
			}

			PreparedQuery<Organization> pq = null;

			// No narrowing applies when notifications are requested; pq stays null and is passed
			// to getSortedOrgList as is, and the source list adds an inbox row for any
			// organization.
			if (!types.contains(SourceType.NOTIFICATIONS)) {
				List<Integer> orgIDs = Lists.newArrayList();

				// Collect the IDs of organizations that have sources of each requested type.
				if (types.contains(SourceType.NEWS)) {
					// If the info we have is stale, go grab it.
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "news")) {
						// A null reply aborts the task, and onPostExecute then shows the error
						// text.
						JSONArray jOrgsWithSources = Api.OrganizationsWithNews();
						if (jOrgsWithSources == null) {
							return null;
						}

						List<Integer> orgs = Lists.newArrayList();

						for (int i = 0; i < jOrgsWithSources.length(); i++) {
							// optInt turns an entry that is not a number into 0 instead of
							// throwing.
							orgs.add(jOrgsWithSources.optInt(i));
						}
						PLUtil.addSetting("orgsWithNews", orgs);
						// The timestamp is set only after the list is saved, so a failed fetch
						// stays stale and is retried next time.
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "news");
					}

					// Lists from several types are appended, possibly with duplicate IDs; the in()
					// query below still returns each organization once.
					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithNews"));
				}

				if (types.contains(SourceType.SPORTS)) {
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "sports")) {
						JSONArray jOrgsWithSources = Api.OrganizationsWithSports();
						if (jOrgsWithSources == null) {
							return null;
						}

						List<Integer> orgs = Lists.newArrayList();

						for (int i = 0; i < jOrgsWithSources.length(); i++) {
							orgs.add(jOrgsWithSources.optInt(i));
						}
						PLUtil.addSetting("orgsWithSports", orgs);
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "sports");
					}

					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithSports"));
				}

				if (types.contains(SourceType.MEDIA)) {
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA_ORGS)) {
						JSONObject jOrgsWithSources = Api.OrganizationsWithCommunityMediaSources();
						if (jOrgsWithSources == null) {
							return null;
						}

						// Media replies wrap the IDs in an object under organizationIDs, unlike
						// the plain arrays returned for feeds and calendars.
						JSONArray jOrgs = jOrgsWithSources.optJSONArray("organizationIDs");

						List<Integer> orgs = Lists.newArrayList();

						for (int i = 0; i < jOrgs.length(); i++) {
							orgs.add(jOrgs.optInt(i));
						}

						PLUtil.addSetting("orgsWithMediaSources", orgs);
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA_ORGS);
					}

					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithMediaSources"));
				}

				// Calendar and cafeteria share one branch, and when both are requested only the
				// default calendar list is used. Example: types {CAFETERIA} reads
				// orgsWithCalendars_CAFETERIA, while {CALENDAR, CAFETERIA} reads
				// orgsWithCalendars.
				if (types.contains(SourceType.CALENDAR) || types.contains(SourceType.CAFETERIA)) {
					boolean defaultCalendar = types.contains(SourceType.CALENDAR);

					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDAR_ORGS, defaultCalendar ? null : "_CAFETERIA")) {
						JSONArray jOrgsWithSources = Api.OrganizationsWithCalendars(defaultCalendar ? "DEFAULT" : "CAFETERIA");
						if (jOrgsWithSources == null) {
							return null;
						}

						List<Integer> orgs = Lists.newArrayList();

						for (int i = 0; i < jOrgsWithSources.length(); i++) {
							orgs.add(jOrgsWithSources.optInt(i));
						}
						PLUtil.addSetting("orgsWithCalendars" + (defaultCalendar ? "" : "_CAFETERIA"), orgs);
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_ORGS, defaultCalendar ? null : "_CAFETERIA");
					}

					orgIDs.addAll(PLUtil.<List<Integer>>getSetting("orgsWithCalendars" + (defaultCalendar ? "" : "_CAFETERIA")));
				}

				try {
					pq = db.getOrganizations().queryBuilder()
						.where().in("_id", orgIDs)
						.prepare();
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
					return null;
				}
			}

			// getSortedOrgList returns String section headers mixed with Organization objects;
			// headers pass through and organizations are wrapped so each row can carry counts.
			List<Object> wrappedOrgs = Lists.newArrayList();
			List<Object> sortedOrgs = Organization.getSortedOrgList(pq);
			for (Object o : sortedOrgs) {
				if (o instanceof String) {
					wrappedOrgs.add(o);
				} else {
					OrganizationWithSources ows = new OrganizationWithSources();
					ows.organization = (Organization)o;
					wrappedOrgs.add(ows);
				}
			}

			return new SourceOrganizationAdapter(wrappedOrgs);
		}

		@Override
		protected void onPostExecute(SourceOrganizationAdapter adapter) {
			// On failure organizationAdapter stays null and only the empty text is set.
			if (adapter == null) {
				setEmptyText("Unable to load organizations.\n\nPlease try again later.");
			} else {
				organizationAdapter = adapter;
				setListAdapter(organizationAdapter);
				showLoading(false);
			}

			createOrganizationAdapterTask = null;
		}
	}

	/**
	 * Second-step list of checkable sources for one organization; checked states come from updated
	 * on every draw, and taps edit updated and the organization's selectedCount.
	 */
	private class SourceListAdapter extends PLArrayAdapter implements AdapterView.OnItemClickListener {
		/**
		 * Android requires each view type to be below getViewTypeCount, which returns 8, so these
		 * values together with the inherited HEADER and UNKNOWN must fit in 0 to 7.
		 */
		private static final int INBOX = 1;
		private static final int FEED = 2;
		private static final int CALENDAR = 3;
		private static final int CALENDAR_CAFETERIA = 4;
		private static final int MEDIA = 5;
		private static final int ALL = 6;

		private Organization org;

		public SourceListAdapter(List rows) {
			super(rows, SourceType.class, PLFilter.PLFilterable.class);
		}

		@Override
		public int getViewTypeCount() {
			return 8;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// Any Cal whose category is not DEFAULT is treated as a cafeteria menu.
			return (item instanceof Organization) ? INBOX :
				(item instanceof Feed ? FEED :
				(item instanceof MediaSource ? MEDIA :
				(item instanceof Cal ? ("DEFAULT".equals(((Cal)item).getCategory()) ? CALENDAR : CALENDAR_CAFETERIA) :
				(item instanceof SourceType ? HEADER : (item instanceof String ? ALL : UNKNOWN)))));
		}

		public SourceType getSourceType(int position) {
			Object item = getItem(position);
			// Feeds with mashID 2 are sports and any other mashID news; headers and the All row
			// give null.
			return (item instanceof Organization) ? SourceType.NOTIFICATIONS :
				(item instanceof Feed ? ((Feed)item).getMashID() == 2 ? SourceType.SPORTS : SourceType.NEWS :
				(item instanceof MediaSource ? SourceType.MEDIA :
				(item instanceof Cal ? ("DEFAULT".equals(((Cal)item).getCategory()) ? SourceType.CALENDAR : SourceType.CAFETERIA) :
				null)));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			Drawable d;

			// Views are inflated only when none is recycled; calendar rows get a strip 10dp wide
			// and one row tall, which getView tints with each calendar's color.
			if (convertView == null) {
				if (type == HEADER) {
					convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
				} else if (type == CALENDAR || type == CALENDAR_CAFETERIA) {
					convertView = PLUtil.inflate(R.layout.simple_list_row_checkable_no_padding_left, parent);
					d = getResources().getDrawable(R.drawable.calendar_color);

					if (d != null) {
						int _10dp = PLUtil.toDP(10);
						d.setBounds(0, 0, _10dp, Constants.one_line_row_height);
						((CheckedTextView)convertView).setCompoundDrawables(d, null, null, null);
					}
				} else {
					convertView = PLUtil.inflate(R.layout.simple_list_row_checkable, parent);
				}
			}

			switch (type) {
				// Section headers
				case HEADER: {
					SourceType item = (SourceType)getItem(position);
					// Titles come from titleMap, filled in onCreate, with the type's own name as
					// fallback.
					String title = titleMap.get(item);
					((TextView)convertView).setText(title != null ? title : item.toString());
				}
					break;

				// Inbox messages for the organization
				case INBOX: {
					Organization o = (Organization)getItem(position);
					((CheckedTextView)convertView).setText(getString(R.string.Receive_inbox_messages));
					// The checked state is pushed from updated every time a row is drawn, so the
					// selection sets rather than the ListView hold the truth across recycling.
					getListView().setItemChecked(position, updated.get(SourceType.NOTIFICATIONS).contains(o.getId()));
				}
					break;

				// News and sports feeds
				case FEED: {
					Feed f = (Feed)getItem(position);
					((CheckedTextView)convertView).setText(f.getName());
					d = null;
					if ("RSS".equals(f.getType())) {
						d = RSS_ICON;
					} else if ("FACEBOOK".equals(f.getType())) {
						d = FACEBOOK_ICON;
					} else if ("TWITTER".equals(f.getType())) {
						d = TWITTER_ICON;
					} else if ("YOUTUBE".equals(f.getType())) {
						d = YOUTUBE_ICON;
					}
					((CheckedTextView)convertView).setCompoundDrawables(d, null, null, null);
					// Feeds with mashID 1 are looked up in the news set and all others in the
					// sports set.
					getListView().setItemChecked(position, updated.get(f.getMashID() == 1 ? SourceType.NEWS : SourceType.SPORTS).contains(f.getId()));
				}
					break;

				// Calendars and cafeteria menus
				case CALENDAR:
				case CALENDAR_CAFETERIA: {
					Cal c = (Cal)getItem(position);
					((CheckedTextView)convertView).setText(c.getName());
					((CheckedTextView)convertView).getCompoundDrawables()[0].setColorFilter(c.getColor(), PorterDuff.Mode.MULTIPLY);
					getListView().setItemChecked(position, updated.get(type == CALENDAR ? SourceType.CALENDAR : SourceType.CAFETERIA).contains(c.getId()));
				}
					break;

				// Media sources
				case MEDIA: {
					MediaSource s = (MediaSource)getItem(position);
					((CheckedTextView)convertView).setText(s.getName());
					d = null;
					if ("INSTAGRAM".equals(s.getType())) {
						d = INSTAGRAM_ICON;
					} else if ("FACEBOOK".equals(s.getType())) {
						d = FACEBOOK_ICON;
					} else if ("FLICKR".equals(s.getType())) {
						d = FLICKR_ICON;
					} else if ("DROPBOX".equals(s.getType())) {
						d = DROPBOX_ICON;
					}
					((CheckedTextView)convertView).setCompoundDrawables(d, null, null, null);
					getListView().setItemChecked(position, updated.get(SourceType.MEDIA).contains(s.getId()));
				}
					break;

				// "All" option
				case ALL: {
					CheckedTextView checkbox = (CheckedTextView)convertView;
					checkbox.setText((String)getItem(position));

					// Checked when every available source is selected. Example: 5 available and 5
					// selected shows checked; unchecking one makes 4 of 5 and the next draw
					// unchecks All.
					OrganizationWithSources ows = organizationAdapter.getCurrentlySelected();

					// While the counts are unknown, show the row as loading.
					if (ows.selectedCount == -1) {
						checkbox.setEnabled(false);
						checkbox.setTextColor(getResources().getColor(R.color.pl_light_gray));
						checkbox.setText(R.string.loading);
						getListView().setItemChecked(position, false);
					} else {
						checkbox.setEnabled(true);
						checkbox.setTextColor(getResources().getColor(R.color.Black));
						getListView().setItemChecked(position, ows.selectedCount == ows.availableCount);
					}
				}
					break;
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// In multiple choice mode the ListView has already toggled this row before the
			// listener runs, so checked is the new state.
			int type = getItemViewType(i);
			SourceType sourceType = getSourceType(i);
			boolean checked = getListView().isItemChecked(i);

			// Applies the new state to every item in base; headers, the All row and unknown items
			// leave sourceType null in updateSource, so they change nothing.
			if (type == ALL) {
				OrganizationWithSources ows = organizationAdapter.getCurrentlySelected();

				// Ignored while counts are unknown, matching the disabled loading row, since
				// updateSource would otherwise move the -1 placeholder.
				if (ows.availableCount != -1) {
					PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle all " + (checked ? "on" : "off"));
					for (Object o : base) {
						updateSource(getItemViewType(getPosition(o)), o, checked);
					}
				}
			} else {
				PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle " + sourceType.toString() + " " + (checked ? "on" : "off"));
				updateSource(type, getItem(i), checked);
			}

			// The redraw reapplies checked states from updated and lets the All row reflect the
			// new count.
			notifyDataSetChanged();
		}

		/**
		 * Maps a row to its ID and source type, then adds or removes the ID in updated, moving the
		 * current organization's selectedCount only when the set actually changed. Example:
		 * checking news feed 7 when NEWS holds {3} gives {3, 7} and one more selected; checking it
		 * again changes nothing.
		 */
		private void updateSource(int type, Object o, boolean checked) {
			Integer id = null;
			SourceType sourceType = null;

			switch (type) {
				case INBOX:
					id = ((Organization)o).getId();
					sourceType = SourceType.NOTIFICATIONS;
					break;

				case FEED:
					Feed f = (Feed)o;
					id = f.getId();
					if (f.getMashID() == 1) {
						sourceType = SourceType.NEWS;
					} else {
						sourceType = SourceType.SPORTS;
					}
					break;

				case CALENDAR:
				case CALENDAR_CAFETERIA:
					Cal c = (Cal)o;
					id = c.getId();
					if (type == CALENDAR) {
						sourceType = SourceType.CALENDAR;
					} else {
						sourceType = SourceType.CAFETERIA;
					}
					break;

				case MEDIA:
					MediaSource s = (MediaSource)o;
					id = s.getId();
					sourceType = SourceType.MEDIA;
					break;
			}

			if (sourceType != null) {
				if (checked) {
					if (!updated.get(sourceType).contains(id)) {
						updated.get(sourceType).add(id);
						organizationAdapter.getCurrentlySelected().selectedCount++;
					}
				} else if (updated.get(sourceType).contains(id)) {
					updated.get(sourceType).remove(id);
					organizationAdapter.getCurrentlySelected().selectedCount--;
				}
			}
		}

		/**
		 * Same add-or-remove logic as updateSource written out per type; it has no MEDIA case, so
		 * media rows pass through without change.
		 */
		private void updateSourceOld(int type, Object o, boolean checked) {
			switch (type) {
				// Notifications
				case INBOX: {
					Integer orgID = ((Organization)o).getId();
					if (checked) {
						if (!updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
							updated.get(SourceType.NOTIFICATIONS).add(orgID);
							organizationAdapter.getCurrentlySelected().selectedCount++;
						}
					} else if (updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
						updated.get(SourceType.NOTIFICATIONS).remove(orgID);
						organizationAdapter.getCurrentlySelected().selectedCount--;
					}
				}
					break;

				// News/Sports
				case FEED: {
					Feed f = (Feed)o;
					Integer feedID = f.getId();
					if (f.getMashID() == 1) {
						if (checked) {
							if (!updated.get(SourceType.NEWS).contains(feedID)) {
								updated.get(SourceType.NEWS).add(feedID);
								organizationAdapter.getCurrentlySelected().selectedCount++;
							}
						} else if (updated.get(SourceType.NEWS).contains(feedID)) {
							updated.get(SourceType.NEWS).remove(feedID);
							organizationAdapter.getCurrentlySelected().selectedCount--;
						}
					} else {
						if (checked) {
							if (!updated.get(SourceType.SPORTS).contains(feedID)) {
								updated.get(SourceType.SPORTS).add(feedID);
								organizationAdapter.getCurrentlySelected().selectedCount++;
							}
						} else if (updated.get(SourceType.SPORTS).contains(feedID)) {
							updated.get(SourceType.SPORTS).remove(feedID);
							organizationAdapter.getCurrentlySelected().selectedCount--;
						}
					}
				}
					break;

				// Calendars/Cafeteria
				case CALENDAR:
				case CALENDAR_CAFETERIA: {
					Cal c = (Cal)o;
					Integer calID = c.getId();
					SourceType sourceType = type == CALENDAR ? SourceType.CALENDAR : SourceType.CAFETERIA;

					if (checked) {
						if (!updated.get(sourceType).contains(calID)) {
							updated.get(sourceType).add(calID);
							organizationAdapter.getCurrentlySelected().selectedCount++;
						}
					} else if (updated.get(sourceType).contains(calID)) {
						updated.get(sourceType).remove(calID);
						organizationAdapter.getCurrentlySelected().selectedCount--;
					}
				}
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!PLUtil.isNetworkOn()) {
			// No types are shown, so the title and onPause find nothing to save.
			types = EnumSet.noneOf(SourceType.class);
			// Not cancelable, so OK is the only way out, and it finishes the activity.
			PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.network_required)
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				})
				.show();
		} else {
			RSS_ICON = getResources().getDrawable(R.drawable.ic_rss_small);
			FACEBOOK_ICON = getResources().getDrawable(R.drawable.ic_facebook);
			TWITTER_ICON = getResources().getDrawable(R.drawable.ic_twitter_small);
			YOUTUBE_ICON = getResources().getDrawable(R.drawable.ic_youtube_small);
			DROPBOX_ICON = getResources().getDrawable(R.drawable.ic_dropbox_small);
			FLICKR_ICON = getResources().getDrawable(R.drawable.ic_flickr_small);
			INSTAGRAM_ICON = getResources().getDrawable(R.drawable.ic_instagram_small);

			int size = PLUtil.toDP(20);
			RSS_ICON.setBounds(0, 0, size, size);
			FACEBOOK_ICON.setBounds(0, 0, size, size);
			TWITTER_ICON.setBounds(0, 0, size, size);
			YOUTUBE_ICON.setBounds(0, 0, size, size);
			DROPBOX_ICON.setBounds(0, 0, size, size);
			FLICKR_ICON.setBounds(0, 0, size, size);
			INSTAGRAM_ICON.setBounds(0, 0, size, size);

			Intent i = getIntent();
			// The "types" extra must hold an EnumSet of SourceType; the cast is unchecked.
			types = (EnumSet<SourceType>)getIntent().getSerializableExtra("types");
			forStream = i.getBooleanExtra("forStream", false);

			// Section titles come from the button title settings, with a default per type.
			for (SourceType type : types) {
				String defaultTitle;

				if (type == SourceType.CALENDAR) {
					defaultTitle = getString(R.string.calendars);
				} else if (type == SourceType.CAFETERIA) {
					defaultTitle = getString(R.string.Cafeteria_Menus);
				} else {
					defaultTitle = type.toString();
				}

				// Each key is "BUTTON_TITLE_" plus the enum name, for example
				// BUTTON_TITLE_CAFETERIA, defaulting to the Cafeteria_Menus string.
				titleMap.put(type, PLUtil.getSetting("BUTTON_TITLE_" + type.name(), defaultTitle));
			}

			if (types.contains(SourceType.NEWS)) {
				List<Integer> selected = PLUtil.getSelectedFeedIDs(1);
				// Two separate TreeSets are made from the stored IDs, so edits to updated never
				// touch original; onPause compares them with Set.equals, which ignores order.
				original.put(SourceType.NEWS, Sets.newTreeSet(selected));
				updated.put(SourceType.NEWS, Sets.newTreeSet(selected));
			}

			if (types.contains(SourceType.SPORTS)) {
				List<Integer> selected = PLUtil.getSelectedFeedIDs(2);
				original.put(SourceType.SPORTS, Sets.newTreeSet(selected));
				updated.put(SourceType.SPORTS, Sets.newTreeSet(selected));
			}

			if (types.contains(SourceType.CALENDAR)) {
				List<Integer> selected = PLUtil.getSelectedCalendarIDs(false);
				original.put(SourceType.CALENDAR, Sets.newTreeSet(selected));
				updated.put(SourceType.CALENDAR, Sets.newTreeSet(selected));
			}

			if (types.contains(SourceType.CAFETERIA)) {
				List<Integer> selected = PLUtil.getSelectedCalendarIDs(true);
				original.put(SourceType.CAFETERIA, Sets.newTreeSet(selected));
				updated.put(SourceType.CAFETERIA, Sets.newTreeSet(selected));
			}

			if (types.contains(SourceType.NOTIFICATIONS)) {
				List<Integer> selected = PLUtil.getInboxOrganizationIDs();
				original.put(SourceType.NOTIFICATIONS, Sets.newTreeSet(selected));
				updated.put(SourceType.NOTIFICATIONS, Sets.newTreeSet(selected));
			}

			if (types.contains(SourceType.MEDIA)) {
				List<Integer> selected = PLUtil.getSelectedMediaSources();
				original.put(SourceType.MEDIA, Sets.newTreeSet(selected));
				updated.put(SourceType.MEDIA, Sets.newTreeSet(selected));
			}

			createOrganizationAdapterTask = new CreateOrganizationAdapter();
			PLUtil.executeAsyncTask(createOrganizationAdapterTask);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;

		// On the organization list, or before any list is set, items go to the superclass; while
		// sources are shown any item returns to the organization list and is reported handled.
		if (getListAdapter() == null || getListAdapter().equals(organizationAdapter)) {
			b = super.onOptionsItemSelected(item);
		} else {
			// Notifying first lets the organization rows show counts changed by toggles.
			organizationAdapter.notifyDataSetChanged();
			setListAdapter(organizationAdapter);
		}

		return b;
	}

	@Override
	protected void onDestroy() {
		if (createOrganizationAdapterTask != null) {
			// cancel(false) lets a running doInBackground finish, but AsyncTask then calls
			// onCancelled instead of onPostExecute, so no adapter is set on a destroyed activity.
			createOrganizationAdapterTask.cancel(false);
		}

		if (createSourceAdapterTask != null) {
			createSourceAdapterTask.cancel(false);
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Inbox changes are saved only with the network on, since they are also sent to the
		// server; offline, the edit is not saved and original keeps its old value.
		if (types.contains(SourceType.NOTIFICATIONS) && !original.get(SourceType.NOTIFICATIONS).equals(updated.get(SourceType.NOTIFICATIONS)) && PLUtil.isNetworkOn()) {
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
			PLUtil.addSetting("inbox_following", updated.get(SourceType.NOTIFICATIONS));
			PLUtil.sendBroadcast("BROADCAST_INBOX_CHANGED");

			// What was saved becomes the original for the next pause; the worker gets copies.
			final Set<Integer> orgIDsToDisable = original.put(SourceType.NOTIFICATIONS, Sets.newTreeSet(updated.get(SourceType.NOTIFICATIONS)));
			final Set<Integer> orgIDsToEnable = Sets.newTreeSet(updated.get(SourceType.NOTIFICATIONS));
			PLUtil.Load(new Runnable() {
				@Override
				public void run() {
					// After removeAll it holds only the organizations that were unfollowed.
					orgIDsToDisable.removeAll(orgIDsToEnable);

					// Example: original {1, 2, 3} and updated {2, 4} give disable {1, 3} and
					// enable {2, 4}, so every organization still followed is sent as enabled
					// again.
					if (orgIDsToDisable.size() != 0) {
						Api.AlertTriggersPutAnonymous(orgIDsToDisable, false);
					}

					if (!orgIDsToEnable.isEmpty()) {
						Api.AlertTriggersPutAnonymous(orgIDsToEnable, true);
					}
				}
			});
		}

		// Unlike notifications, original is not replaced here, so every later pause saves again
		// while the sets still differ.
		if (types.contains(SourceType.NEWS) && !original.get(SourceType.NEWS).equals(updated.get(SourceType.NEWS))) {
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(1));
			PLUtil.addSetting("news_selected", updated.get(SourceType.NEWS));
			PLUtil.sendBroadcast("BROADCAST_NEWS_CHANGED");
		}

		if (types.contains(SourceType.SPORTS) && !original.get(SourceType.SPORTS).equals(updated.get(SourceType.SPORTS))) {
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(2));
			PLUtil.addSetting("sports_selected", updated.get(SourceType.SPORTS));
			PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
		}

		if (types.contains(SourceType.CALENDAR) && !original.get(SourceType.CALENDAR).equals(updated.get(SourceType.CALENDAR))) {
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_EVENTS);
			PLUtil.addSetting("calendars_selected_native", updated.get(SourceType.CALENDAR));
			PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
		}

		if (types.contains(SourceType.CAFETERIA) && !original.get(SourceType.CAFETERIA).equals(updated.get(SourceType.CAFETERIA))) {
			// Cafeteria clears its own "CAFETERIA" event time but sends the same broadcast as
			// calendars.
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_EVENTS, "CAFETERIA");
			PLUtil.addSetting("calendars_selected_native_CAFETERIA", updated.get(SourceType.CAFETERIA));
			PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
		}

		if (types.contains(SourceType.MEDIA) && !original.get(SourceType.MEDIA).equals(updated.get(SourceType.MEDIA))) {
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA);
			PLUtil.addSetting("media_sources_selected", updated.get(SourceType.MEDIA));
			PLUtil.sendBroadcast("BROADCAST_MEDIA_CHANGED");
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (getListAdapter() == null || getListAdapter().equals(organizationAdapter)) {
			super.onBackPressed();
		} else {
			// Clearing sourceAdapter keeps a late count callback from refreshing the hidden source
			// list.
			sourceAdapter = null;
			organizationAdapter.notifyDataSetChanged();
			setListAdapter(organizationAdapter);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		((AdapterView.OnItemClickListener)getListAdapter()).onItemClick(l, v, position, id);
	}

	/**
	 * Deletes the organization's rows in dao other than the IDs to keep: feeds are narrowed by
	 * mashID, calendars by NATIVE type, media by organization only. An empty keep list drops the
	 * notIn clause, so every matching row goes. Example: mashID 1 with keep {5, 8} deletes this
	 * organization's news feeds other than 5 and 8.
	 */
	private <E> void deleteSources(Organization organization, List<Integer> feedIDsToKeep, Integer mashID, boolean calendars, Dao<E, Integer> dao) throws SQLException {
		DeleteBuilder<E, Integer> deleteBuilder = dao.deleteBuilder();
		Where<E, Integer> w = deleteBuilder.where();
		w.eq("organizationID", organization.getId());

		if (mashID != null) {
			// NEWS or SPORTS
			w.and()
				.eq("mashID", mashID);
		} else if (calendars) {
			w.and()
				.eq("type", "NATIVE");
		}

		if (!feedIDsToKeep.isEmpty()) {
			w.and().notIn("_id", feedIDsToKeep);
		}

		PreparedDelete<E> delete = deleteBuilder.prepare();
		dao.delete(delete);
	}

	/**
	 * Chooses the dao from the arguments: a mashID means feeds, calendars means the calendar
	 * table, otherwise media sources; SQL errors are logged, not thrown.
	 */
	private void deleteSources(Organization organization, List<Integer> feedIDsToKeep, Integer mashID, boolean calendars) {
		try {
			if (mashID != null) {
				deleteSources(organization, feedIDsToKeep, mashID, calendars, db.getFeeds());
			} else if (calendars) {
				deleteSources(organization, feedIDsToKeep, null, true, db.getCalendars());
			} else {
				deleteSources(organization, feedIDsToKeep, null, false, db.getMediaSources());
			}
		} catch (SQLException e) {
			PLLog.error("Error deleting sources.", e);
		}
	}
}
