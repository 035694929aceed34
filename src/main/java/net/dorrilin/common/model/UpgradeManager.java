/*
 * Runs one-time database upgrade steps at launch and records the builds that have launched, both
 * in the "databaseReset" preferences, where each key "build_<n>" marks build n. upgrade finds the
 * highest recorded build and, for each listed upgrade build above it not yet marked, invokes the
 * public method "to_<build>" by reflection with the Data helper. It then marks the current build.
 * On a launch with no keys recorded, no upgrade runs and only the current build is marked.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class UpgradeManager {
	/**
	 * Keys written by upgrade and parsed by latestVersion share this prefix; every key in the
	 * preferences must have it followed by a number.
	 */
	private static final String PREFIX = "build_";
	
	/**
	 * Build numbers that have an upgrade task. Each entry is run through a
	 * method named "to_" followed by the build number.
	 */
	private static List<Integer> upgradeVersions = Lists.newArrayList(1904000);
	
	public void upgrade () {
		final SharedPreferences databaseResetPref = PLApplication.getContext().getSharedPreferences("databaseReset",
			Context.MODE_PRIVATE);
		final Map<String, ?> prefs = databaseResetPref.getAll();
		
		// No recorded build means no earlier launch with data to upgrade, so only the current
		// build is marked.
		if (!prefs.isEmpty()) {
			// run database upgrades
			final Integer latestLaunchedVersion = latestVersion(prefs.keySet());
			final Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			
			for (final Integer version : upgradeVersions) {
				// Example: if the newest recorded key is build_1903000, the 1904000 step runs; if
				// it is build_1904000 or higher, the step is skipped.
				if (version <= latestLaunchedVersion) {
					continue;
				}
				
				final String prefKey = PREFIX + version;
				// A step already marked done is not run again.
				if (databaseResetPref.getBoolean(prefKey, false)) {
					continue;
				}
				
				final String upgradeMethodName = "to_" + version;
				
				try {
					PLLog.debug("Performing database upgrade for build " + version);
					// getMethod finds only public methods, so each to_ method must be public and
					// take exactly one Data argument.
					final Method versionUpgradeMethod = UpgradeManager.class.getMethod(upgradeMethodName, Data.class);
					versionUpgradeMethod.invoke(this, db);
					// apply writes in the background; the launch marker below uses commit, which
					// writes before returning.
					databaseResetPref.edit().putBoolean(prefKey, true).apply();
				} catch (final NoSuchMethodException e) {
					PLLog.error("No such upgrade method: " + upgradeMethodName + "()");
					// Each failure ends the loop, so no later upgrade step runs after a failed
					// one.
					break;
				} catch (final IllegalAccessException e) {
					PLLog.error("Not allowed to call upgrade method " + upgradeMethodName + "()", e);
					break;
				} catch (final InvocationTargetException e) {
					PLLog.error("Error invoking upgrade method " + upgradeMethodName + "()", e);
					break;
				}
			}
			
			// record the current build as launched
			databaseResetPref.edit().putBoolean(PREFIX + PLUtil.getBuildNumber(), true).commit();
			
			// Released only in this branch because only this branch obtained the helper.
			OpenHelperManager.releaseHelper();
		} else {
			databaseResetPref.edit().putBoolean(PREFIX + PLUtil.getBuildNumber(), true).commit();
		}
	}
	
	/**
	 * Removes the StreamItem table from the database.
	 *
	 * @param db
	 */
	public void to_1904000 (final Data db) {
		Data.removeFromDB("StreamItem", null, db);
	}
	
	/**
	 * Parses the number after "build_" in each key, sorts ascending and reverses so index 0 is the
	 * largest; {build_1903000, build_1904000} gives 1904000. The set must not be empty, which
	 * upgrade ensures before calling.
	 */
	public Integer latestVersion (final Set<String> resetKeys) {
		final int prefixLength = PREFIX.length();
		final List<Integer> versionNumbers = Lists.newArrayList();
		
		for (final String resetKey : resetKeys) {
			versionNumbers.add(Integer.parseInt(resetKey.substring(prefixLength)));
		}
		
		Collections.sort(versionNumbers);
		Collections.reverse(versionNumbers);
		
		return versionNumbers.get(0);
	}
}
