/*
 * Tests the static options and defaults behind NewBatch, together with Message, SentBatch and
 * RecipientGroup, against the database that db() opens. NewBatch keeps its category and priority
 * lists, its default batch and its blackout settings in static setters, so each test first sets
 * the static state it relies on. The first test starts from the defaults and a chosen batch,
 * checks the batch's JSON options, and then follows a stored draft, a stored and updated sent
 * batch, and the recipient groups. The other tests cover emergency settings, start times and the
 * blackout window. Each database use ends by releasing the ORMLite helper in a finally block.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import com.google.common.io.Files;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A message's delivery options, its draft, the sent batch and the recipient groups.
 */
public class MessageOptionsTest extends ServerTestBase {
	/**
	 * Every expected time is built in this zone, which is also the timezoneID of the defaults, so
	 * the comparisons do not depend on the machine's zone.
	 */
	private static final DateTimeZone DENVER = DateTimeZone.forID("America/Denver");

	/** The district's default batch as the server gives it. */
	private static JSONObject defaults(boolean withStart) throws Exception {
		// withStart sets hasDefaultBatchStartTime: with true a batch is expected to take
		// startDateTime, and with false to start now. The numbers are ids into the lists from
		// loadOptions: priority 2 and category 11 name Normal and General, and the emergency ids 1
		// and 13 are what useEmergencySettings is expected to apply.
		return new JSONObject("{priority: 2, emergencyPriority: 1, autoTranslate: true, deliverToAll: false,"
				+ " emergencyDeliverToAll: true, timezoneID: 'America/Denver', category: 11, emergencyCategory: 13,"
				+ " hasDefaultBatchStartTime: " + withStart + ", startDateTime: '2014-02-03T07:30:00',"
				+ " endDateTime: '2014-02-04T07:30:00'}");
	}

	/**
	 * This must run before a batch is named, because names are resolved against these lists.
	 * setCategory and setPriority take positions in them, so position 1 is Events (id 12) and
	 * position 0 is High (id 1).
	 */
	private static void loadOptions() throws Exception {
		NewBatch.setCategoryOptions(new JSONArray("[{id: 11, name: General}, {id: 12, name: Events}, {id: 13, name: Emergency}]"));
		NewBatch.setPriorityOptions(new JSONArray("[{id: 1, name: High}, {id: 2, name: Normal}]"));
	}

	/**
	 * Gives a wall-clock time in Denver's zone, in the month the test data uses, with seconds and
	 * millis at zero, so DateTime equality checks only the given fields.
	 */
	private static DateTime denver(int day, int hour, int minute) {
		return new DateTime(2014, 2, day, hour, minute, DENVER);
	}

	/**
	 * Defaults and the chosen options feed both the JSON options and SentBatch.fromNewBatch. The
	 * message is then stored as draft 7, sent batch 90 is created, updated from partial JSON and
	 * read back, and two recipient groups are listed under their organization.
	 */
	@Test
	public void aBatchTakesTheDefaultsAndChosenOptionsAndTheDraftAndSentBatchAreStored() throws Exception {
		loadOptions();
		assertTrue(NewBatch.setDefaultBatch(defaults(true)));
		// A later start reads the default back from its file.
		NewBatch.setDefaultBatch((NewBatch) null);
		assertNotNull(NewBatch.getDefaultBatch());

		NewBatch batch = new NewBatch();
		// A new batch copies the default's priority 2 and category 11, read back by name, and
		// counts as default until an option changes.
		assertEquals("Normal", batch.getPriorityName());
		assertEquals("General", batch.getCategoryName());
		assertTrue(batch.isDefault());
		// Category position 1, which is Events with id 12, makes the batch differ from the
		// default.
		batch.setCategory(1, false);
		assertFalse(batch.isDefault());
		batch.setPriority(0);
		batch.setSendToParents(true);
		JSONObject options = batch.getOptions();
		// Start and end are the default's strings unchanged, because hasDefaultBatchStartTime was
		// true.
		assertEquals("2014-02-03T07:30:00", options.get("startDateTime"));
		assertEquals("2014-02-04T07:30:00", options.get("endDateTime"));
		// Priority 1 and category 12 come from the chosen positions 0 and 1. autoTranslate and
		// deliverToAll keep the default's true and false, deliverToParents is the chosen true, and
		// blackouts and immediate sending stay off.
		assertEquals(Arrays.asList(1, 12, true, true, false, false, false), Arrays.asList(options.get("priority"),
				options.get("category"), options.get("autoTranslate"), options.get("deliverToParents"),
				options.get("deliverToAll"), options.get("ignoreBlackouts"), options.get("sendImmediately")));

		File files = PLApplication.getContext().getFilesDir();
		Message message = new Message();
		// The title and body are given with extra spaces, and the stored draft below is expected
		// to hold both trimmed.
		message.setTitle(" Snow day ");
		message.setLongMessage("School is closed today. ");
		File map = new File(files, "map.pdf");
		// map.pdf is never written, so adding it does not need the file on disk; the second add of
		// the same file returns false and the list holds it once.
		assertTrue(message.addAttachment(map));
		assertFalse(message.addAttachment(map));
		// The id is set before setAudio because the recording's new name uses it: id 7 gives
		// message-7.wav in the files directory.
		message.setId(7);
		File recording = new File(files, "recording.wav");
		Files.write(new byte[] { 1, 2, 3 }, recording);
		message.setAudio(recording);
		assertTrue(new File(files, "message-7.wav").exists());
		// A recording that cannot take its standard name, here held by a folder, stays where it is.
		File take = new File(files, "take.wav");
		Files.write(new byte[] { 4 }, take);
		// mkdirs makes message-8.wav a folder with a child in it, so no file can take that name.
		assertTrue(new File(files, "message-8.wav/held").mkdirs());
		Message retake = new Message();
		retake.setId(8);
		retake.setAudio(take);
		assertEquals(take.getPath(), retake.getFilePath());
		assertTrue(message.isReadyToSend() && message.checkContent());
		// The sent batch shows its priority by name: High, from the id 1 chosen above.
		assertEquals("High", SentBatch.fromNewBatch(batch, message).getPriority());

		PLUtil.setVirtualHost("sample.portal.example");
		Data db = db();
		try {
			db.getMessages().create(message);
			Message draft = db.getMessages().queryForId(7);
			assertEquals("Snow day / School is closed today. / [" + map + "] / " + new File(files, "message-7.wav"),
					draft.getTitle() + " / " + draft.getLongMessage() + " / " + draft.getAttachments() + " / " + draft.getFilePath());

			// Organizations are fetched first so that the sent batch's organization resolves to
			// the stored one, with id 103.
			Organization.fetchAllFromServer(db);
			// The server's times carry a +0000 offset. 14:30 UTC is 7:30 in Denver, which is UTC-7
			// in winter, hence denver(3, 7, 30) below.
			SentBatch sent = SentBatch.fromJSON(new JSONObject("{id: 90, name: 'Snow day', sender: 'Morgan Hale', messageID: 7,"
					+ " totalMessages: 40, deliveredCount: 12, attemptedCount: 20, timezoneID: 'America/Denver',"
					+ " startDateTime: '2014-02-03 14:30:00 +0000', expireDateTime: '2014-02-04 14:30:00 +0000',"
					+ " active: true, deleted: false, priority: 'High', organization: 'Maple Elementary'}"));
			db.getBatches().create(sent);
			// The partial JSON changes only the counts and the active flag in memory; the DAO
			// update that follows writes them to the table.
			sent.updateFromJSON(new JSONObject("{deliveredCount: 40, attemptedCount: 40, active: false}"));
			db.getBatches().update(sent);
			SentBatch stored = db.getBatches().queryForId(90);
			assertEquals(103, stored.getOrganization().getId());
			assertEquals(denver(3, 7, 30).getMillis(), stored.getStart().getMillis());
			assertEquals(Arrays.asList(40, 40, false), Arrays.<Object> asList(stored.getDeliveredCount(),
					stored.getAttemptedCount(), stored.getActive()));

			Organization maple = stored.getOrganization();
			// The group id comes from groupID here and from id in the next group, and count may be
			// a number or a string such as '300'.
			db.getRecipientGroups().create(RecipientGroup.fromJSON(new JSONObject(
					"{groupID: 5, name: Teachers, count: 12, type: ROLE, roleID: 3}"), maple, 1));
			db.getRecipientGroups().create(RecipientGroup.fromJSON(new JSONObject(
					"{id: 'all-103', name: Everyone, count: '300', type: ALL}"), maple, 0));
			// The list starts with the organization as a header, and each group after it prints as
			// name(count) - organization.
			List all = RecipientGroup.getAllRecipientGroups();
			assertEquals("[Maple Elementary, Everyone(300) - Maple Elementary, Teachers(12) - Maple Elementary]",
					Arrays.asList(((Organization) all.get(0)).getName(), all.get(1), all.get(2)).toString());
			assertEquals("5 3", ((RecipientGroup) all.get(2)).getId() + " " + ((RecipientGroup) all.get(2)).getRoleID());
		} finally {
			// Releases the helper taken by db() even when an assertion fails.
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Without a default start time the batch starts now. Emergency settings then turn on immediate
	 * sending with priority 1, category 13 and deliverToAll, and choosing a start turns immediate
	 * sending off again.
	 */
	@Test
	public void emergencySettingsSendAtOnceAndAChosenStartCancelsThat() throws Exception {
		loadOptions();
		NewBatch.setDefaultBatch(defaults(false));
		// With the blackout option off, emergency settings leave ignoreBlackout false; after it is
		// switched on, a new batch's emergency settings set it true.
		NewBatch.setBlackoutEnabledOption(false);
		NewBatch batch = new NewBatch();
		// Without a default start time a batch starts now, in the district's zone.
		assertEquals(DENVER, batch.getStartDateTime().getZone());
		// Allows up to a minute between the batch's "now" and the test's clock.
		assertTrue(Math.abs(batch.getStartDateTime().getMillis() - System.currentTimeMillis()) < 60000);

		batch.useEmergencySettings(true);
		assertEquals(Arrays.asList(true, 1, 13, true, false), Arrays.<Object> asList(batch.getSendImmediately(),
				batch.getPriority(), batch.getCategory(), batch.getDeliverToAll(), batch.getIgnoreBlackout()));
		NewBatch.setBlackoutEnabledOption(true);
		NewBatch overriding = new NewBatch();
		overriding.useEmergencySettings(true);
		assertTrue(overriding.getIgnoreBlackout());

		// 15:45:30 UTC is 8:45:30 in Denver. The expected 8:45 in Denver's zone shows that the
		// setter converts to that zone and drops the seconds.
		batch.setStartDateTime(new DateTime(2014, 2, 3, 15, 45, 30, DateTimeZone.UTC));
		assertEquals(denver(3, 8, 45), batch.getStartDateTime());
		assertFalse(batch.getSendImmediately());
	}

	/**
	 * Blackout start and duration are static settings and are read in the default's zone; an empty
	 * start means no window, so even 23:00 is outside.
	 */
	@Test
	public void theBlackoutWindowCrossesMidnightAndHoldsBothEnds() throws Exception {
		NewBatch.setDefaultBatch(defaults(true));
		NewBatch.setBlackoutStart("");
		assertFalse(NewBatch.dateIsInBlackout(denver(3, 23, 0)));

		// 22:00 plus 480 minutes ends at 6:00 the next day. 21:59 is outside, 22:00, 3:00 and 6:00
		// are inside, and 6:01 is outside, so both ends count.
		NewBatch.setBlackoutStart("22:00:00");
		NewBatch.setBlackoutDuration(480);
		assertEquals(Arrays.asList(false, true, true, true, false), Arrays.asList(NewBatch.dateIsInBlackout(denver(3, 21, 59)),
				NewBatch.dateIsInBlackout(denver(3, 22, 0)), NewBatch.dateIsInBlackout(denver(4, 3, 0)),
				NewBatch.dateIsInBlackout(denver(4, 6, 0)), NewBatch.dateIsInBlackout(denver(4, 6, 1))));
		NewBatch batch = new NewBatch();
		// The default start of 7:30 lies outside the window; moving the start to 23:15 puts the
		// batch inside it.
		assertFalse(batch.inBlackout());
		batch.setStartDateTime(denver(3, 23, 15));
		assertTrue(batch.inBlackout());

		// 13:00 plus 90 minutes ends at 14:30. The range string uses the locale's short time
		// format, so the expected value is built with the same formatter.
		NewBatch.setBlackoutStart("13:00:00");
		NewBatch.setBlackoutDuration(90);
		assertEquals(denver(3, 13, 0).toString(DateTimeFormat.shortTime()) + " - "
				+ denver(3, 14, 30).toString(DateTimeFormat.shortTime()), NewBatch.getBlackoutRangeString());
	}
}
