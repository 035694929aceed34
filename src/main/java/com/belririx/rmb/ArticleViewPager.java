/*
 * Loads each id in the "topStories" list from the article table during onCreate, keeping only the
 * rows found and in list order, and records where the opened entry landed. The inner adapter reads
 * that same articles list to build each page on demand: the title, a byline and the HTML summary
 * shown in a WebView. Pages are removed again when the pager destroys them. The list is filled
 * before the adapter is set and is only added to in onCreate.
 */
package com.belririx.rmb;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Article;

import org.joda.time.format.DateTimeFormat;

/**
 * Pages through the stored feed entries named by the "topStories" extra, starting at the one
 * named by "entryID". "mashID" (1 news, 2 sports) gives the title.
 */
public class ArticleViewPager extends PLActivity {
	private List<Article> articles = Lists.newArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.article_view_pager);
		setTitle(PLUtil.toTitleCase(PLUtil.MashName(getIntent().getIntExtra("mashID", 1))));

		int entryID = getIntent().getIntExtra("entryID", -1);
		ArrayList<Integer> topStories = getIntent().getIntegerArrayListExtra("topStories");
		// Stays 0 when "entryID" is absent (-1) or its entry is not stored, so the pager then
		// opens on the first article.
		int current = 0;

		try {
			Dao<Article, Integer> dao = db.getArticles();
			for (Integer id : topStories) {
				// Entries that are not stored are left out of the pager.
				Article article = dao.queryForId(id);
				if (article != null) {
					// The Integer id is unboxed here, so values are compared. current takes the
					// size before the add, which is the index the article is about to get: for ids
					// [5, 7, 9] with 7 not stored and entryID 9, current is 1.
					if (id == entryID)
						current = articles.size();
					articles.add(article);
				}
			}
		} catch (SQLException e) {
			// On a database error, the articles read so far stay in the list and the pager shows
			// only those.
			PLLog.printStackTrace(e);
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ArticlePagerAdapter());
		// The adapter is set first so that current falls within getCount.
		pager.setCurrentItem(current);
	}

	private class ArticlePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Article article = articles.get(position);
			// Inflated without attaching, because addView below attaches it. The returned view is
			// also the key object that isViewFromObject compares.
			View page = getLayoutInflater().inflate(R.layout.article_view_pager_page, container, false);

			((TextView) page.findViewById(R.id.article_title)).setText(article.getTitle());

			// "Feed name - author - date", each part only when present.
			List<String> byline = Lists.newArrayList();
			if (article.getFeed() != null && PLUtil.validateString(article.getFeed().getName()))
				byline.add(article.getFeed().getName());
			if (PLUtil.validateString(article.getAuthor()))
				byline.add(article.getAuthor());
			if (article.getPosted() != null)
				byline.add(article.getPosted().toString(DateTimeFormat.forPattern("MMMM d, yyyy h:mm a")));
			((TextView) page.findViewById(R.id.article_byline)).setText(TextUtils.join(" - ", byline));

			// The summary is HTML; Article has already limited its images to the view width.
			((WebView) page.findViewById(R.id.article_summary)).loadDataWithBaseURL(null, article.getSummary(),
					"text/html", "utf-8", null);

			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
