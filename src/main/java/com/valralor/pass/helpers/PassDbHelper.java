package com.valralor.pass.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valralor.pass.EMTPASSLiteApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves a database copied from a bundled asset file. The copy replaces the on-device file when
 * that file is missing, when no bundled version is given, or when the stored db_version is lower
 * than the bundled one.
 */
public class PassDbHelper extends SQLiteOpenHelper {
	private static final String TAG = PassDbHelper.class.getSimpleName();
	protected Context mAppContext;

	// The Android's default system path of your application database.
	private String mDatabasePath;

	public SQLiteDatabase mDb;

	protected String mBundledDbName;
	
	protected Float mBundledVersion;
	
	/**
	 * Booleans are stored as the text "t" or "f". On reading, anything other than "t", including
	 * null, comes back as false.
	 */
	public static final String trueInDB = "t";
	public static final String falseInDB = "f";
	
	private static SimpleDateFormat mSimpleDateFormat;
	
	public static Boolean booleanFromDbString(String aDbString) {
		if( aDbString == null ) {
			return false;
		}
		return aDbString.equals(trueInDB);
	}

	public static String booleanToDbString(Boolean aBoolean) {
		if( aBoolean == null ) {
			return falseInDB;
		}
		return aBoolean ? trueInDB : falseInDB;
	}

	/**
	 * Null or empty input gives null. An unparseable string is logged and also gives null.
	 */
	public static Date dateFromDbString(String aDbString) {
		Date returnDate = null;
		if( (null != aDbString) && !aDbString.isEmpty() ) {
			try {
				ensureSimpleDateFormat();
				returnDate = mSimpleDateFormat.parse(aDbString);
			} catch (ParseException e) {
				Log.e(TAG, "ParseException in dateFromDbString for string '"+aDbString+"': "+e.getMessage());
			}
		}
		return returnDate;
	}

	/**
	 * A null date is stored as the empty string, which dateFromDbString turns back into null.
	 */
	public static String dateToDbString(Date aDate) {
		String returnString;
		if( aDate == null ) {
			returnString = "";
		} else {
			ensureSimpleDateFormat();
			returnString = mSimpleDateFormat.format(aDate);
		}
		return returnString;
	}
	
	/**
	 * One formatter is built lazily and shared. The 'T' and 'Z' are literal text, and the time is
	 * always written and read in UTC whatever the device zone is.
	 */
	protected static void ensureSimpleDateFormat() {
		if( mSimpleDateFormat == null ) {
			mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public PassDbHelper(Context appContext, String dbName, int dbVersion, String bundledDbName, Float bundledVersion) {
		super(appContext, dbName, null, dbVersion);
		mAppContext = appContext;
		// The path comes from the application context, not from the appContext argument.
		File dbFile = EMTPASSLiteApplication.getContext().getDatabasePath(dbName);
		mDatabasePath = dbFile.getAbsolutePath();
		mBundledDbName = bundledDbName;
		mBundledVersion = bundledVersion;
		// The copy must finish before getWritableDatabase so the helper opens the copied file.
		// Only IOException is caught here; copy failures inside createDataBase are rethrown as
		// Error and propagate.
		try {
			createDataBase();
		} catch (IOException e) {
			Log.e(TAG, "createDataBase() failed");
		}
		mDb = getWritableDatabase();
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException {
		String vers = getVersion();
		if (vers != null) {
			// Versions are compared as floats, e.g. bundled 1.2 against a stored "1.1" triggers a
			// copy. A null bundled version always copies.
			if( mBundledVersion == null || mBundledVersion > Float.parseFloat(vers) ) {
				//database does exist, but needs to be updated from the bundled file
				try {
					copyDataBase();
				} catch (IOException e) {
					throw new Error("Error copying database");
				}
			}
		} else {
			//By calling this method and empty database will be created into the default system path
			//of your application so we are going to be able to overwrite that database with our database.
			this.mDb = getReadableDatabase();
			if( this.mDb != null ) {
				this.mDb.close();
			}
			try {

				copyDataBase();

			} catch (IOException e) {

				throw new Error("Error copying database");

			}
		}
	}

	/**
	 * Returns the version column of the first db_version row. Returns null if the file does not
	 * exist, cannot be opened or queried, or the table has no rows.
	 */
	private String getVersion() {
		SQLiteDatabase checkDB = null;
		String version = null;
		File file = new File(mDatabasePath);
		if (file.exists()) {
			Cursor cursor = null;
			try {
				final String TABLE_NAME = "db_version";
				checkDB = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
				String[] columns = {"version"};

				cursor = checkDB.query(TABLE_NAME, columns, null, null, null, null, null, "1");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						version = cursor.getString(0);
					}
				}

			} catch (SQLiteException e) {
				// database doesn't exist yet.
				Log.e(TAG, "SQLiteException in getVersion(): "+e.getMessage());
			} finally {
				if ((cursor != null) && (!cursor.isClosed()) ) {
					cursor.close();
				}
				if (checkDB != null) {
					checkDB.close();
				}
			}
		}
		return version;
	}


	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException {

		//Open your local db as the input stream
		InputStream myInput = mAppContext.getAssets().open(mBundledDbName);

		// Path to the just created empty db
		String outFileName = mDatabasePath;

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Replaces mDb with a read-only handle. If opening fails, mDb keeps its previous handle.
	 */
	public void openDataBase() {

		//Open the database
		try { 
			mDb = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLException e) {
			Log.e(TAG, "unable to read database");
		}

	}
}
