package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.Callable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

/** An account's library: balance, app or website, and the books with their covers. */
public class LibraryTest extends AccountTestBase {

	@Test
	public void theLibraryShowsTheBalanceAndTheBooksWithCovers() throws Exception {
		// The Library intent used is the one the account info's Library row starts.
		Library library = start(Library.class, click(accountInfo(SAM), "Library"));
		waitForContent(library);
		assertEquals("Balance: $1.50\n", screenText(library.findViewById(R.id.info)));
		final ViewGroup books = (ViewGroup) library.findViewById(R.id.bookGroup);
		assertEquals("The Call of the Wild\nJack London\nDue: 2013-10-14\nChecked out: 2013-09-30\nISBN: 9780000000011\n"
				+ "Catalog #: FIC LON\nReplacement cost: 8.99\nA Brief History of Time\nStephen Hawking\nDue: 2013-10-21\n"
				+ "Checked out: 2013-10-07\nISBN: 9780000000028\nCatalog #: 523.1 HAW\nReplacement cost: 18.00\n", screenText(books));
		// Covers arrive after the text, so the test idles until both checked rows have a drawable.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) books.getChildAt(0).findViewById(R.id.bookImage)).getDrawable() != null
						&& ((ImageView) books.getChildAt(2).findViewById(R.id.bookImage)).getDrawable() != null;
			}
		});
		books.getChildAt(0).performClick();
		assertEquals("http://books.example/call-of-the-wild", nextStarted(library).getDataString());
		library.findViewById(R.id.info).performClick();
		assertEquals("http://library.sample-valley.example", nextStarted(library).getDataString());
	}

	@Test
	public void theLibraryAppIsOpenedThroughExternalApp() throws Exception {
		Library library = start(Library.class, click(accountInfo(ALEX), "Library"));
		waitForContent(library);
		assertEquals("Open the library app\n", screenText(library.findViewById(R.id.info)));
		View book = ((ViewGroup) library.findViewById(R.id.bookGroup)).getChildAt(0);
		// For this account a book row is not clickable, so it opens nothing.
		assertFalse(book.isClickable());
		library.findViewById(R.id.info).performClick();
		assertEquals("market://details?id=com.example.libraryreader", nextStarted(library).getDataString());
		assertNotNull(library.db.getExternalApps().queryForId(72));
	}
}
