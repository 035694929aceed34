package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import org.junit.Test;

/** J11: classes with grades, a class, its assignments (reversible), upcoming/missing ones, an assignment. */
public class AccountClassesTest extends AccountTestBase {

	private static ListView listOf(final android.app.Activity a) throws Exception {
		waitForContent(a);
		return (ListView) a.findViewById(android.R.id.list);
	}

	@Test
	public void classesOpenAClassItsAssignmentsAndOneAssignment() throws Exception {
		AccountInfo info = start(AccountInfo.class, accountInfo(SAM));
		waitForContent(info);

		AccountClasses classes = start(AccountClasses.class, click(info, "Classes"));
		ListView list = listOf(classes);
		System.out.println(rows(list));
		AccountClass oneClass = start(AccountClass.class, clickItem(classes, list, "Algebra II"));
		waitForContent(oneClass);
		System.out.println(((TextView) oneClass.findViewById(R.id.headerText)).getText());

		AccountAssignments assignments = start(AccountAssignments.class, click(oneClass, "Assignments"));
		list = listOf(assignments);
		System.out.println(rows(list));
		assignments.onOptionsItemSelected(assignments.action_menu.findItem(R.id.menu_switch));
		System.out.println(rows(list));

		AccountAssignment assignment = start(AccountAssignment.class, clickItem(assignments, list, "Polynomials quiz"));
		ViewGroup container = (ViewGroup) assignment.findViewById(R.id.container);
		System.out.println(((TextView) assignment.findViewById(R.id.subDescription)).getText() + " rows " + container.getChildCount());

		AccountAssignments upcoming = start(AccountAssignments.class, click(info, "Upcoming Assignments"));
		System.out.println(rows(listOf(upcoming)));
		AccountAssignments missing = start(AccountAssignments.class, click(info, "Missing Assignments"));
		System.out.println(rows(listOf(missing)));
	}
}
