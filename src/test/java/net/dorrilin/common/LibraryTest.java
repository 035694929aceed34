package net.dorrilin.common;

import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import java.util.concurrent.Callable;

import org.junit.Test;

/** J15: library balance/app/website and books with covers. */
public class LibraryTest extends AccountTestBase {

	@Test
	public void libraryShowsBooks() throws Exception {
		AccountInfo info = start(AccountInfo.class, accountInfo(SAM));
		waitForContent(info);
		final Library lib = start(Library.class, click(info, "Library"));
		waitForContent(lib);
		System.out.println(AccountEditDeliveryAddressTest.texts(lib.findViewById(R.id.info)));
		final ViewGroup books = (ViewGroup) lib.findViewById(R.id.bookGroup);
		System.out.println(AccountEditDeliveryAddressTest.texts(books));
		waitFor(new Callable<Boolean>() { public Boolean call() { return ((ImageView) books.getChildAt(0).findViewById(R.id.bookImage)).getDrawable() != null; }});
		lib.findViewById(R.id.info).performClick();
		System.out.println(next(lib));
	}
}
