/*
 * Holds one application-wide Context in a static field, set when the application is created, and
 * starts ACRA crash reporting. The ReportsCrashes annotation picks the fields sent with each
 * report, CUSTOM_DATA among them.
 */
package net.dorrilin.common;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(customReportContent = { ReportField.REPORT_ID, ReportField.PACKAGE_NAME,
                                            ReportField.ANDROID_VERSION, ReportField.APP_VERSION_CODE,
                                            ReportField.APP_VERSION_NAME, ReportField.BRAND,
                                            ReportField.PHONE_MODEL, ReportField.STACK_TRACE,
                                            ReportField.CUSTOM_DATA, ReportField.TOTAL_MEM_SIZE,
                                            ReportField.AVAILABLE_MEM_SIZE, ReportField.BUILD,
                                            ReportField.PRODUCT, ReportField.DISPLAY,
                                            ReportField.SETTINGS_SYSTEM, ReportField.SETTINGS_SECURE },
                formKey = "",
                formUri = "https://crash-reports.example/acra")
public class PLApplication extends Application
{
    private static Context appContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before anything else in onCreate, so later callers of getContext, such as
        // PLActivity's constructor and PLArrayAdapter's constructors, get this context instead of
        // null.
        PLApplication.appContext = getApplicationContext();

        // Initialize the crash reporter
        ACRA.init(this);
        // Runs after ACRA.init; these two values go into each report's CUSTOM_DATA under the keys
        // vh and loginID.
        ACRA.getErrorReporter().putCustomData("vh", PLUtil.getVirtualHost());
        ACRA.getErrorReporter().putCustomData("loginID", PLUtil.getLoginID());
    }

    // Returns null until onCreate has run.
    public static Context getContext()
    {
        return PLApplication.appContext;
    }
}
