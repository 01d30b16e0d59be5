/*
 * Keeps a prebuilt database file from the app's assets on disk and hands it to SQLCipher's open
 * helper. The constructor copies the asset into the app's databases folder when no file is there
 * yet. Raising DB_VERSION makes onUpgrade delete and copy it again, and DB.open forces the same
 * through setNeedUpdate and updateDataBase. onCreate is empty because the schema and data arrive
 * with the copied file.
 */
package ru.belvetro.faultsearcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
 
  /**
   * Static and set by every constructor from the given context, so all instances share the last
   * path set.
   */
  private static String DB_PATH = ""; 
  
  private static String DB_NAME = "info.db";// Файл базы данных 
  private static final int DB_VERSION = 5; //Текущая версия БД. Если ее повысить, то БД будет заменена на assets/DB_NAME при старте
  private SQLiteDatabase mDataBase; 
  /**
   * When true, the next updateDataBase call deletes the file and copies the asset again.
   */
  private boolean mNeedUpdate = false; 
  private final Context mContext;
 
  public DatabaseHelper(Context context) { 
	  super(context, DB_NAME, null, DB_VERSION);
	  // On API 17 and above the folder comes from the app's data directory; below that a fixed
	  // path is built from the package name.
	  if(android.os.Build.VERSION.SDK_INT >= 17){
	        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
	  }
	  else
	  {
	        DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
	  }
	  this.mContext = context;
	  // Copying during construction puts the file in place before any open, so the helper finds
	  // the shipped data rather than an empty database.
	  copyDataBase();     
  } 

  public void setNeedUpdate(boolean needUpdate) {
	  mNeedUpdate = needUpdate;
  }
 
  public void updateDataBase() throws IOException { 
	  // Does nothing unless flagged; after a copy the flag is cleared, so each flag causes at most
	  // one recopy.
	  if (mNeedUpdate) {
		  File dbFile = new File(DB_PATH + DB_NAME);
		  if (dbFile.exists()){
		        dbFile.delete();
		        Log.w("MY", "DeleteDatabase");
		  }
		  copyDataBase(); 
		  mNeedUpdate = false; 
	  } 
  } 

  private boolean checkDataBase() {
	  File dbFile = new File(DB_PATH + DB_NAME);
	  Log.w("MY", "CheckDatabase");
	  return dbFile.exists(); 
  }

  private void copyDataBase() { 
	  // An existing file is kept; only a missing one is copied from assets.
	  if (!checkDataBase()) {
          try {
              File f = new File(DB_PATH);
              if(!f.exists()) {
          	 	// mkdir creates only the last folder of the path, so the data directory must
          	 	// already exist.
          	 	f.mkdir();
              } 
              copyDBFile(); 
              Log.w("MY", "CopyDatabase");
          }
          catch (IOException e) {
              e.printStackTrace();
              // A partial copy is removed, so the next start copies the file again.
              new File(DB_PATH + DB_NAME).delete();
          } 
	  }
  } 

  private void copyDBFile() throws IOException{ 
	  try (InputStream mInput = mContext.getAssets().open(DB_NAME);
	       OutputStream mOutput = new FileOutputStream(DB_PATH + DB_NAME)) {
		  byte[] mBuffer = new byte[1024];
		  int mLength;
		  // Copies in 1024-byte chunks until read returns 0 or -1; the try-with-resources closes
		  // both streams even if a write fails.
		  while ((mLength = mInput.read(mBuffer))>0)
			  mOutput.write(mBuffer, 0, mLength);
		  mOutput.flush();
	  }
  } 

  public SQLiteDatabase openDataBase() throws SQLiteException {
	  // Opens the same file with the passphrase directly, outside the helper's own open; close()
	  // below closes this handle too.
	  mDataBase = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, "DB_PASSWORD_PLACEHOLDER", null);
      Log.w("MY", "OpenDatabase");      
	  return mDataBase;
  } 
 
  @Override
  public synchronized void close() {
	  // Closes the handle from openDataBase first, then lets the parent close its own.
	  if(mDataBase != null) mDataBase.close();
	  super.close(); 
  } 
	 
  @Override
  public void onCreate(SQLiteDatabase db) {} 

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("MY", "OnUpdateDatabase");
		// Only a higher version sets the flag, for example a stored version 4 against DB_VERSION
		// 5; IOException during the copy becomes an Error.
		if (newVersion > oldVersion)
			mNeedUpdate = true;
	  	try {
	  		updateDataBase();
	  		Log.w("MY", "OnUpdateDatabase. "
			+"new="+newVersion
			+"old="+oldVersion);
	  	} catch (IOException mIOException) {
	  		throw new Error("ErrorCopyingDataBase");
	  	}
	}
}
