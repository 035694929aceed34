/*
 * Tests for the Directory screen, run with Robolectric against the server that ServerTestBase
 * provides. Each case opens the screen through open(), which waits until the list has an adapter
 * or an error dialog shows. One case reads the grouped rows, waits for a thumbnail, and follows a
 * tap to OrganizationInfo. The other shows that a stored directory is used while it is fresh and
 * the server's copy once it is stale, and that an unknown id ends in an error dialog.
 */
package com.belririx.rmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The directory screen the stream's status cards open. */
public class DirectoryTest extends ServerTestBase {
	/**
	 * Replaced on each call of open(), so after a reopen the assertions read the newest screen.
	 */
	Directory directory;
	ListView list;

	@Before
	public void district() {
		// Runs before each test, so every case starts against the same district's data.
		PLUtil.setVirtualHost("sample.portal.example");
	}

	/** Opens the directory as CommunityStream does and waits for its list. */
	void open(int directoryID) throws Exception {
		// setup() takes the activity through create, start and resume, so loading has already
		// begun when this returns.
		directory = Robolectric.buildActivity(Directory.class, new Intent().putExtra("extraID", directoryID)).setup().get();
		list = (ListView) directory.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait, so a directory the server lacks can be checked as
				// well as one it has.
				return list.getAdapter() != null || dialogText() != null;
			}
		});
	}

	@Test
	public void listsTheOrganizationsWithStatusAndThumbnailAndOpensOne() throws Exception {
		open(1);
		assertEquals("High Schools|Sample Valley High School: Open|Middle Schools|Cedar Middle School: Open|"
				+ "Elementary Schools|Maple Elementary: Late Start|", rowTexts(list));

		// the thumbnail (32 px in the data) replaces the 16 px default once fetched
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Position 5 is Maple Elementary: the headers and schools take rows 0 to 5 in the
				// order asserted above.
				ImageView image = (ImageView) list.getAdapter().getView(5, null, list).findViewById(R.id.image);
				return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32;
			}
		});

		// The same row 5 is tapped, so the organization passed on, 103, is Maple Elementary's.
		shadowOf(list).performItemClick(5);
		Intent next = shadowOf(directory).getNextStartedActivity();
		assertEquals(OrganizationInfo.class.getName(), next.getComponent().getClassName());
		assertEquals(103, ((Organization) next.getSerializableExtra("org")).getId());
		assertEquals(1, next.getIntExtra("directoryID", 0));
	}

	@Test
	public void directoryComesFromTheDatabaseWhileFreshAndFromTheServerWhenStale() throws Exception {
		open(1);
		Data db = db();
		try {
			// Stores a copy of directory 1 that differs from the server's. Its orgIDs order, 104
			// then 102, is the order the reopened list shows: Cedar, then Sample Valley.
			db.getDirectories().createOrUpdate(net.dorrilin.common.model.Directory.fromJSON(new JSONObject(
					"{id: 1, orgGroups: [{name: 'Stored Group', orgIDs: [104, 102]}]}")));
		} finally {
			// Released in the finally block, so the helper is let go even if parsing or the write
			// throws.
			OpenHelperManager.releaseHelper();
		}
		open(1);
		assertEquals("Stored Group|Cedar Middle School: Open|Sample Valley High School: Open|", rowTexts(list));

		// Marks the directory stale, so the next open goes to the server and the stored group is
		// replaced.
		PLUtil.clearUpdatedTime(PLUtil.Resource.DIRECTORY, 1);
		open(1);
		assertTrue(rowTexts(list).startsWith("High Schools|"));

		// a directory the server does not know
		open(9);
		// The failed fetch leaves the list without an adapter; only the dialog reports it.
		assertNull(list.getAdapter());
		assertTrue(dialogText().contains("Unable to retrieve directory information"));
	}
}
