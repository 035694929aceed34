/*
 * Shows a branding and information screen whose background, link targets and button images depend
 * on the current market setting. onCreate hides the action bar, inflates the layout and calls
 * load. load picks the per-market URL, background and button images and their placement as
 * fractions of the screen, then sets the background and version text. It also removes any buttons
 * left from an earlier load and adds fresh ones. In developer mode a background tap moves to the
 * next market and runs load again. Each button logs an analytics event and opens a web page
 * through an ACTION_VIEW intent.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.TextView;

public class PLInfo extends PLFragmentActivity {

	/**
	 * Set by load for the current market and opened by visitParentlink.
	 */
	private String url;
	/**
	 * Both buttons are kept in fields so the next load can remove them from the container before
	 * adding new ones; without that, each market change would stack another pair of buttons.
	 */
	ImageButton visitButton;
	ImageButton termsButton;
	/**
	 * Chosen again by every load; it selects the layout branch and which terms page
	 * viewTermsAndConditions opens.
	 */
	private boolean isK12 = true;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Powered by";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		setContentView(R.layout.pl_info_page);
		
		load();
	}

	/**
	 * Click handler for the background. It does nothing unless the developer_mode setting is true.
	 */
	public void backgroundClicked(View v) {

		if (PLUtil.getSetting("developer_mode", false)) {

			changeMarket();
		}
	}

	// Cycles to the next market in the list and reloads the screen.
	private void changeMarket() {

		final List<String> markets = new ArrayList<String>() {

			{
				add("K12");
				add("GOVERNMENT");
				add("ASSOCIATION");
				add("BELRIRIX");
			}
		};

		// indexOf gives -1 for a market not in the list, so (-1 + 1) % 4 = 0 selects K12. From
		// BELRIRIX (index 3) the cycle wraps to K12 as well.
		final String market = markets.get((markets
				.indexOf(PLUtil.getMarket()) + 1) % markets.size());
		PLUtil.addSetting("market", market);

		load();
	}

	@SuppressWarnings("deprecation")
	private static void setBackground(View v, Drawable image) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(image);
		} else {
			v.setBackgroundDrawable(image);
		}
	}

	private void load() {

		final String market = PLUtil.getMarket();

		isK12 = PLUtil.isK12Market();

		Drawable backgroundDrawable;
		// These defaults stay in place for the last else branch, which sets only the URL and
		// background. The button resources and position fractions are read only on the non-K12
		// path.
		int visit = 0;
		int terms = 0;

		int backgroundResourceID;

		double x = 0;
		double urlY = 0;
		double termsY = 0;
		double buttonScale = 1;

		if ("ASSOCIATION".equals(market)) {

			url = "http://association-site.example";
			backgroundResourceID = R.drawable.brandscreen_memberspark;
			visit = R.drawable.ms_visit;
			terms = R.drawable.ms_terms;

			// x, urlY and termsY are fractions of screen width and height: x = 0.0844 on a 1080 px
			// wide screen gives a left margin of (int) 91.15 = 91.
			x = 0.0844;
			urlY = 0.8;
			termsY = 0.85;

			// Shrinks the visit button to 0.55 * 0.7 = 0.385 of the screen width.
			buttonScale = .7;

		} else if ("BELRIRIX".equals(market)) {

			url = "http://vendor-site.example";
			backgroundResourceID = R.drawable.brandscreen_belririx;

			visit = R.drawable.belririx_visit;
			terms = R.drawable.belririx_terms;

			x = 0.125;
			urlY = 0.6;
			termsY = 0.7;

		} else if ("GOVERNMENT".equals(market)) {

			url = "http://government-site.example";
			backgroundResourceID = R.drawable.brandscreen_cloudspeaker;

			visit = R.drawable.cloud_visit;
			terms = R.drawable.cloud_terms;

			x = 0.0844;
			urlY = 0.6;
			termsY = 0.7;

		} else {

			url = "http://www.school-site.example/mobile";
			backgroundResourceID = R.drawable.splash;
		}

		final Point displaySize = PLUtil.getScreenSize();
		final int displayWidth = displaySize.x;
		final int displayHeight = displaySize.y;

		final Bitmap bit = PLUtil.decodeStream(getResources().openRawResource(
				backgroundResourceID),
				getResources().openRawResource(backgroundResourceID),
				displayHeight);
		backgroundDrawable = new BitmapDrawable(getResources(), bit);

		final RelativeLayout container = (RelativeLayout) findViewById(R.id.container);

		setBackground(container, backgroundDrawable);

		final TextView versionTextView = (TextView) findViewById(R.id.version);

		versionTextView.setText(getString(R.string.version,
				PLUtil.getVersionName(), PLUtil.getBuildString()));

		final TextView termsTextView = (TextView) findViewById(R.id.terms);

		// Removes the buttons from the previous load, which are null on the first call.
		if (visitButton != null) {
			container.removeView(visitButton);
		}

		if (termsButton != null) {
			container.removeView(termsButton);
		}

		if (isK12) {

			termsTextView.setVisibility(View.VISIBLE);

			visitButton = new ImageButton(this);

			setBackground(visitButton, null);
			visitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			visitButton.setImageResource(R.drawable.splash_shield);

			visitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					visitParentlink(v);
				}
			});

			// The shield is 43% of the screen width and 1.1 times as tall. On 1080x1920 it is 464
			// by 510 px. Its left margin is (int)(540 - 232.2) = 307, and its top margin is
			// (int)(960 - 255.42 - 211.2) = 493, which lifts it 11% of the height above center.
			double imageWidth = displayWidth * .43;
			double imageHeight = imageWidth * 1.1;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) imageWidth, (int) imageHeight);

			params.leftMargin = (int) ((displayWidth / 2) - (imageWidth / 2));
			params.topMargin = (int) (displayHeight / 2 - imageHeight / 2 - 0.11 * displayHeight);
			container.addView(visitButton, params);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					termsTextView.getLayoutParams());
			// Terms text sits 20.5% of the height above the bottom and version text 16.5%: 393 and
			// 316 px on a 1920 px screen.
			params1.bottomMargin = (int) (displayHeight * 0.205);
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			termsTextView.setLayoutParams(params1);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					termsTextView.getLayoutParams());
			params2.bottomMargin = (int) (displayHeight * 0.165);
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			versionTextView.setLayoutParams(params2);

		} else {

			termsTextView.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					versionTextView.getLayoutParams());
			// Version text sits 3% of the height above the bottom, 57 px on a 1920 px screen.
			params.bottomMargin = (int) (displayHeight * 0.03);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			versionTextView.setLayoutParams(params);

			// Only the decoded width and height are used here, to get each image's aspect ratio
			// for sizing its button.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), visit, o);
			int w = bmp.getWidth(), h = bmp.getHeight();

			visitButton = new ImageButton(this);

			setBackground(visitButton, null);
			visitButton.setImageResource(visit);
			visitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			visitButton.setPadding(0, 0, 0, 0);

			visitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					visitParentlink(v);
				}
			});

			// For a 400x100 image on a 1080 px wide screen with scale 1, the width is 594 and the
			// height is 594 * 0.25 = 148.5, truncated to 148.
			double imageWidth = displayWidth * .55 * buttonScale;
			double imageHeight = imageWidth * ((double) h / w);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					(int) imageWidth, (int) imageHeight);

			params1.leftMargin = (int) (displayWidth * x);
			params1.topMargin = (int) (displayHeight * urlY);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			container.addView(visitButton, params1);

			bmp = BitmapFactory.decodeResource(getResources(), terms, o);
			w = bmp.getWidth();
			h = bmp.getHeight();

			termsButton = new ImageButton(this);

			setBackground(termsButton, null);
			termsButton.setImageResource(terms);
			termsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			termsButton.setPadding(0, 0, 0, 0);

			termsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					viewTermsAndConditions(v);
				}
			});

			// Same height as the visit button, width from the terms image's aspect ratio
			imageWidth = imageHeight * ((double) w / h);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					(int) imageWidth, (int) imageHeight);

			// Both buttons share one left margin so their left edges line up; only their top
			// fractions differ.
			params2.leftMargin = (int) (displayWidth * x);
			params2.topMargin = (int) (displayHeight * termsY);

			params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			container.addView(termsButton, params2);
		}
	}

	/**
	 * Logs the analytics event before opening the URL chosen by the most recent load.
	 */
	public void visitParentlink(View v) {

		PLUtil.analyticsTrackEvent(this, "View website");

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	public void viewTermsAndConditions(View v) {

		PLUtil.analyticsTrackEvent(this, "View terms and conditions");

		// Uses isK12 from the most recent load to pick the terms page.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(isK12 ? "http://www.school-site.example/terms"
				: "http://www.vendor-site.example/terms"));
		startActivity(i);
	}

	/**
	 * Click handler that closes this screen.
	 */
	public void dismissSplash(View v) {
		finish();
	}
}
