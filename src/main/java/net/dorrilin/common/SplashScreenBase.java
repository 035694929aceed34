/*
 * Abstract launch activity that shows a full-screen splash image, then, after it resumes, hands a
 * Runnable to PLUtil.execute. That Runnable waits a second, calls the subclass's setup and may
 * stop on an obsolete-version dialog. Otherwise it routes to the district chooser, login or home
 * screen through subclass hooks and finishes. Dialog work is posted with runOnUiThread. Subclasses
 * supply setup, a three-state checkNeedsLogin and the three navigation methods.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

@SuppressLint("Registered")
public abstract class SplashScreenBase extends PLActivity {

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    /**
     * Called inside the Runnable after the one-second pause and before the virtual-host and
     * deprecation checks.
     */
    protected abstract void setup();

    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the image to fill the screen, ignoring its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        int resourceID;
        if (PLUtil.isAdminMcs()) {
            resourceID = R.drawable.mcs_splash;
        } else {
            resourceID = R.drawable.launch;
        }

        // An OutOfMemoryError while decoding is logged and no content view is set; the routing in
        // onPostResume still runs.
        try {

            iv.setImageBitmap(PLUtil.decodeStream(
                    getResources().openRawResource(resourceID), getResources()
                            .openRawResource(resourceID), getWindowManager()
                            .getDefaultDisplay().getHeight()));

            setContentView(iv);
        } catch (OutOfMemoryError e) {

            PLLog.printStackTrace(e);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs on every resume, so this flow starts again if the activity resumes
        // before it has finished.
        PLUtil.execute(new Runnable() {

            public void run() {

                try {

                    // Keeps the splash up for about one second; an interruption only prints the
                    // trace and the flow continues.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }

                setup();

                // Checked once, after setup; it gates the deprecation check and decides the first
                // routing branch.
                final boolean hasValidVirtualHost = PLUtil
                        .validateString(PLUtil.getVirtualHost());

                PLUtil.analyticsSetVirtualHost();
                if (hasValidVirtualHost) {

                    // Runs only when the network is on and the deprecation resource is stale. The
                    // update time is recorded before Api.Deprecated is called, so the check is not
                    // repeated until the resource goes stale again, whatever the result.
                    if (PLUtil.isNetworkOn()
                            && PLUtil.isResourceStale(PLUtil.Resource.DEPRECATED)) {
                        PLUtil.setUpdatedTime(PLUtil.Resource.DEPRECATED);

                        if (Api.Deprecated()) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    PLUtil.getAlertDialogBuilder(
                                            SplashScreenBase.this)
                                            .setTitle(
                                                    "Obsolete Version")
                                            .setMessage(
                                                    "This version of the app is obsolete and has been replaced. "
                                                            + "Please update your app.")
                                            .setNegativeButton(
                                                    "Exit",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface,
                                                                int i) {
                                                            finish();
                                                        }

                                                    })
                                            .setPositiveButton(
                                                    "Play Store",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface,
                                                                int i) {
                                                            try {
                                                                // Tries the market: link first; if no activity
                                                                // handles it, it falls back to the web store page.
                                                                // Either way the activity then finishes.
                                                                startActivity(new Intent(
                                                                        Intent.ACTION_VIEW,
                                                                        Uri.parse("market://details?id="
                                                                                + getPackageName())));
                                                            } catch (ActivityNotFoundException e) {
                                                                startActivity(new Intent(
                                                                        Intent.ACTION_VIEW,
                                                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                                                + getPackageName())));
                                                            }

                                                            finish();
                                                        }
                                                    }).show();
                                }
                            });

                            // Skips routing; the activity stays on the dialog until a button is
                            // pressed.
                            return;
                        }
                    }
                }

                final boolean loggedIn = PLUtil.isLoggedIn();

                // Null signals an error: an error dialog is shown, and pressing OK finishes the
                // activity without navigating anywhere.
                final Boolean needsLogin = checkNeedsLogin();
                if (needsLogin == null) {
                    runOnUiThread(new Runnable() {

                        public void run() {

                            PLUtil.getAlertDialogBuilder(
                                    SplashScreenBase.this)
                                    .setTitle(R.string.error)
                                    .setMessage(
                                            getString(R.string.error_occurred))
                                    .setNeutralButton(
                                            android.R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int obj) {

                                                    finish();
                                                }
                                            }).show();
                        }
                    });
                } else {
                    // Routing order: with no valid virtual host, go to the district chooser even
                    // when logged in. Otherwise, if login is needed and the user is not logged in,
                    // go to login. Otherwise go home.
                    if (!hasValidVirtualHost) {
                        goToChooseDistrict();
                    } else if (needsLogin && !loggedIn) {
                        goToLogin();
                    } else {
                        // User permissions are fetched only when logged in and the
                        // permissions_added setting is false. If UserGet returns null, nothing is
                        // added and the home screen still opens.
                        if (loggedIn
                                && !PLUtil
                                .getSetting("permissions_added", false)) {
                            JSONObject jUser = Api.UserGet();
                            if (jUser != null) {
                                PLUtil.addPermissionsFromJson(jUser);
                            }
                        }

                        goToHomeScreen();
                    }

                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                }
            }
        });
    }

    /**
     * Returns true or false for whether login is required, or null to signal an error.
     */
    protected abstract Boolean checkNeedsLogin();

    protected abstract void goToLogin();

    protected abstract void goToChooseDistrict();

    protected abstract void goToHomeScreen();
}
