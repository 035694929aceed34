package net.dorrilin.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J12: the student's attendance by day. */
public class AccountAttendanceTest extends AccountTestBase {

	@Test
	public void attendanceIsListedByDay() throws Exception {
		AccountAttendance attendance = start(AccountAttendance.class, click(accountInfo(SAM), "Attendance"));
		assertEquals("Attendance", attendance.getTitle());
		assertEquals("Totals|Absent|A|3|Excused Absence|E|1|Tardy|T|1|Early Checkout|X|1|"
				+ "DAY|Early Checkout|Biology||DAY|Absent|Algebra II||Absent|English 10||Absent|Biology||"
				+ "DAY|Tardy|Algebra II||DAY|Excused Absence|Algebra I||", AccountClassesTest.days(rows(listOf(attendance))));
	}

	@Test
	public void aClassShowsItsOwnAttendanceAndTheSchoolCanBeCalled() throws Exception {
		AccountInfo info = accountInfo(SAM);
		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		AccountClass biology = start(AccountClass.class, clickItem(classes, listOf(classes), "Biology"));
		waitForContent(biology);
		AccountAttendance attendance = start(AccountAttendance.class, click(biology, "Attendance"));
		assertEquals("Totals|Absent|A|1|Early Checkout|X|1|DAY|Early Checkout|Biology||DAY|Absent|Biology||",
				AccountClassesTest.days(rows(listOf(attendance))));
		// the class's copy is kept apart from the one of all classes
		AccountAttendance all = start(AccountAttendance.class, click(info, "Attendance"));
		assertEquals("Totals|Absent|A|3|", rows(listOf(all)).substring(0, 18));

		attendance.onOptionsItemSelected(attendance.action_menu.findItem(R.id.menu_send));
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Call Email", choices.getItemAtPosition(0) + " " + choices.getItemAtPosition(1));
		choices.performItemClick(null, 0, 0);
		Intent dial = next(attendance);
		assertEquals(Intent.ACTION_DIAL + " tel:801-555-0120", dial.getAction() + " " + dial.getData());
	}
}
