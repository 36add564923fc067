/*
 * Thin wrapper around an SQLiteOpenHelper on the fixed database file belnerel. open builds the
 * helper, the sqlexe methods run statements on the writable database, and the query methods leave
 * their result in the public cursor field, replacing any earlier one. ONCREATESQL runs only when
 * the file is first created, so Createtable must be called before the first database access.
 */
package belnerel.wc.newhome;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作类
 */
public class DatabaseOpenHelper {
	private static final String DBNAME = "belnerel";
	private String TBNAME = "ehome";
	private int DBVERSION = 1;
	private String ONCREATESQL = "CREATE TABLE linet_c_sysinfo(" +
			"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
			"pname string," +
			"ptxt string," +
			"pvalue string" +
			")";
	public DatabaseOpenHelper() {
	}

	public void open() {
		if (dbhelper != null) {
			dbhelper.close();
		}
		// Closes any previous helper first. The sqlexe and query methods require open to have been
		// called.
		dbhelper = new DBHelper();
	}

	public void open(String tbname, int tbversion) {
		if (dbhelper != null) {
			dbhelper.close();
		}
		// TBNAME is read only by onUpgrade, as the table it drops before recreating.
		this.TBNAME = tbname;
		this.DBVERSION = tbversion;
		dbhelper = new DBHelper();
	}

	public Cursor cursor;
	private DBHelper dbhelper = null;

	public void sqlexe(String sql, Object[] args) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.execSQL(sql, args);
	}

	public void Createtable(String Creates) {
		this.ONCREATESQL = Creates;
	}

	public void sqlexe(String sql) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.execSQL(sql);
	}

	public void sqlr(String tbname, String order) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		cursor = db.query(tbname, null, null, null, null, null, order);
	}

	public void sqlr(String tbname, String selection, String order) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		cursor = db.query(tbname, null, selection, null, null, null, order);
	}

	public void rsqlr(String sql) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		cursor = db.rawQuery(sql, null);
	}

	public class DBHelper extends SQLiteOpenHelper {
		private static final int DBVERSION = 1;

		public DBHelper() {
			super(app.getInstance().getApplicationContext(), DBNAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(ONCREATESQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops TBNAME, then rebuilds the schema by running ONCREATESQL again.
			db.execSQL("DROP TABLE IF EXISTS " + TBNAME);
			onCreate(db);
		}
	}
}
