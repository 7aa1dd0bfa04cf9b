package prirabex.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CreditCardActivityTest {
	/**
	 * The five result rows that a successful lookup reveals; assertRowsHidden checks every one of
	 * them.
	 */
	static final int[] ROWS = {R.id.country_row, R.id.netw_row, R.id.bank_row, R.id.type1_row, R.id.type2_row};
	/**
	 * The billing override adds to this list and idleUntil polls its size, so the copy-on-write
	 * list lets writes and reads from different threads proceed without locking.
	 */
	final List<String> consumed = new CopyOnWriteArrayList<String>();
	StandInBillingService billing;
	ActivityController<CreditCardActivity> controller;
	CreditCardActivity activity;

	@Before
	public void start() throws InterruptedException {
		billing = new StandInBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				consumed.add(purchaseToken);
				return super.consumePurchase(apiVersion, packageName, purchaseToken);
			}
		};
		// Registers the billing binder and runs the activity through setup, then waits for its
		// table-loading thread to end.
		controller = Start.launch(billing);
		activity = controller.get();
		Start.awaitTable(activity);
	}

	/**
	 * Polls at most 500 times with 10 ms sleeps (about 5 seconds) and runs queued main-looper work
	 * on each pass. It returns silently on timeout, so the assertion that follows reports the
	 * failure. If the condition already holds, nothing is idled.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	static String text(CreditCardActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(CreditCardActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Clicks verify without waiting, for entries that reveal no rows; callers check the colour
	 * right after the click.
	 */
	static void enter(CreditCardActivity a, String number) {
		((EditText) a.findViewById(R.id.cc_number)).setText(number);
		a.findViewById(R.id.verify_btn).performClick();
	}

	/**
	 * Returns once the country row shows, meaning the lookup has finished and its rows are filled.
	 */
	static void verify(CreditCardActivity a, String number) throws InterruptedException {
		enter(a, number);
		idleUntil(() -> shown(a, R.id.country_row));
	}

	/**
	 * Assumes the background is a ColorDrawable; any other drawable makes the cast throw.
	 */
	int fieldColor() {
		return ((ColorDrawable) activity.findViewById(R.id.cc_number).getBackground()).getColor();
	}

	void assertRowsHidden() {
		for (int row : ROWS)
			assertFalse(shown(activity, row));
	}

	@Test
	public void startShowsTokensHidesRowsLoadsTableAndBindsBilling() {
		// A fresh install starts with 100 tokens.
		assertEquals("100 Tokens", text(activity, R.id.token_cnt));
		assertRowsHidden();
		assertEquals(activity.db.TOTAL_RECORDS, activity.db.LOADED_RECORDS);
		assertNotNull(activity.db.getInfo("411111"));
		// A non-null service shows the billing bind succeeded.
		assertNotNull(activity.mService);
	}

	@Test
	public void verifyValidNumberShowsItsRowsAndCostsOneToken() throws InterruptedException {
		verify(activity, "4111111111111111");
		// The checksum passes, so the field turns green; the single verify takes the count from
		// 100 to 99.
		assertEquals(Color.GREEN, fieldColor());
		assertEquals("UNITED STATES", text(activity, R.id.country));
		assertEquals("VISA", text(activity, R.id.netw));
		assertEquals("FIRST CONTINENTAL BANK", text(activity, R.id.bank));
		assertEquals("CREDIT", text(activity, R.id.type1));
		assertEquals("CLASSIC", text(activity, R.id.type2));
		assertEquals("99 Tokens", text(activity, R.id.token_cnt));

		// an empty subtype keeps its row hidden
		activity.findViewById(R.id.clear_button).performClick();
		// Clearing first hides the rows from the previous result, so the hidden subtype row here
		// comes from this lookup.
		verify(activity, "4222220000000008");
		assertEquals("GERMANY", text(activity, R.id.country));
		assertFalse(shown(activity, R.id.type2_row));
	}

	@Test
	public void verifyInvalidOrEmptyNumberShowsNoRows() throws InterruptedException {
		verify(activity, "4111111111111111");
		// An empty entry still hides every row but leaves the green from the valid number before
		// it.
		enter(activity, "");
		assertEquals(Color.GREEN, fieldColor());
		assertRowsHidden();

		// Only the last digit differs from the valid number, which raises the Luhn sum by one so
		// it is no longer a multiple of ten; the field turns red.
		enter(activity, "4111111111111112");
		assertEquals(Color.RED, fieldColor());
		assertRowsHidden();
	}

	ActivityController<CreditCardActivity> createOnEmptyDatabase() {
		// The launched activity is stopped first, which closes its database, before the file is
		// deleted.
		controller.pause().stop();
		activity.deleteDatabase("creditcard");
		// Only create runs, so a test can fill the field before start begins reloading the table.
		return Robolectric.buildActivity(CreditCardActivity.class).create();
	}

	@Test
	public void verifyWhileTableLoadsShowsProgressThenResult() throws InterruptedException {
		ActivityController<CreditCardActivity> created = createOnEmptyDatabase();
		CreditCardActivity loading = created.get();
		((EditText) loading.findViewById(R.id.cc_number)).setText("4111111111111111");
		// Clicking right after start lands while the table is still loading, which is when the
		// progress dialog appears.
		created.start();
		loading.findViewById(R.id.verify_btn).performClick();
		ProgressDialog progress = loading.progress;
		assertTrue(shadowOf(progress).getTitle().toString().startsWith("Searching..."));
		// Waits for both the result and the dismissal, since either could come first.
		idleUntil(() -> shown(loading, R.id.country_row) && !progress.isShowing());
		assertFalse(progress.isShowing());
		assertEquals("UNITED STATES", text(loading, R.id.country));
	}

	@Test
	public void randomPutsValidNumberFromTableAndCostsEightTokens() throws InterruptedException {
		activity.findViewById(R.id.random_btn).performClick();
		String number = text(activity, R.id.cc_number);
		assertTrue(CreditCardActivity.luhn(number));
		assertNotNull(activity.db.getInfo(number));
		idleUntil(() -> shown(activity, R.id.country_row));
		assertEquals(activity.db.getInfo(number)[0], text(activity, R.id.country));
		// Random plus its lookup take the count from 100 to 92.
		assertEquals("92 Tokens", text(activity, R.id.token_cnt));
	}

	@Test
	public void randomWhileTableLoadsReplacesMagicNumber() throws InterruptedException {
		CreditCardActivity loading = createOnEmptyDatabase().start().get();
		loading.findViewById(R.id.random_btn).performClick();
		// With no table yet, MAGIC_CC fills the field; a real number replaces it once loading
		// ends.
		assertEquals(loading.MAGIC_CC, text(loading, R.id.cc_number));
		idleUntil(() -> shown(loading, R.id.country_row));
		String number = text(loading, R.id.cc_number);
		assertTrue(CreditCardActivity.luhn(number));
		assertEquals(loading.db.getInfo(number)[0], text(loading, R.id.country));
	}

	@Test
	public void clearEmptiesFieldAndHidesRows() throws InterruptedException {
		verify(activity, "4111111111111111");
		activity.findViewById(R.id.clear_button).performClick();
		assertEquals("", text(activity, R.id.cc_number));
		// Clearing resets the field to white, unlike an empty verify, which keeps its colour.
		assertEquals(Color.WHITE, fieldColor());
		assertRowsHidden();
	}

	/**
	 * Backdates the token timestamp by hoursAgo times 3,600,000 ms, e.g. 25 hours gives 90,000,000
	 * ms. hoursAgo is a long, so the product cannot overflow int.
	 */
	void storeTokens(int tokens, long hoursAgo) {
		activity.getPreferences(0).edit().putInt(activity.getString(R.string.tokenct), tokens)
				.putLong(activity.getString(R.string.tokents), System.currentTimeMillis() - hoursAgo * 3600000).commit();
	}

	CreditCardActivity restart() {
		// A new instance of the same class reads the same activity preferences, so it sees what
		// earlier instances stored.
		return Robolectric.buildActivity(CreditCardActivity.class).setup().get();
	}

	@Test
	public void tokensAreKeptTurnOrangeWhenLowAndRefillAfterADay() throws InterruptedException {
		verify(activity, "4111111111111111");
		// The spent token persists across instances.
		assertEquals("99 Tokens", text(restart(), R.id.token_cnt));

		storeTokens(14, 1);
		TextView low = restart().findViewById(R.id.token_cnt);
		assertEquals("14 Tokens", low.getText().toString());
		// A low count of 14 is drawn in orange.
		assertEquals(Color.parseColor("#FF7300"), low.getCurrentTextColor());

		storeTokens(50, 23);
		// At 23 hours the count stays at 50, but at 25 hours it refills to 100, so the refill
		// boundary lies between them.
		assertEquals("50 Tokens", text(restart(), R.id.token_cnt));
		storeTokens(50, 25);
		assertEquals("100 Tokens", text(restart(), R.id.token_cnt));
	}

	@Test
	public void tooFewTokensAskToBuy() throws InterruptedException {
		// 7 tokens is below the 8 that random costs.
		storeTokens(7, 1);
		CreditCardActivity poor = restart();
		poor.findViewById(R.id.random_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Out of tokens!", shadowOf(ask).getTitle());
		assertEquals("7 Tokens", text(poor, R.id.token_cnt));
		// The refused operation spends nothing and fills no number.
		assertEquals("", text(poor, R.id.cc_number));

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper lets the buy dialog opened by the button appear.
		ShadowLooper.idleMainLooper();
		assertEquals("Buy More Tokens", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void liteEditionShowsTwoBanners() {
		for (int id : new int[] {R.id.admob1, R.id.admob2}) {
			LinearLayout container = activity.findViewById(id);
			assertTrue(shown(activity, id));
			assertEquals(1, container.getChildCount());
			assertTrue(container.getChildAt(0) instanceof AdView);
			assertTrue(container.getChildAt(0).getHeight() > 0);
		}
		assertTrue(shown(activity, R.id.verify_btn));
		assertTrue(shown(activity, R.id.cc_number));
	}

	@Test
	public void stopClosesDatabaseStartReopensItAndDestroyUnbindsBilling() throws InterruptedException {
		controller.pause().stop();
		// Stop drops the database; start reopens it and loads again, hence the second awaitTable.
		assertNull(activity.db);
		controller.start();
		Start.awaitTable(activity);
		assertNotNull(activity.db.getInfo("411111"));
		controller.resume().pause().stop().destroy();
		// Destroy must unbind the same connection the activity bound.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(activity.mServiceConn));
	}

	/**
	 * The list inside the buy dialog fills after the dialog opens, so this polls until it holds
	 * the expected number of items.
	 */
	ListView openBuyList(int items) throws InterruptedException {
		activity.findViewById(R.id.token_btn).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy More Tokens", shadowOf(buy).getTitle());
		ListView list = (ListView) shadowOf(buy).getView();
		idleUntil(() -> list.getCount() == items);
		return list;
	}

	@Test
	public void buyListSaysUnavailableWhileNothingIsSold() throws InterruptedException {
		ListView list = openBuyList(1);
		assertEquals("Purchase of tokens unavailable", list.getItemAtPosition(0));
		assertFalse(list.isEnabled());
	}

	@Test
	public void buyListShowsProductsAndPickingOneStartsItsBuyIntent() throws InterruptedException {
		billing.sell("tokens_100", "$0.99");
		billing.sell("day_pass", "$1.99");
		ListView list = openBuyList(2);
		// Each item reads as product id, dash, price.
		assertEquals("tokens_100 - $0.99", list.getItemAtPosition(0));
		assertEquals("day_pass - $1.99", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		// Picking an item starts its purchase under INAPP_REQ_CODE, the code pay later answers
		// with.
		assertEquals(CreditCardActivity.INAPP_REQ_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	void pay(int resultCode, String sku) {
		// Mimics a purchase result whose purchase data carries token "paid-" plus the sku, e.g.
		// "paid-tokens_100".
		shadowOf(activity).callOnActivityResult(CreditCardActivity.INAPP_REQ_CODE, resultCode, new Intent().putExtra(
				"INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"paid-" + sku + "\",\"productId\":\"" + sku + "\"}"));
	}

	@Test
	public void paidResultAddsTokensAndConsumesThePurchase() throws InterruptedException {
		pay(Activity.RESULT_CANCELED, "tokens_100");
		// A cancelled purchase adds nothing.
		assertEquals("100 Tokens", text(activity, R.id.token_cnt));

		pay(Activity.RESULT_OK, "tokens_100");
		assertEquals("200 Tokens", text(activity, R.id.token_cnt));
		assertEquals("100 tokens have been added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		pay(Activity.RESULT_OK, "tokens_1000");
		// tokens_100 adds 100 (100 to 200) and tokens_1000 adds 1000 (200 to 1200).
		assertEquals("1200 Tokens", text(activity, R.id.token_cnt));
		// Consumption is requested after the result, so this waits until both tokens are recorded.
		idleUntil(() -> consumed.size() == 2);
		assertTrue(consumed.containsAll(List.of("paid-tokens_100", "paid-tokens_1000")));
	}

	@Test
	public void dayPassMakesOperationsFreeForADay() throws InterruptedException {
		pay(Activity.RESULT_OK, "day_pass");
		verify(activity, "4111111111111111");
		activity.findViewById(R.id.random_btn).performClick();
		// With a day pass, neither verify nor random spends tokens.
		assertEquals("100 Tokens", text(activity, R.id.token_cnt));

		// Backdates the pass by 25 hours (90,000,000 ms); the L suffix keeps the product in long.
		activity.getPreferences(0).edit().putLong(activity.getString(R.string.daypass), System.currentTimeMillis() - 25 * 3600000L).commit();
		verify(activity, "4111111111111111");
		// The expired pass makes verify cost one token again.
		assertEquals("99 Tokens", text(activity, R.id.token_cnt));
	}
}
