package prirabex.creditcard;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs CreditCardActivity in Robolectric, its Android host here, through its real
 * lifecycle, after the host's part of binding the billing stand-in. It waits for the bin table,
 * saves the main screen as target/main-screen.png and prints the texts it shows.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static ActivityController<CreditCardActivity> launch(IInAppBillingService.Stub billing) {
		// Action and package must match the activity's bind intent for Robolectric to hand over
		// this binder. Registration comes before setup so the bind made during the lifecycle is
		// answered.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), billing);
		return Robolectric.buildActivity(CreditCardActivity.class).setup();
	}

	static void awaitTable(CreditCardActivity activity) throws InterruptedException {
		activity.dbConnectThread.join();
		// Runs main-thread work queued while the loading thread ran, so its results reach the
		// views.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void start() throws Exception {
		CreditCardActivity activity = launch(new StandInBillingService(RuntimeEnvironment.getApplication())).get();
		awaitTable(activity);
		View screen = activity.getWindow().getDecorView();
		// After setup the decor view has its laid-out size, which gives the bitmap its dimensions.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(screen);
	}

	/**
	 * An invisible view is skipped along with its whole subtree. Buttons and edit fields are
	 * TextViews, so their non-empty texts print too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
