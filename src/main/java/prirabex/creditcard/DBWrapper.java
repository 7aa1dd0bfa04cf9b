/*
 * Keeps a table of card-number prefixes in SQLite, along with integer settings and a timestamped
 * log. When the database is first created, the helper fills the cc table from a tab-separated raw
 * resource. It counts the resource's lines up front into TOTAL_RECORDS and tracks inserted rows in
 * LOADED_RECORDS, and an upgrade drops cc and reloads it. getInfo and getRandomBin convert between
 * a card number's first six digits and the stored key through MAGIC_NUMBER. Settings and log rows
 * are written with bound arguments, and JSON turns both tables into one string.
 */
package prirabex.creditcard;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONObject;

public class DBWrapper extends SQLiteOpenHelper {
	/**
	 * getPreference returns this when the key has no row, so a stored value equal to it looks the
	 * same as a missing key.
	 */
	public final static int KEY_NOT_FOUND = 123456789;
	/**
	 * Stored bin values are this number minus the real six-digit prefix; getInfo and getRandomBin
	 * apply the same subtraction in each direction.
	 */
	public final static int MAGIC_NUMBER = 19912906;
	public final static String DEBUG = "DEBUG";
	public final static String WARNING = "WARNING";
	public final static String ERROR = "ERROR";
	/**
	 * Counters filled by onCreate: TOTAL_RECORDS is the resource's line count and LOADED_RECORDS
	 * the rows kept so far.
	 */
	public int LOADED_RECORDS = 0, TOTAL_RECORDS = 0;
	Context ctx;
	public DBWrapper(Context context) {
		// Opens the database file "creditcard" at schema version 2; raising the version makes
		// onUpgrade rebuild cc.
		super(context, "creditcard", null, 2);
		ctx = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS cc (_id INTEGER PRIMARY KEY UNIQUE, bin INTEGER, bank TEXT, network TEXT, country_name TEXT, country_code TEXT, type TEXT, subtype TEXT)");
		String[] line;
		BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.cc)));
		try {
			// A second reader is used only for counting lines, so br still starts at the first
			// record.
			BufferedReader breader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.cc)));
			while(breader.readLine() != null)TOTAL_RECORDS += 1;
			breader.close();
		} catch (IOException e) { e.printStackTrace(); }
		boolean go=true;
		int transaction_size = 100;
		while(go){
			int batch_start = LOADED_RECORDS;
			try {
				// Rows are committed in batches of 100. A batch is nested in the helper's own
				// transaction, which one unsuccessful end would roll back whole, so a batch that
				// throws deletes its own rows and ends successfully; loading moves on to the next
				// batch.
				db.beginTransaction();
				for (int i=0;i< transaction_size;i++){
					String read = br.readLine();
					if(read == null){
						go=false;
						break;
					}
					// Quotes are stripped before splitting, and the limit of 7 keeps any further
					// tabs inside subtype. Fields come in the order bin, network, country code,
					// country name, bank, type, subtype.
					read = read.replace("\"", "");
					line = read.split("\t",7);
					Log.w("CC", Arrays.toString(line));
					db.execSQL("INSERT INTO cc (bin,network,country_code,country_name,bank,type,subtype) VALUES (" + Integer.parseInt(line[0]) + ",\"" + line[1] + "\",\"" + line[2] + "\",\"" + line[3] + "\",\"" + line[4] + "\",\"" + line[5] + "\",\"" + line[6] + "\")");
					LOADED_RECORDS += 1;
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				db.execSQL("DELETE FROM cc WHERE _id>?", new Object[]{batch_start});
				// Rewinding the counter makes it match the rows kept again.
				LOADED_RECORDS = batch_start;
				db.setTransactionSuccessful();
			} catch (IOException e) {e.printStackTrace();} finally {
				db.endTransaction();
			}
		}
		try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		
		// settings and log are created after cc is loaded, and onUpgrade leaves them alone because
		// it drops only cc.
		db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value INT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS log (tag TEXT, message TEXT, type TEXT, time TIMESTAMP)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cc");
		onCreate(db);
	}
	
	public String[] getInfo(String bin){
		String res[] = null;
		int number;
		try{
			// Only the first six characters are used; a null, shorter or non-numeric string
			// returns null before any query runs. For example, "4111111111111111" gives 411111,
			// and 19912906 − 411111 = 19501795 is the key looked up.
			number = Integer.parseInt(bin.substring(0, 6));
		}catch (Exception e){return res;}
		number = MAGIC_NUMBER - number;
		Cursor current = getReadableDatabase().rawQuery("SELECT country_name,network,bank,type,subtype FROM cc WHERE bin=" + number, null);
		if (current.moveToNext()){
			// Fields come in the order country name, network, bank, type, subtype; the result is
			// null when no row matches.
			res = new String[]{current.getString(0),current.getString(1),current.getString(2),current.getString(3),current.getString(4)};
		}
		current.close();
		return res;
	}
	
	public String getCountry(String bin){
		String res = null;
		// Compares the given string directly with the stored bin column, with no MAGIC_NUMBER
		// step.
		Cursor current = getReadableDatabase().rawQuery("SELECT country_name FROM cc WHERE bin=?", new String[]{bin});
		if (current.moveToNext())
			res = current.getString(0);
		current.close();
		return res;
	}
	public String getBank(String bin){
		String res = null;
		Cursor current = getReadableDatabase().rawQuery("SELECT bank FROM cc WHERE bin=?", new String[]{bin});
		if (current.moveToNext())
			res = current.getString(0);
		current.close();
		return res;
	}
	public String[] getTypes(String bin){
		// Both entries stay null when no row matches; the array itself is never null.
		String res[] = new String[2];
		Cursor current = getReadableDatabase().rawQuery("SELECT type, subtype FROM cc WHERE bin=?", new String[]{bin});
		if (current.moveToNext()){
			res[0] = current.getString(0);
			res[1] = current.getString(1);
		}
		current.close();
		return res;
	}
	public String getRandomBin(){
		String res = "";
		Cursor current = getReadableDatabase().rawQuery("SELECT bin FROM cc ORDER BY RANDOM() LIMIT 1", null);
		if (current.moveToNext())
			res = Integer.toString(MAGIC_NUMBER - current.getInt(0));
		current.close();
		return res;
	}
	public int getPreference(String key){
		int res = KEY_NOT_FOUND;
		Cursor current = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key});
		if (current.moveToNext())
			res = current.getInt(0);
		current.close();
		return res;
	}
	public void setPreference(String key, int val){
		// key is the primary key, so INSERT OR REPLACE keeps one row per key.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO settings (key,value) VALUES (?,?)", new Object[]{key, val});
	}

	public void log(String tag, String message, String type){
		// log has no key, so each call adds a row, stamped by datetime() in UTC. Type strings
		// other than the three constants are stored but not sent to logcat.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO log (tag,message,type,time) VALUES (?,?,?,datetime() )",
				new Object[]{tag, message, type});
		if(type.equals(DEBUG))
			Log.d(tag, message);
		else if(type.equals(WARNING))
			Log.w(tag, message);
		else if(type.equals(ERROR))
			Log.e(tag, message);
	}

	public void clearLog(){
		getWritableDatabase().execSQL("DELETE FROM log");
	}

	public String JSON(){
		// Output has the form {"settings":[...],"log":[...]}, and every value is a quoted string,
		// so a null column becomes "null". Trailing commas added in the loops are stripped at the
		// end, so "[{...},]" becomes "[{...}]".
		String res = "{";
		String[] tables = {"settings","log"};
		for (String x:tables){
			res += "\"" + x + "\":[";
			Cursor current = getReadableDatabase().rawQuery("SELECT * FROM " + x,null);
			while (current.moveToNext()){
				res += "{";
				for (int i=0;i<current.getColumnCount();i++){
					res += "\"" + current.getColumnName(i) + "\":" + JSONObject.quote(String.valueOf(current.getString(i))) + ",";
				}
				res += "},";
			}
			res += "],";
			current.close();
		}
		res += "}";
		res = res.replaceAll(",\\]", "]");
		res = res.replaceAll(",\\}", "}");
		return res;
	}
}
