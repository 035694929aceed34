/*
 * Tests of the class screens for a student. One case walks from the classes to a class, its
 * assignments in both orders, one assignment, and the upcoming and missing lists. Another points
 * the API at an unreachable server after caching, to show that stored copies need no server and
 * that a failed fetch shows an error dialog. The last edits the stored JSON so that the classes
 * are fetched again and a row without a due date shows none, even when the row view is recycled.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import net.dorrilin.common.model.Account;

import org.json.JSONObject;
import org.junit.Test;

/** Classes with grades, a class, its assignments (reversible), the upcoming and missing ones, one assignment. */
public class AccountClassesTest extends AccountTestBase {

	@Test
	public void classesOpenAClassItsAssignmentsAndAnAssignment() throws Exception {
		AccountInfo info = accountInfo(SAM);
		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		ListView list = listOf(classes);
		// (?s) lets ".*" cross newlines, so the matched text can skip rows between the named ones.
		assertTrue(screenText(list), screenText(list).matches("(?s)Semester 1\n.*\nAlgebra I\nDana Rivera \\(204\\)\nA \\(94%\\)\n"
				+ "Semester 2\n.*\nAlgebra II\nDana Rivera \\(204\\)\nC \\(73%\\)\nEnglish 10\n.*\nBiology\nSky Patel \\(Lab 3\\)\n3 \\(75%\\)\n"));

		AccountClass oneClass = start(AccountClass.class, clickItem(classes, list, "Algebra II"));
		waitForContent(oneClass);
		// 29/40 is 72.5%, shown as 73%.
		assertEquals("Algebra II\nDana Rivera\nRoom: 204\nOverall Grade: C\nScore: 29/40 (73%)\n",
				screenText(oneClass.findViewById(R.id.headerText)));

		AccountAssignments assignments = start(AccountAssignments.class, click(oneClass, "Assignments"));
		list = listOf(assignments);
		String all = "Quadratic functions worksheet\n18/20\n.*Polynomials quiz\n11/20\n.*Chapter 4 review\n.*Exponential growth project\n.*";
		// Upcoming and Missing come before All, which lists every assignment in its first order.
		assertTrue(screenText(list), screenText(list).matches("(?s)Upcoming\nExponential growth project\n.*Missing\nChapter 4 review\n.*All\n" + all));
		// The switch item reverses the order of the All section.
		assignments.onOptionsItemSelected(assignments.action_menu.findItem(R.id.menu_switch));
		shadowOf(Looper.getMainLooper()).idle(); // the list lays out the new order
		assertTrue(screenText(list), screenText(list).matches("(?s).*All\nExponential growth project\n.*Chapter 4 review\n.*Polynomials quiz\n.*Quadratic.*"));

		AccountAssignment assignment = start(AccountAssignment.class, clickItem(assignments, list, "Polynomials quiz"));
		assertEquals("Polynomials quiz\nQuiz\nAlgebra II\nDana Rivera\n",
				screenText(assignment.findViewById(R.id.description)) + screenText(assignment.findViewById(R.id.subDescription)));
		// All three screens are titled from the same choice, "Classes" or "Assignments".
		assertEquals("Classes Classes Assignments", classes.getTitle() + " " + oneClass.getTitle() + " " + assignment.getTitle());
		String details = screenText(assignment.findViewById(R.id.container));
		// Only the dates vary, so they are matched with ".+".
		assertTrue(details, details.matches("Assigned\n.+\nDue\n.+\nScore\n11/20\nWeight\n10%\nComments\nPlease review long division.\n"));

		AccountAssignments upcoming = start(AccountAssignments.class, click(info, "Upcoming Assignments"));
		assertEquals("DAY\nPoetry reading\nEnglish 10\n\nGenetics reading\nBiology\n\nDAY\nExponential growth project\nAlgebra II\n\n",
				days(screenText(listOf(upcoming))));
		AccountAssignments missing = start(AccountAssignments.class, click(info, "Missing Assignments"));
		assertEquals("DAY\nVocabulary list 6\nEnglish 10\n\nDAY\nChapter 4 review\nAlgebra II\n\n", days(screenText(listOf(missing))));
	}

	@Test
	public void storedFreshCopiesNeedNoServerAndAFailedFetchIsReported() throws Exception {
		AccountInfo info = accountInfo(SAM);
		// The first open fetches the classes and stores them.
		listOf(start(AccountClasses.class, click(info, "Classes")));
		// Port 1 on the loopback address has nothing listening, so every later fetch fails.
		PLUtil.addSetting("api_server", "http://127.0.0.1:1");

		// The classes and the class open from the stored copy, with no server needed.
		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		AccountClass english = start(AccountClass.class, clickItem(classes, listOf(classes), "English 10"));
		waitForContent(english);
		AccountAssignments assignments = start(AccountAssignments.class, click(english, "Assignments"));
		// English 10's assignments were never fetched, so the failed request shows this dialog.
		assertEquals("Error\nUnable to retrieve class information. Please try again later.\nOK\n", waitForDialog());
		// The switcher stays on child 0, so the content is never shown.
		assertEquals(0, ((ViewSwitcher) assignments.findViewById(R.id.switcher)).getDisplayedChild());
		// no assignments are stored, so a reverse sort has no list to rebuild
		assignments.onOptionsItemSelected(assignments.action_menu.findItem(R.id.menu_switch));
		assertEquals(0, ((ViewSwitcher) assignments.findViewById(R.id.switcher)).getDisplayedChild());
	}

	@Test
	public void anUnreadableStoredListIsFetchedAgainAndARowWithoutADueDateShowsNone() throws Exception {
		AccountInfo info = accountInfo(SAM);
		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		AccountClass algebra = start(AccountClass.class, clickItem(classes, listOf(classes), "Algebra II"));
		waitForContent(algebra);
		Intent open = click(algebra, "Assignments");
		// Fetching Algebra II's assignments stores them, so they can be edited below.
		listOf(start(AccountAssignments.class, open));

		Account sam = db().getAccounts().queryForId(SAM);
		JSONObject stored = new JSONObject(sam.getClasses());
		stored.getJSONObject("classes").remove("2"); // a term without its classes
		sam.setClasses(stored.toString());
		// The assignments stored for class 301 in term 2.
		stored = sam.getClassAssignment(301, 2);
		stored.getJSONArray("all").getJSONObject(1).remove("dueDate"); // the Polynomials quiz
		sam.setClassAssignment(stored, 301, 2);
		// The edited JSON is written back.
		db().getAccounts().update(sam);

		classes = start(AccountClasses.class, click(info, "Classes"));
		// The stored classes no longer list term 2, so they are fetched again and Algebra II is
		// back.
		assertTrue(screenText(listOf(classes)), screenText(listOf(classes)).contains("Algebra II\nDana Rivera (204)\n"));

		ListView list = listOf(start(AccountAssignments.class, open));
		// Polynomials quiz is the row whose due date was removed.
		int quiz = list.getPositionForView(viewWithText(list, "Polynomials quiz"));
		View row = list.getChildAt(quiz - 1); // the worksheet's, with its due date, recycled for the quiz
		// The row holds a due date before it is reused.
		assertTrue(((TextView) row.findViewById(R.id.detailText)).getText().length() > 0);
		list.getAdapter().getView(quiz, row, list);
		// Rebound for the quiz, the detail line is empty rather than keeping the worksheet's date.
		assertEquals("Polynomials quiz\n11/20\n\n", screenText(row));
	}
}
