/*
 * Checks the attendance screen for a student, both from the account page and from a single class.
 * The listing begins with totals per code, followed by the entries grouped under days. Opening the
 * class's attendance first shows that it is held apart from the full list. The send menu offers a
 * call or an email, and choosing the call dials the school.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The student's attendance by day. */
public class AccountAttendanceTest extends AccountTestBase {

	@Test
	public void attendanceIsListedByDay() throws Exception {
		AccountAttendance attendance = start(AccountAttendance.class, click(accountInfo(SAM), "Attendance"));
		assertEquals("Attendance", attendance.getTitle());
		// The totals match the entries: three Absent rows, and one each of E, T and X.
		assertEquals("Totals\nAbsent\nA\n3\nExcused Absence\nE\n1\nTardy\nT\n1\nEarly Checkout\nX\n1\n"
				+ "DAY\nEarly Checkout\nBiology\n\nDAY\nAbsent\nAlgebra II\n\nAbsent\nEnglish 10\n\nAbsent\nBiology\n\n"
				+ "DAY\nTardy\nAlgebra II\n\nDAY\nExcused Absence\nAlgebra I\n\n", days(screenText(listOf(attendance))));
	}

	@Test
	public void aClassShowsItsOwnAttendanceAndTheSchoolCanBeCalled() throws Exception {
		AccountInfo info = accountInfo(SAM);
		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		AccountClass biology = start(AccountClass.class, clickItem(classes, listOf(classes), "Biology"));
		waitForContent(biology);
		AccountAttendance attendance = start(AccountAttendance.class, click(biology, "Attendance"));
		// Only Biology's two entries are listed, so its totals are A 1 and X 1.
		assertEquals("Totals\nAbsent\nA\n1\nEarly Checkout\nX\n1\nDAY\nEarly Checkout\nBiology\n\nDAY\nAbsent\nBiology\n\n",
				days(screenText(listOf(attendance))));
		// the class's copy is kept apart from the one of all classes
		AccountAttendance all = start(AccountAttendance.class, click(info, "Attendance"));
		// 18 characters cover exactly "Totals\nAbsent\nA\n3\n", so the full list still counts
		// three absences.
		assertEquals("Totals\nAbsent\nA\n3\n", screenText(listOf(all)).substring(0, 18));

		attendance.onOptionsItemSelected(attendance.action_menu.findItem(R.id.menu_send));
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Call Email", choices.getItemAtPosition(0) + " " + choices.getItemAtPosition(1));
		// Position 0 is "Call".
		choices.performItemClick(null, 0, 0);
		Intent dial = nextStarted(attendance);
		assertEquals(Intent.ACTION_DIAL + " tel:801-555-0120", dial.getAction() + " " + dial.getData());
	}
}
