/*
 * Static logging wrapper that decides once, on first use, whether logging is on by reading the
 * DEBUG field of the app package's BuildConfig through reflection. Each call writes to
 * android.util.Log only when that flag is true. Overloads funnel into a few base methods: Activity
 * variants tag with the class's canonical name, message-only variants tag with the package name,
 * and error(tag, message) passes a null cause.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.util.Log;

public class PLLog {

	/**
	 * Null means setup has not run. Each entry point calls setup first because unboxing a null
	 * Boolean in an if would throw a NullPointerException.
	 */
	private static Boolean enabled = null;
	private static String packageName;
	
	public static void log(int priority, String message) {
		
		if (enabled == null) {
			setup();
		}
		
		if (enabled) {
			log(priority, packageName, message);
		}
	}

	public static void log(int priority, String tag, String message) {
		
		if (enabled == null) {
			setup();
		}
		
		if (enabled) {
			Log.println(priority, tag, message);
		}
	}

	public static void log(int priority, String tag, String message,
			Throwable e) {
		
		if (enabled == null) {
			setup();
		}
		
		if (enabled) {
			Log.println(priority, tag, message + "\n"
					+ Log.getStackTraceString(e));
		}
	}

	public static void error(Activity context, String message) {
		error(context.getClass().getCanonicalName(), message);
	}
	
	public static void error(Activity context, String message,
			Throwable cause) {
		error(context.getClass().getCanonicalName(), message, cause);
	}
	
	/**
	 * setup must run before packageName is read here, since it stays null until then.
	 */
	public static void error(String message) {
		
		if (enabled == null) {
			setup();
		}
		
		error(packageName, message);
	}
	
	public static void error(String message, Throwable cause) {
		
		if (enabled == null) {
			setup();
		}
		
		error(packageName, message, cause);
	}

	public static void error(String tag, String message) {
		error(tag, message, null);
	}

	public static void error(String tag, String message,
			Throwable cause) {
		
		if (enabled == null) {
			setup();
		}
		
		if (enabled) {
			Log.e(tag, message, cause);
		}
	}

	public static void debug(Activity context, String message) {
		debug(context.getClass().getCanonicalName(), message);
	}
	
	public static void debug(String message) {
		
		if (enabled == null) {
			setup();
		}
		
		debug(packageName, message);
	}

	public static void debug(String tag, String message) {
		
		if (enabled == null) {
			setup();
		}
		
		if (enabled) {
			Log.d(tag, message);
		}
	}

	public static void printStackTrace(Exception e) {
		
		if (enabled == null) {
			setup();
		}
		
		if (enabled) {
			Log.e(packageName, null, e);
		}
	}

	public static void printStackTrace(Error e) {
		
		if (enabled == null) {
			setup();
		}
		
		if (enabled) {
			Log.e(packageName, null, e);
		}
	}
	
	/**
	 * Any failure leaves logging off, including a missing class, a missing field or a non-boolean
	 * value. It needs PLApplication.getContext() to be available.
	 */
	private static void setup() {
		
		packageName = PLApplication.getContext().getPackageName();
		
		try {
			
			enabled = Class.forName(packageName + ".BuildConfig")
					.getField("DEBUG").getBoolean(null);
		}
		catch (Exception e) {
			
			// This message goes straight to Log.e, bypassing the enabled flag.
			Log.e(packageName, "Unable to find BuildConfig class in package. Logging disabled.");
			
			enabled = false;
		}
	}
}
