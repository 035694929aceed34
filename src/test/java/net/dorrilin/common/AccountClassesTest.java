package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.widget.ListView;
import android.widget.ViewSwitcher;

import org.junit.Test;

/** J11: classes with grades, a class, its assignments (reversible), the upcoming and missing ones, one assignment. */
public class AccountClassesTest extends AccountTestBase {

	/** Day headers ("Sat, Dec 19, 2026") as DAY. */
	static String days(String rows) {
		return rows.replaceAll("[A-Z][a-z]{2}, [A-Z][a-z]{2} \\d+, \\d{4}\\|", "DAY|");
	}

	@Test
	public void classesOpenAClassItsAssignmentsAndAnAssignment() throws Exception {
		AccountInfo info = accountInfo(SAM);
		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		ListView list = listOf(classes);
		assertTrue(rows(list), rows(list).matches("Semester 1\n.*\\|Algebra I\\|Dana Rivera \\(204\\)\\|A \\(94%\\)\\|"
				+ "Semester 2\n.*\\|Algebra II\\|Dana Rivera \\(204\\)\\|C \\(73%\\)\\|English 10\\|.*\\|Biology\\|Sky Patel \\(Lab 3\\)\\|3 \\(75%\\)\\|"));

		AccountClass oneClass = start(AccountClass.class, clickItem(classes, list, "Algebra II"));
		waitForContent(oneClass);
		assertEquals("Algebra II\nDana Rivera\nRoom: 204\nOverall Grade: C\nScore: 29/40 (73%)|",
				texts(oneClass.findViewById(R.id.headerText)));

		AccountAssignments assignments = start(AccountAssignments.class, click(oneClass, "Assignments"));
		list = listOf(assignments);
		String all = "Quadratic functions worksheet\\|18/20\\|.*Polynomials quiz\\|11/20\\|.*Chapter 4 review\\|.*Exponential growth project\\|.*";
		assertTrue(rows(list), rows(list).matches("Upcoming\\|Exponential growth project\\|.*Missing\\|Chapter 4 review\\|.*All\\|" + all));
		assignments.onOptionsItemSelected(assignments.action_menu.findItem(R.id.menu_switch));
		assertTrue(rows(list), rows(list).matches(".*All\\|Exponential growth project\\|.*Chapter 4 review\\|.*Polynomials quiz\\|.*Quadratic.*"));

		AccountAssignment assignment = start(AccountAssignment.class, clickItem(assignments, list, "Polynomials quiz"));
		assertEquals("Polynomials quiz|Quiz\nAlgebra II\nDana Rivera|",
				texts(assignment.findViewById(R.id.description)) + texts(assignment.findViewById(R.id.subDescription)));
		assertEquals("Classes Classes Assignments", classes.getTitle() + " " + oneClass.getTitle() + " " + assignment.getTitle());
		String details = texts(assignment.findViewById(R.id.container));
		assertTrue(details, details.matches("Assigned\\|.+\\|Due\\|.+\\|Score\\|11/20\\|Weight\\|10%\\|Comments\\|Please review long division.\\|"));

		AccountAssignments upcoming = start(AccountAssignments.class, click(info, "Upcoming Assignments"));
		assertEquals("DAY|Poetry reading|English 10||Genetics reading|Biology||DAY|Exponential growth project|Algebra II||",
				days(rows(listOf(upcoming))));
		AccountAssignments missing = start(AccountAssignments.class, click(info, "Missing Assignments"));
		assertEquals("DAY|Vocabulary list 6|English 10||DAY|Chapter 4 review|Algebra II||", days(rows(listOf(missing))));
	}

	@Test
	public void storedFreshCopiesNeedNoServerAndAFailedFetchIsReported() throws Exception {
		AccountInfo info = accountInfo(SAM);
		listOf(start(AccountClasses.class, click(info, "Classes")));
		PLUtil.addSetting("api_server", "http://127.0.0.1:1");

		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		AccountClass english = start(AccountClass.class, clickItem(classes, listOf(classes), "English 10"));
		waitForContent(english);
		final AccountAssignments assignments = start(AccountAssignments.class, click(english, "Assignments"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog().length() > 0;
			}
		});
		assertEquals("Error|Unable to retrieve class information. Please try again later.|OK|", dialog());
		assertEquals(0, ((ViewSwitcher) assignments.findViewById(R.id.switcher)).getDisplayedChild());
	}
}
