/*
 * Opens an app SQLite database through SQLiteOpenHelper, and first copies a matching asset into
 * the app's databases directory when no openable database file exists there. The constructor
 * performs that copy straight away, so the file is in place before any caller opens the database.
 * Version upgrades are handed to Upgradecase steps, which all run inside one transaction. A
 * failure in any step rolls every step back and surfaces as a RuntimeException. Static helpers end
 * transactions and close cursors while swallowing close errors, and getCombGuid supplies
 * identifier strings.
 */
package com.elrora.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.elrora.configuration.Configuration;
import com.elrora.data.upgradecases.Upgradecase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDbHelper extends SQLiteOpenHelper {

	/**
	 * Passed to Upgradecase.getUpgradeCases in onUpgrade and not read anywhere else in this class.
	 */
	private final ProgressUpdater upgradeProgressUpdater;
	private final Context context;
	protected final Configuration configuration;
	private static final Logger LOG = LoggerFactory.getLogger(AbstractDbHelper.class);
	/**
	 * The application data directory plus "/databases/", ending with a slash so that checkDataBase
	 * and copyDataBase can append a database file name directly.
	 */
	protected final String dbPath;
	
	protected AbstractDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Configuration configuration, ProgressUpdater upgradeProgressUpdater) 
	{
		super(context, name, factory, version);
		this.configuration = configuration;
		this.context = context;
		this.dbPath = context.getApplicationInfo().dataDir + "/databases/";
		this.upgradeProgressUpdater = upgradeProgressUpdater;
		// Runs only after context and dbPath are assigned, because createDataBase and the methods
		// it calls read both of them.
		createDataBase(name);
	}
	
    //This method is only called if no database with the given name exists.
    public void onCreate(SQLiteDatabase db) 
    {
    	LOG.info("Creating database.");
    	db.execSQL("Create table Memo (ID INTEGER PRIMARY KEY AUTOINCREMENT, sym TEXT, cmp TEXT, cng TEXT)");
    }

    //Upgrades the database with the upgrade cases for the given version range.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {      
    	//Check if we are upgrading the database version.
    	if (newVersion > oldVersion) 
    	{
    		LOG.info("Upgrading database from version {} to version {}.", oldVersion, newVersion);
    		List<Upgradecase> upgradeCases = null;
    		// The returned list may be null or empty; in either case no transaction is opened and
    		// only the completion message is logged.
    		upgradeCases = Upgradecase.getUpgradeCases(this.getContext(), this.getDatabaseName(), oldVersion, newVersion, upgradeProgressUpdater);
    		//Check if there are any upgrade cases to execute.
    		if (upgradeCases != null && upgradeCases.size() > 0) {
    			//Execute upgrade cases in a transaction.
    			LOG.info("{} upgrade cases to execute.", upgradeCases.size());
    			try 
    			{ 
    				// Every upgrade case shares this one transaction. If any case throws,
    				// setTransactionSuccessful is skipped, and endTransaction in the finally block
    				// rolls back the changes of all cases.
    				db.beginTransaction(); 
    				for (Upgradecase currentCase : upgradeCases) 
    				{
    					// A null entry is logged and skipped, and the remaining cases still run.
    					if (currentCase != null) {
    						LOG.info("Executing upgrade case {}.", currentCase.getVersion());
    						currentCase.execute(db);	
    					}
    					else {
    						LOG.error("Ugrade case is null.");
    					}
    				}
    				db.setTransactionSuccessful(); 
    			} 
    			catch (Exception e) 
    			{ 
    				// Wraps any exception, checked or unchecked, with the original as its cause;
    				// the finally block still ends the transaction.
    				throw new RuntimeException("Unable to upgrade database.", e); 
    			} 
    			finally 
    			{ 
    				endTransactionAndCloseQuietly(db);
    			}    			
    		}
    		LOG.info("Database has been upgraded from version {} to version {}.", oldVersion, newVersion);
    	}
    	else if (newVersion < oldVersion){
    		LOG.error("Invalid version in database upgrade. Old version is {} and new version is {}.", oldVersion, newVersion);
    	}
    }
	
    /**
     * Ends a transaction the caller began on db, and does nothing for a null db. The transaction
     * commits only if setTransactionSuccessful was called on it.
     */
    public static void endTransactionAndCloseQuietly(SQLiteDatabase db) 
	{
		if (db != null) {
			db.endTransaction();
		    closeQuietly(db, null);
		}
	}
	
    /**
     * Same as the one-argument form, but also passes the cursor to closeQuietly.
     */
    public static void endTransactionAndCloseQuietly(SQLiteDatabase db, Cursor cursor) 
	{
		if (db != null) {
			db.endTransaction();
		    closeQuietly(db, cursor);
		}
	}

    /**
     * Closes the cursor when it is non-null and still open, and prints any exception instead of
     * propagating it.
     */
    public static void closeQuietly(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
        	try { 
        		cursor.close();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
    
		/**
		 * Delegates to UUIDVersion1.getUUID and turns a null or empty result into a
		 * RuntimeException, so a returned value is never empty.
		 */
		public static String getCombGuid (Context contextArg) {
		
			String uuid = UUIDVersion1.getUUID(contextArg);
		
			if (uuid != null && uuid.length() > 0) {
				return uuid;
			}
			else {
				throw new RuntimeException("Unable to create a new GUID.");
			}
		
		}


    
    protected Context getContext() {
		return context;
	}



	/**
     * Copies the bundled database from the assets if it does not exist on the system yet.
     * */
    private void createDataBase(String databaseName) {
 
    	// When the database already opens, nothing is copied, so an existing file is not
    	// overwritten by the asset.
    	boolean dbExist = checkDataBase(databaseName);
 
    	if(!dbExist){
    		String [] assetNames;
    		try
    		{
    			// Lists the asset root and copies each asset whose name contains databaseName as a
    			// substring. Every match is written to the same target file, so with several
    			// matches the last one listed is what remains. An IOException from listing is
    			// printed and no copy is made.
    			assetNames=this.context.getAssets().list("");
    			for (String next : assetNames){
    				if (next.contains(databaseName)){
    					copyDataBase(next, databaseName);
    				}
    			}
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
        }
 
    }
 
    /**
     * Check if the databaseName exists.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(String databaseName){
 
    	SQLiteDatabase checkDB = null;
 
    	try{
    		String myPath = dbPath + databaseName;
    		// A read-only open does not create the file, so a missing or unopenable file lands in
    		// the catch and the method returns false.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    		e.printStackTrace();
    		//database doesn't exist yet.
    	}
 
    	if(checkDB != null){
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }
 
    private void copyDataBase(String filename, String databaseNamePostFix) {
   	 try {
   		String outFileName = dbPath + databaseNamePostFix;
   		OutputStream os = null;
   		InputStream is = null;
   	 	
   		// Lets SQLiteOpenHelper create the database file at the target path before the asset bytes
   		// overwrite it. The close() after the copy releases that handle, so the next open reads
   		// the copied content.
   		getReadableDatabase();
   		
   		// Streams the asset in 1024-byte chunks. The output is opened without append, so the
   		// earlier file content is replaced. read returns -1 at the end of the stream, which ends
   		// the loop.
   		try {
     			int length;
     			byte[] bytes = new byte[1024];
 	    		is = this.context.getAssets().open(filename);
 	    		//Open the empty database as the output stream.
 	    		os = new FileOutputStream(outFileName, false);
 
 	    		//Transfer bytes from the input file to the output file.
 	    		while((length = is.read(bytes)) > 0) {
    	 			os.write(bytes, 0, length);
 	    		}
    		}
   		catch (Exception e) {
   			// Wraps any copy failure with the asset name and the original cause; the finally block
   			// still closes both streams.
   			throw new RuntimeException("Unable to copy database '" + filename + "'.", e);
   		}
   		finally {
   			// Flush and close errors are ignored, so they cannot replace an exception raised by
   			// the copy itself.
   			if (os != null) {
   				try {
   					os.flush();
   					os.close();
   				}
   				catch (IOException e) {
   					//Do nothing.
   				}
   			}
   			if (is != null) {
   				try {
   					is.close();
   				}
   				catch (IOException e) {
   					//Do nothing.
   				}
   			}
   		}
    	close();
   	 } 
   	 catch (Throwable e) {
   		 // Any Throwable, including the RuntimeException above, is rethrown as it is, without
   		 // wrapping.
   		 sneakyRethrow(e);
     }  
    }

    //Rethrows the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyRethrow(Throwable thrown) throws T {
    	// The cast to T is erased at runtime, and T is inferred as unchecked at the call site. So
    	// even a checked throwable leaves copyDataBase without being declared.
    	throw (T) thrown;
    }
 
}
