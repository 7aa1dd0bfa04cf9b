/*
 * Checks a typed 16-digit number with the Luhn rule and looks up its issuer details in a local
 * database, or makes up a random Luhn-valid number from a stored prefix, and charges tokens for
 * each action. The database opens on a background thread from onStart. Each search thread waits
 * for that loader, tries shorter and shorter prefixes of the number, and posts the first match to
 * displayData on the UI thread. The token balance, its refill timestamp and a day-pass timestamp
 * live in the activity's private preferences. Token packs and the day pass are bought through the
 * bound in-app billing service, and onActivityResult credits them.
 */
package prirabex.creditcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token rule: verify costs VERIFY_TOKENS and random costs RANDOM_TOKENS, unless a day pass bought
 * within the last 24 hours is active.
 */
public class CreditCardActivity extends Activity
{
	/**
	 * Opened by the loader thread in onStart and set to null in onStop, so it may be null or still
	 * loading when a button is pressed.
	 */
	DBWrapper db;
	/**
	 * Card number under search, shared between the verify click and its search thread; the search
	 * thread may swap in a generated number.
	 */
	String mCard;
	/**
	 * Loader started in onStart; while it is alive, searches wait on it and random generation is
	 * deferred.
	 */
	Thread dbConnectThread;
	/**
	 * Stays null until onServiceConnected runs, and is set back to null on disconnect.
	 */
	IInAppBillingService mService;
	
	LinearLayout adContainer1;
	LinearLayout adContainer2;
	TextView tokencnt;
	TextView countryT, netwT, bankT, type1T, type2T;
	TableRow countryR, netwR, bankR, type1R, type2R;
	ArrayList<String> skuList;
	/**
	 * Cached balance, kept in step with preferences by setTokens; setTokens reads its old value to
	 * decide whether to stamp the refill time.
	 */
	public int CURRENT_TOKENS = 0;
	
	public final static int INAPP_REQ_CODE = 1869;
	/**
	 * Starting balance and also the daily refill floor that getTokens restores.
	 */
	public final static int DEFAULT_TOKENS = 100;
	public final static int VERIFY_TOKENS = 1;
	public final static int RANDOM_TOKENS = 8;
	/**
	 * Balances below this value turn the counter orange.
	 */
	public final static int LOW_TOKENS = 15;
	
	/**
	 * This number passes luhn (the digit sum is 60), so it reaches the search thread, which
	 * replaces it with a random card once the database has loaded.
	 */
	final String MAGIC_CC = "1234567890123452";
	ProgressDialog progress;
	
	/**
	 * Keeps mService in step with the billing connection made in onCreate.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) 
		{
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	/**
	 * Unbinds only when the service is connected; mService is null before connection and after a
	 * disconnect.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mService != null) {
	        unbindService(mServiceConn);
	    }
	}
	
	/**
	 * Closes the database whenever the activity leaves the screen; onStart opens it again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (db != null)
			db.close();
		db = null;
	}
	
	/**
	 * getWritableDatabase runs on a worker thread so that opening and loading the database doesn't
	 * block the UI.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (db == null) {
			dbConnectThread = new Thread(new Runnable() {
				public void run() {
					db = new DBWrapper(CreditCardActivity.this);
					db.getWritableDatabase();
					// A progress dialog opened by a verify click while loading is still under way
					// is closed here when loading ends.
					if (progress != null && progress.isShowing())
						progress.dismiss();
				}
			});
			dbConnectThread.start();
		}
	}
	
	/**
	 * Returns the stored count, but at least DEFAULT_TOKENS once the refill timestamp is more than
	 * 24 hours old. Example: a stored value of 3 with a stamp 30 hours old gives max(3, 100) =
	 * 100. With no stored values, the count defaults to 100 and the stamp defaults to 0.
	 */
	private int getTokens()
	{
		SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		int storedTokens = sharedPref.getInt(getString(R.string.tokenct), DEFAULT_TOKENS);
        long storedTimestamp = sharedPref.getLong(getString(R.string.tokents), 0);
        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// The refilled value is only returned here; preferences keep the old count until the next
		// setTokens.
		return Math.max(storedTokens, (storedTimestamp >= yesterday.getTimeInMillis() ? 0 : DEFAULT_TOKENS));
	}
	
	/**
	 * Shows and stores a new balance; the counter turns orange below LOW_TOKENS.
	 */
	private void setTokens(int x)
	{
		tokencnt.setText(x + " Tokens");
		if (x < LOW_TOKENS)
			tokencnt.setTextColor(Color.parseColor("#FF7300"));
		SharedPreferences.Editor editor = this.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt(getString(R.string.tokenct), x);
		// The refill clock starts only when the balance first drops from at least 100 to below
		// 100. Example: 100 to 99 stamps the time, but a later 99 to 98 does not, so the refill
		// comes 24 hours after the first drop.
		if (CURRENT_TOKENS >= DEFAULT_TOKENS && x < DEFAULT_TOKENS) {
			long ts =  Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
			editor.putLong(getString(R.string.tokents), ts);
		}	
		this.CURRENT_TOKENS = x;
		editor.commit();
	}
	
	/**
	 * True while the day-pass stamp is less than 24 hours old; a stamp that was never stored
	 * defaults to 0, which gives false.
	 */
	private boolean chkDayPass()
	{
		SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        long dayPassTimestamp = sharedPref.getLong(getString(R.string.daypass), 0);
        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return dayPassTimestamp > yesterday.getTimeInMillis();
	}
	
	private void setDayPass()
	{
		SharedPreferences.Editor editor = this.getPreferences(Context.MODE_PRIVATE).edit();
		long ts =  Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
		editor.putLong(getString(R.string.daypass), ts);
		editor.commit();
	}
	
	/**
	 * Sets up views, billing, ads and the button handlers; tokens are read from preferences once
	 * here and tracked in CURRENT_TOKENS afterwards.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Bind to Google Play in-app billing
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the intent to the Play Store package makes the bind go only to its billing
		// service.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// Obtain components from the view
		final Button    chkBtn    = (Button) findViewById(R.id.verify_btn);
		final Button    rndBtn    = (Button) findViewById(R.id.random_btn);
		final LinearLayout tokenBtn = (LinearLayout) findViewById(R.id.token_btn);
		ImageView       clearb    = (ImageView) findViewById(R.id.clear_button);
		final EditText  ccnumber  = (EditText) findViewById(R.id.cc_number);
		adContainer1 = (LinearLayout) findViewById(R.id.admob1);
		adContainer2 = (LinearLayout) findViewById(R.id.admob2);
		tokencnt = (TextView) findViewById(R.id.token_cnt);
		countryT = (TextView) findViewById(R.id.country);
		netwT = (TextView) findViewById(R.id.netw);
		bankT = (TextView) findViewById(R.id.bank);
		type1T = (TextView) findViewById(R.id.type1);
		type2T = (TextView) findViewById(R.id.type2);
		
		// Obtain rows from the view
		countryR = (TableRow) findViewById(R.id.country_row);
		netwR = (TableRow) findViewById(R.id.netw_row);
		bankR = (TableRow) findViewById(R.id.bank_row);
		type1R = (TableRow) findViewById(R.id.type1_row);
		type2R = (TableRow) findViewById(R.id.type2_row);
		
		// Obtain token count from preferences
        this.CURRENT_TOKENS = getTokens();
        // Shows the balance that getTokens computed, including any refill, without writing it
        // back.
        tokencnt.setText(CURRENT_TOKENS + " Tokens");
        if (CURRENT_TOKENS < LOW_TOKENS)
        	tokencnt.setTextColor(Color.parseColor("#FF7300"));
        
        // If the app is Lite Edition, enable Ads
		if (getString(R.string.app_name).toLowerCase(Locale.US).indexOf("lite") != -1) {
			// Ads are added only when the app name contains "lite", whatever its case.
			AdView adView1 = new AdView(this);
			adView1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView1.setAdSize(AdSize.SMART_BANNER);
			AdView adView2 = new AdView(this);
			adView2.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			adView2.setAdSize(AdSize.SMART_BANNER);
			Bundle extras = new Bundle();
			extras.putString("color_bg", "FFFFFF");
			extras.putString("color_text", "000000");
			AdMobExtras admobExtras = new AdMobExtras(extras);
			AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(admobExtras).build();
			adView1.loadAd(adRequest);
			adView2.loadAd(adRequest);
			adContainer1.addView(adView1);
			adContainer2.addView(adView2);
			adContainer1.setPadding(0, 0, 0, 10);
			adContainer2.setPadding(0, 0, 0, 10);
			adContainer1.setVisibility(View.VISIBLE);
			adContainer2.setVisibility(View.VISIBLE);
		}
		
		// Define dialog warning user that they are out of tokens
		final AlertDialog.Builder NOTOKENS_DIAG = new AlertDialog.Builder(this)
				.setTitle("Out of tokens!")
				.setMessage("You don't have enough tokens to do that. Your tokens will be refilled after 24 hours, do you want to buy more tokens now?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							userBuyTokens();
						}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
				})
				.setIcon(R.drawable.card_invalid);
	        
		// Define what to do if verify button is pressed
		chkBtn.setOnClickListener(new View.OnClickListener() 
		{
			// Each accepted press charges VERIFY_TOKENS at the end, unless a day pass is active,
			// even when the field is empty or fails the Luhn check.
			public void onClick(View v)
			{
				// With a day pass active, the guard lets the press through even at zero tokens.
				if (CURRENT_TOKENS-VERIFY_TOKENS < 0 && !chkDayPass()) {
					NOTOKENS_DIAG.show();
					return;
				}
				mCard = ccnumber.getText().toString();
				ccnumber.setHighlightColor(Color.YELLOW);
				countryR.setVisibility(TableRow.INVISIBLE);
				netwR.setVisibility(TableRow.INVISIBLE);
				bankR.setVisibility(TableRow.INVISIBLE);
				type1R.setVisibility(TableRow.INVISIBLE);
				type2R.setVisibility(TableRow.INVISIBLE);
				// An empty field leaves all rows hidden and skips both the background colour
				// change and the search.
				if (mCard.length() == 0)
					;
				else if (luhn(mCard) && mCard.length() > 0) {
					ccnumber.setBackgroundColor(Color.GREEN);
					// The progress dialog opens only while loading is under way; otherwise the
					// search runs at once.
					if (CreditCardActivity.this.dbConnectThread != null && CreditCardActivity.this.dbConnectThread.isAlive()) {
						progress = ProgressDialog.show(CreditCardActivity.this, getString(R.string.searching), getString(R.string.wait));
					}
					Thread searchThread = new Thread(new Runnable() {
						public void run() {
							// Waits in one-second steps so that the title can show the share of
							// loaded records in percent, e.g. 250 of 1000 records gives 25%.
							while (CreditCardActivity.this.dbConnectThread != null && CreditCardActivity.this.dbConnectThread.isAlive()) {
								try {
									CreditCardActivity.this.dbConnectThread.join(1000);
									runOnUiThread(new Runnable() {
										public void run() {
											progress.setTitle(getString(R.string.searching) + " "
													+ (CreditCardActivity.this.db.LOADED_RECORDS * 100 / CreditCardActivity.this.db.TOTAL_RECORDS) + "%");
										}
									});
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Loading can end before the dialog exists, when the loader cannot dismiss it
							if (progress != null && progress.isShowing())
								progress.dismiss();
							String[] ccinfo = null;
							// db.getRandomBin is called only now, after the loader has ended,
							// which is why the random button can defer to this point.
							if (mCard.equals(CreditCardActivity.this.MAGIC_CC))
								mCard = rndCard(db.getRandomBin());
							// Longest prefix first: for 16 digits, i = 0 tries the whole number
							// and i = 15 tries just the first digit; the first non-null result
							// wins.
							for (int i = 0; i < mCard.length(); i++) {
								String bin = mCard.substring(0, mCard.length() - i);
								ccinfo = db.getInfo(bin);
								if (ccinfo != null)
									break;
							}
							if (ccinfo != null) {
								final String[] data = ccinfo;
								runOnUiThread(new Runnable() {
									public void run() {
										// Shows the generated number when MAGIC_CC was replaced;
										// otherwise the text already matches.
										if (!ccnumber.getText().toString().equals(mCard))
											ccnumber.setText(mCard);
										displayData(data);
									}
								});
							}
						}
					});
					searchThread.start();
				} else {
					ccnumber.setBackgroundColor(Color.RED);
					countryR.setVisibility(TableRow.INVISIBLE);
					netwR.setVisibility(TableRow.INVISIBLE);
					bankR.setVisibility(TableRow.INVISIBLE);
					type1R.setVisibility(TableRow.INVISIBLE);
					type2R.setVisibility(TableRow.INVISIBLE);
				}
				if (!chkDayPass())
					setTokens(CURRENT_TOKENS-VERIFY_TOKENS);
			}
		});
		
		// Define what to do if random button is pressed
		rndBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// The guard needs the full RANDOM_TOKENS; the verify click it triggers then passes
				// its own smaller guard.
				if (CURRENT_TOKENS-RANDOM_TOKENS < 0 && !chkDayPass()) {
					NOTOKENS_DIAG.show();
					return;
				}
				// While the database is still loading, getRandomBin can't run yet, so MAGIC_CC is
				// entered and the search thread generates the card after loading ends.
				if (CreditCardActivity.this.dbConnectThread != null && CreditCardActivity.this.dbConnectThread.isAlive()) {
					ccnumber.setText(MAGIC_CC);
					chkBtn.performClick();
				} else {
					ccnumber.setText(rndCard(db.getRandomBin()));
					chkBtn.performClick();
				}
				// The verify click above has already taken VERIFY_TOKENS of the cost
				if (!chkDayPass())
					setTokens(CURRENT_TOKENS-RANDOM_TOKENS+VERIFY_TOKENS);
			}
		});
		
		// Define what to do if clear button is pressed
		clearb.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				ccnumber.setText(null);
				ccnumber.setBackgroundColor(Color.WHITE);
				countryR.setVisibility(TableRow.INVISIBLE);
				netwR.setVisibility(TableRow.INVISIBLE);
				bankR.setVisibility(TableRow.INVISIBLE);
				type1R.setVisibility(TableRow.INVISIBLE);
				type2R.setVisibility(TableRow.INVISIBLE);
			}
		});
		
		// Define what to do if token button is pressed
		skuList = new ArrayList<String>();
	    // These SKUs are the product IDs that getSkuDetails queries and that onActivityResult
	    // compares purchases against.
	    skuList.add(getString(R.string.sku_100_tokens));
	    skuList.add(getString(R.string.sku_1000_tokens));
	    skuList.add(getString(R.string.sku_day_pass));
   
	    tokenBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				userBuyTokens();
			}
		});
	}
	
	/**
	 * Shows the purchase dialog at once and fills its list from a worker thread as Play answers;
	 * choosing an entry starts the Play purchase flow.
	 */
	private void userBuyTokens()
	{
		// Contacting Google Play to obtain a list of items available
 		final ListView modeList = new ListView(CreditCardActivity.this);    
 		final ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(CreditCardActivity.this, 
 				android.R.layout.simple_list_item_1);
 		modeList.setAdapter(modeAdapter);
 		modeList.setBackgroundColor(Color.parseColor("#F0F0F0"));
		Thread workerThread = new Thread(new Runnable() {
			public void run() {
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				try {
					// Billing API version 3; a RESPONSE_CODE of 0 means success, and any other
					// code shows a disabled placeholder entry.
					Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						// An empty details list gets the same disabled placeholder entry as a
						// failed query.
						if (responseList.size() == 0) {
							runOnUiThread(new Runnable() {
								public void run() {
									modeAdapter.add("Purchase of tokens unavailable");
									modeList.setEnabled(false);
								}
							});
						}
						// Each entry is shown as "productId - price"; the click handler splits on
						// " - " to get the SKU back.
						for (String thisResponse : responseList) {
							final JSONObject object = new JSONObject(thisResponse);
							final String sku = object.getString("productId");
							final String price = object.getString("price");
							runOnUiThread(new Runnable() {
								public void run() {
									modeAdapter.add(sku + " - " + price);
								}
							});
						}
					}
					else {
						runOnUiThread(new Runnable() {
							public void run() {
								modeAdapter.add("Purchase of tokens unavailable");
								modeList.setEnabled(false);
							}
						});
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}     				
			}
		});
 		workerThread.start();

 		// Defining options dialog
 		final AlertDialog.Builder builder = new AlertDialog.Builder(CreditCardActivity.this);						 		
 		builder.setTitle("Buy More Tokens");
 		builder.setIcon(R.drawable.card_valid);
 		builder.setView(modeList);
 		// The dialog is shown before the worker thread finishes, so entries appear in it as they
 		// arrive.
 		final Dialog dialog = builder.create();
 		dialog.show();
 		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
 		{
     		@Override
     		public void onItemClick(AdapterView<?> parent, final View view,
     				int position, long id) 
     		{
     			try {
     				// The chosen entry's SKU is used to request a buy intent, and its result comes
     				// back to onActivityResult under INAPP_REQ_CODE.
     				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
     						modeAdapter.getItem(position).split(" - ")[0], "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
     				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
     				startIntentSenderForResult(pendingIntent.getIntentSender(),
     						INAPP_REQ_CODE, new Intent(), 0, 0, 0);
     			} catch (RemoteException e) {
     				e.printStackTrace();
     			} catch (IntentSender.SendIntentException e) {
     				e.printStackTrace();
     			}	
     			dialog.dismiss();
     		}	
     	}); 	
	}
	
	/**
	 * Expects at least five entries in the order country, network, bank, type 1, type 2; a null or
	 * empty entry leaves its row hidden.
	 */
	public void displayData(String[] ccinfo)
	{
		if (ccinfo[0] != null && ccinfo[0].length() > 0) {
			countryR.setVisibility(TableRow.VISIBLE);
			countryT.setText(ccinfo[0]);
		}
		if (ccinfo[1] != null && ccinfo[1].length() > 0) {
			netwR.setVisibility(TableRow.VISIBLE);
			netwT.setText(ccinfo[1]);
		}
		if (ccinfo[2] != null && ccinfo[2].length() > 0) {
			bankR.setVisibility(TableRow.VISIBLE);
			bankT.setText(ccinfo[2]);
		}
		if (ccinfo[3] != null && ccinfo[3].length() > 0) {
			type1R.setVisibility(TableRow.VISIBLE);
			type1T.setText(ccinfo[3]);
		}
		if (ccinfo[4] != null && ccinfo[4].length() > 0) {
			type2R.setVisibility(TableRow.VISIBLE);
			type2T.setText(ccinfo[4]);
		}
	}
	
	/**
	 * Only 16-digit strings pass. Digits in odd positions (1st, 3rd, …) are doubled, and 9 is
	 * subtracted from doubles of 10 or more. Example: 4111111111111111 gives 8 + 7×2 = 22 from odd
	 * positions plus 8 from even positions, 30 in all, so it passes.
	 */
	public static boolean luhn(String card)
	{
		if (card.length() != 16)
			return false;
		int n = 0, k;
		// Integer.parseInt throws NumberFormatException on any non-digit character.
		for (int i = 1; i < card.length()+1; i++) {
			k = Integer.parseInt(card.substring(i - 1, i));
			if (i%2 == 0)
				n = n + k;
			else if(k*2 < 10)
				n = n + k*2;
			else if(k*2 >= 10)
				n = n + (k*2) - 9;
		}
		// A sum of 0, as for all zeros, is rejected even though 0 % 10 is 0.
		return (n%10 == 0) && n != 0;
	}
	
	/**
	 * Pads init with random digits to 15 and then appends a check digit; the Random is seeded with
	 * the current time.
	 */
	public static String rndCard(String init)
	{
		String cc = init;
		Random r = new Random(System.currentTimeMillis());
		int d; // digit
		for(int i = 0; i < 15 - init.length(); i++) {
			d = r.nextInt(10);
			cc += d;
		}
		// Append the check digit from 0 to 9 that makes it a valid card
		for(int i = 0; i < 10; i++) {
			// The last digit sits in an even position and is added unchanged, so the first digit
			// that passes is the check digit. Example: 411111111111111 sums to 29, so 0 fails, 1
			// gives 30, and the loop stops with 4111111111111111.
			cc += i;
			if(luhn(cc))
				break;
			else                  
				cc = cc.substring(0, 15);
		}  
		return cc;
	}
	
	/**
	 * Handles only purchases started with INAPP_REQ_CODE; the result is applied only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == INAPP_REQ_CODE) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if (resultCode == RESULT_OK) {
		    	try {
		    		JSONObject jo = new JSONObject(purchaseData);
		    		final String token = jo.getString("purchaseToken");
		    		final String sku = jo.getString("productId");
		    		Thread workerThread = new Thread(new Runnable() {
			    		public void run() {
			    			try {
								// Consuming the purchase on a worker thread keeps the remote call
								// off the UI thread and lets the same SKU be bought again.
								mService.consumePurchase(3, getPackageName(), token);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
			    		}
		    		});
		    		workerThread.start();
		    		// The productId picks the reward: 100 or 1000 tokens added to the cached
		    		// balance, or a day pass that stops both buttons from charging for 24 hours.
		    		if (sku.equals(getString(R.string.sku_100_tokens))) {
		    			setTokens(CURRENT_TOKENS + 100);
		    			new AlertDialog.Builder(this).
		    				setTitle("100 tokens have been added").
							setPositiveButton(android.R.string.ok, null).show();
		    		}
		    		else if (sku.equals(getString(R.string.sku_1000_tokens))) {
		    			setTokens(CURRENT_TOKENS + 1000);
		    			new AlertDialog.Builder(this).
	    					setTitle("1000 tokens have been added").
	    					setPositiveButton(android.R.string.ok, null).show();
		    		} else if (sku.equals(getString(R.string.sku_day_pass))) {
		    			setDayPass();
		    			new AlertDialog.Builder(this).
    						setTitle("No tokens will be used by any operation for the next 24 hours").
    						setPositiveButton(android.R.string.ok, null).show();
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
			}
		}
	}
}
