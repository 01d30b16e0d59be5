/*
 * Wraps the prebuilt database that ships as an app asset and is opened through SQLCipher with a
 * passphrase. open() has DatabaseHelper copy the file into place and then opens it for reading.
 * The query methods return raw cursors over it: each per-make method runs the same parameterized
 * lookup by code_str against its own table, so the caller picks the table and must close the
 * cursor. getFaultFromCursor turns the current row of a faults_table cursor into a Fault in one of
 * two languages.
 */
package ru.belvetro.faultsearcher;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DB {
	

	/**
	 * Keeps the application context, so this object does not hold on to the activity that created
	 * it.
	 */
	private final Context mCtx;
	//Переменные для работы с базой
	private DatabaseHelper mDBHelper;
	/**
	 * Null until open() succeeds; every query method needs open() to have been called first.
	 */
	private SQLiteDatabase mDB;
	
	//Наши константы
	public static final int RUSSIAN_LANGUAGE=0;
	public static final int ENGLISH_LANGUAGE=1;
	
	public DB(Context ctx){
		mCtx = ctx.getApplicationContext();
	}

	public void open() {
		mDBHelper = new DatabaseHelper(mCtx);
		
		// Copies the asset again only if the helper was flagged for an update; an IOException here
		// is turned into an Error.
		try{mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
        	throw new Error("UnableToUpdateDatabase");
        }
		// If the file cannot be opened, the helper is flagged, the asset is copied again and the
		// open is tried once more. A second failure is not caught and reaches the caller.
		try {
			mDB = mDBHelper.getReadableDatabase("DB_PASSWORD_PLACEHOLDER");
		}catch (SQLiteException mSQLException) {
			mDBHelper.setNeedUpdate(true);
			try {
				mDBHelper.updateDataBase();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mDB = mDBHelper.getReadableDatabase("DB_PASSWORD_PLACEHOLDER");
		}
	}
	  
	public void close() {
		// Closing the helper also closes the database it opened; calling before open() does
		// nothing.
		if (mDBHelper!= null) mDBHelper.close();
	}

	public Cursor getAllSystems(){
		return mDB.rawQuery("select * from systems_table", null);
	}

	public Cursor getAllFaultsInSystem(int id) {
		// The system id is bound as a string parameter rather than joined into the SQL text.
		return mDB.rawQuery("SELECT * FROM faults_table WHERE SYSTEM_ID = ?", new String[] 
				{ Integer.toString(id) });
	}

	public Cursor getAutovazCodeDefinition(String mgCode) {
		// Each get...CodeDefinition method binds the code as a parameter and returns every column
		// of the rows whose code_str equals it; only the table name differs between them.
		return  mDB.rawQuery("SELECT * FROM fault_codes_autovaz_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getBmwCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_bmw_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getFordCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_ford_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getGenericCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_generic_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}

	public Cursor getGmCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_gm_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getHondaCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_honda_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getHyundaiCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_hyundai_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getIsuzuCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_isuzu_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getJeepChryslerCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_jeep_chrysler_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getKiaCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_kia_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getMazdaCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_mazda_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getMitsubishiCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_mitsubishi_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getNissanCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_nissan_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}

	public Cursor getSubaruCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_subaru_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	public Cursor getToyotaCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_toyota_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}

	public Cursor getVAGCodeDefinition(String mgCode) {
		return  mDB.rawQuery("SELECT * FROM fault_codes_vag_table WHERE code_str = ?", new String[] 
				{ mgCode });
	}
	
	/**
	 * Reads the row the cursor currently points at, so the caller must move it onto a row first.
	 * With RUSSIAN_LANGUAGE the _RU columns are used, and with any other value the _EN columns.
	 */
	public Fault getFaultFromCursor(Cursor c, int language) {
		int sys_id = c.getInt(c.getColumnIndex("SYSTEM_ID"));
		String description;
		String decision;

		if (language == RUSSIAN_LANGUAGE) {
			description = c.getString(c.getColumnIndex("FAULT_DESCRIPTION_RU"));
			decision = c.getString(c.getColumnIndex("FAULT_DECISION_RU"));
		} else {
			description = c.getString(c.getColumnIndex("FAULT_DESCRIPTION_EN"));
			decision = c.getString(c.getColumnIndex("FAULT_DECISION_EN"));
		}
		
		return new Fault(sys_id, description, decision);
	}
}
