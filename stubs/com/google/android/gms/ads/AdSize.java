// Stand-in for the AdMob SDK (ads are not rebuilt here): the one size the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
	/** Full width, 50dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
