package net.dorrilin.common;

import android.widget.ListView;

import org.junit.Test;

/** J12: the student's attendance by day. */
public class AccountAttendanceTest extends AccountTestBase {

	@Test
	public void attendanceListsTotalsAndDays() throws Exception {
		AccountInfo info = start(AccountInfo.class, accountInfo(SAM));
		waitForContent(info);
		AccountAttendance attendance = start(AccountAttendance.class, click(info, "Attendance"));
		waitForContent(attendance);
		ListView list = (ListView) attendance.findViewById(android.R.id.list);
		System.out.println(rows(list));
		System.out.println(attendance.action_menu + " " + (attendance.action_menu == null ? null : attendance.action_menu.findItem(R.id.menu_send).isVisible()));
	}
}
