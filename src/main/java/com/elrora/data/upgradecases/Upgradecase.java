/*
 * Builds and runs a chain of one-step database upgrades, each turning the database into the next
 * version. getUpgradeCases asks getUpgradeCase for one case per target version, from fromVersion +
 * 1 up to toVersion. execute either calls the subclass's executeCore directly or first copies a
 * matching asset database into the cache directory. It then opens that copy read-only, hands it to
 * executeCore, and closes and deletes it afterwards. Progress calls are passed on to an optional
 * ProgressUpdater and do nothing when it is null.
 */
package com.elrora.data.upgradecases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.ProgressUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Base class for all upgrades. Supposed to only hold one-time scripts for upgrading 
 * older databases. 
 */
public abstract class Upgradecase implements ProgressUpdater {

	/**
	 * Matches the highest target version that getUpgradeCase maps to a concrete case.
	 */
	public static final int CURRENT_VERSION = 3;
	
	private static final Logger LOG = LoggerFactory.getLogger(Upgradecase.class);

	private final Context context;
	/**
	 * Used both as a substring to find the asset and as the file name of the copy in the cache
	 * directory.
	 */
	private final String databaseName;
	/**
	 * May be null; the ProgressUpdater overrides below check for that on every call.
	 */
	private final ProgressUpdater progressUpdater;
	
	protected Upgradecase(Context context, String databaseName, ProgressUpdater progressUpdater) {
		this.context = context;
		this.databaseName = databaseName;
		this.progressUpdater = progressUpdater;
	}

	
	/**
	 * Gets a list of upgrade cases needed to update a database from fromVersion
	 * to toVersion. Returns null if toVersion is not greater than fromVersion.
	 */
	public static final List<Upgradecase> getUpgradeCases(Context context, String apkDatabaseName, int fromVersion, int toVersion, 
			ProgressUpdater progressUpdater) {
		
		LOG.trace("Creating upgrade cases for versions {} through {}.", fromVersion, toVersion);
		// Stays null when toVersion is not greater than fromVersion, so callers must check before
		// iterating.
		List<Upgradecase> rv = null; 
		if(toVersion > fromVersion) {
			rv = new ArrayList<Upgradecase>(toVersion - fromVersion);
			// For example, from 1 to 3 adds the cases for 2 and then 3, in that order; a version
			// getUpgradeCase does not map adds a null entry.
			for(int pos = fromVersion + 1; pos <= toVersion; pos++) 
				rv.add(getUpgradeCase(context, apkDatabaseName, pos, progressUpdater));
		} else
			LOG.error("Unable to upgrade database frm version {} to version {}.", fromVersion, toVersion);
		return rv;
	}
	
	/**
	 * Gets the database version that the upgrade script will result
	 * in.
	 */
	public abstract int getVersion();
	
	/**
	 * Tells if this upgrade case requires a database (version) present 
	 * in assets/ in order to perform.
	 */
	protected abstract boolean needsApkDatabase();
	
	/**
	 * Executes the upgrade case.
	 */
	public final void execute(SQLiteDatabase mainDatabase) throws Exception {
		if(needsApkDatabase())
			openAPKDatabase(mainDatabase);
		else
			executeCore(mainDatabase, null);
	}
	
	protected abstract void executeCore(SQLiteDatabase mainDatabase, SQLiteDatabase apkDatabase); 
	
	
	@Override
	public void updateProgress(int progress) {
		if(progressUpdater != null)
			progressUpdater.updateProgress(progress);
	}


	@Override
	public void setMarquee() {
		if(progressUpdater != null)
			progressUpdater.setMarquee();
	}


	@Override
	public boolean isCancelled() {
		// Without an updater an upgrade is never reported as cancelled.
		return progressUpdater != null ? progressUpdater.isCancelled() : false;
	}
	
	
	private void openAPKDatabase(SQLiteDatabase mainDatabase) throws Exception {
		
		final File cachedDb = new File(context.getCacheDir().getAbsolutePath() + "/" + databaseName);
		SQLiteDatabase apkDatabase = null;
		LOG.debug("Creating APK database connection. Cache db is '{}'", cachedDb.getAbsolutePath());
		try {
			// Only the first asset whose name contains databaseName is copied; if none matches,
			// nothing is copied before the open is attempted.
			for(String asset : context.getAssets().list("")) 
				if(asset.contains(databaseName)) {
					LOG.debug("Found APK db, '{}'. Copying to cache.", databaseName);
					InputStream input = context.getAssets().open(asset);
					copyDatabase(input, cachedDb.getPath());
					break;
				}
			LOG.debug("Copying complete. Opening APK database.");
			try {
				// Read-only, so the upgrade can only take data from the asset database, not change
				// it.
				apkDatabase = SQLiteDatabase.openDatabase(cachedDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				executeCore(mainDatabase, apkDatabase);
			} finally {
				// Closed here, before the outer finally deletes the file it was opened from.
				if(apkDatabase != null){
					LOG.trace("Closing APK database.");
					apkDatabase.close();
				}
			}
		} catch(Exception e) {
			LOG.error("Unable to create APK database connection.", e);
			// Logged and rethrown so the caller's execute sees the failure.
			throw e;
		} finally {
			LOG.trace("Deleting APK database in cache.");
			// Runs on success and failure alike, so no asset copy is left in the cache.
			cachedDb.delete();
		}
	}


	
	
	private static final Upgradecase getUpgradeCase(Context context, String apkDatabaseName, int toVersion, 
			ProgressUpdater progressUpdater) {
		Upgradecase rv = null;
		// Any version without a case here yields null.
		switch (toVersion) {
			case 2:
				rv = new Ver2_RestoreTriggers(context, apkDatabaseName, progressUpdater); 
				break;
				
			case 3:
				rv = new Ver3_UkFoodMets(context, apkDatabaseName, progressUpdater);
		}
		return rv;
	}

	private void copyDatabase(InputStream dbBinaryStream, String absoluteDbOutputPath) 
	throws IOException{
		final byte[] buf = new byte[1024];
		OutputStream output = null;
		int len = 0;

		// Switches progress to marquee mode, since the copy reports no percentage.
		setMarquee();
		try {
			// false overwrites any existing file at the path.
			output = new FileOutputStream(absoluteDbOutputPath, false);
			// read returns -1 at end of stream, which ends the loop.
			while ((len = dbBinaryStream.read(buf)) > 0) 
				output.write(buf, 0, len);
		}
		finally {
			if(output != null) {
				output.flush();
				output.close();
			}
			// The input stream opened by openAPKDatabase is closed here, so the caller does not
			// close it.
			if(dbBinaryStream != null)
				dbBinaryStream.close();
		} 
	}
}
