/*
 * Tests DBWrapper through the instance a launched activity creates once its table has loaded. The
 * tests cover prefix lookups, per-field lookups, random bins, the settings store, the log and its
 * JSON export, and row counts after loading and upgrade. One test pre-creates the table with a
 * constraint that refuses one row, to see which rows loading keeps.
 */
package prirabex.creditcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DBWrapperTest {
	/**
	 * The number of rows the loaded table is expected to hold.
	 */
	static final int ROWS = 12;
	DBWrapper db;

	@Before
	public void start() throws InterruptedException {
		CreditCardActivity activity = Start.launch(new StandInBillingService(RuntimeEnvironment.getApplication())).get();
		Start.awaitTable(activity);
		// Taken only after the loading thread has ended, so the table is complete.
		db = activity.db;
	}

	@Test
	public void getInfoLooksUpTheFirstSixDigits() {
		assertArrayEquals(new String[] {"UNITED KINGDOM", "VISA", "HARBOUR BANK PLC", "DEBIT", "CLASSIC"},
				db.getInfo("4005519999"));
		// Fewer than six digits, a letter O among the digits, or an unknown prefix each give null.
		assertNull(db.getInfo("40055"));
		assertNull(db.getInfo("40O551"));
		assertNull(db.getInfo("999999"));
	}

	@Test
	public void lookupsByStoredBin() {
		String bin = Integer.toString(DBWrapper.MAGIC_NUMBER - 510510);
		assertEquals("UNITED STATES", db.getCountry(bin));
		assertEquals("LIBERTY SAVINGS BANK", db.getBank(bin));
		assertArrayEquals(new String[] {"CREDIT", "STANDARD"}, db.getTypes(bin));
		assertNull(db.getCountry("510510"));
		assertNull(db.getBank("510510"));
		// An unknown bin gives null for single fields but a two-element array of nulls for types.
		assertArrayEquals(new String[2], db.getTypes("510510"));
	}

	@Test
	public void randomBinIsARealPrefix() {
		String bin = db.getRandomBin();
		assertEquals(6, bin.length());
		assertNotNull(db.getInfo(bin));
	}

	@Test
	public void preferencesAreStoredAndReplaced() {
		// An unset key gives KEY_NOT_FOUND; a second set replaces the value rather than adding a
		// row.
		assertEquals(DBWrapper.KEY_NOT_FOUND, db.getPreference("launches"));
		db.setPreference("launches", 1);
		db.setPreference("launches", 2);
		assertEquals(2, db.getPreference("launches"));
	}

	@Test
	public void logIsEchoedByTypeClearedAndExportedAsJson() throws Exception {
		db.setPreference("launches", 3);
		db.log("tagD", "started", DBWrapper.DEBUG);
		db.log("tagW", "slow", DBWrapper.WARNING);
		db.log("tagE", "failed", DBWrapper.ERROR);
		db.log("tagX", "other", "INFO");
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("tagD").get(0).type);
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("tagW").get(0).type);
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("tagE").get(0).type);
		// A type other than DEBUG, WARNING or ERROR is stored but not echoed to the Android log.
		assertTrue(ShadowLog.getLogsForTag("tagX").isEmpty());

		JSONObject json = new JSONObject(db.JSON());
		assertEquals("launches", json.getJSONArray("settings").getJSONObject(0).getString("key"));
		assertEquals("3", json.getJSONArray("settings").getJSONObject(0).getString("value"));
		// All four entries are exported in insertion order, so index 2 is the error.
		assertEquals(4, json.getJSONArray("log").length());
		assertEquals("failed", json.getJSONArray("log").getJSONObject(2).getString("message"));

		db.clearLog();
		assertEquals(0, new JSONObject(db.JSON()).getJSONArray("log").length());
	}

	int rows() {
		// Counts rows with SQL directly, independent of DBWrapper's own counters.
		Cursor count = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM cc", null);
		count.moveToNext();
		return count.getInt(0);
	}

	@Test
	public void loadsEveryRowAndUpgradeRebuildsTableKeepingSettingsAndLog() {
		assertEquals(ROWS, db.TOTAL_RECORDS);
		assertEquals(ROWS, db.LOADED_RECORDS);
		assertEquals(ROWS, rows());

		db.setPreference("launches", 4);
		db.log("tag", "kept", DBWrapper.DEBUG);
		// Calling the upgrade directly rebuilds the table with the same rows and leaves settings
		// and log in place.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertEquals(ROWS, rows());
		assertEquals(4, db.getPreference("launches"));
		assertTrue(db.JSON().contains("kept"));
	}

	@Test
	public void aBatchThatThrowsOnFirstCreationIsDroppedAndTheRestKept() throws InterruptedException {
		// The helper is closed before its file is deleted and replaced.
		db.close();
		Application app = RuntimeEnvironment.getApplication();
		app.deleteDatabase("creditcard");
		SQLiteDatabase file = app.openOrCreateDatabase("creditcard", 0, null);
		// The sixth row is refused, after five of its batch were inserted
		file.execSQL("CREATE TABLE cc (_id INTEGER PRIMARY KEY UNIQUE, bin INTEGER CHECK (bin <> "
				+ (DBWrapper.MAGIC_NUMBER - 510510) + "), bank TEXT, network TEXT, country_name TEXT, country_code TEXT, type TEXT, subtype TEXT)");
		file.close();
		CreditCardActivity activity = Start.launch(new StandInBillingService(app)).get();
		Start.awaitTable(activity);
		db = activity.db;
		// The first batch is dropped; the second holds the six rows after the refused one
		assertEquals(6, rows());
		// Of 12 rows loaded in batches of six, the first batch rolls back with its refused sixth
		// row, so only rows 7 to 12 are kept and counted.
		assertEquals(6, db.LOADED_RECORDS);
		assertEquals(DBWrapper.KEY_NOT_FOUND, db.getPreference("launches"));
	}

	@Test
	public void luhnAndRandomCards() {
		assertTrue(CreditCardActivity.luhn("4111111111111111"));
		assertFalse(CreditCardActivity.luhn("4111111111111121"));
		// 15 digits fail even though the checksum would otherwise be checked.
		assertFalse(CreditCardActivity.luhn("411111111111111"));
		// All zeros give a Luhn sum of 0, which is a multiple of ten, so this case is rejected by
		// another rule.
		assertFalse(CreditCardActivity.luhn("0000000000000000"));
		String card = CreditCardActivity.rndCard("510510");
		assertEquals(16, card.length());
		assertTrue(card.startsWith("510510"));
		// The generated card is 16 digits, starts with the given bin and passes the checksum.
		assertTrue(CreditCardActivity.luhn(card));
	}
}
