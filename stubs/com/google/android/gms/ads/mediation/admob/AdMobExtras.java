// Stand-in for the AdMob SDK (ads are not rebuilt here): takes the extras the app passes; nothing reads them.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
	public AdMobExtras(Bundle extras) {
	}
}
