// Stand-in for the AdMob SDK (not served by any registry here): an ad service is not rebuilt.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Called when a shown interstitial is closed. */
    public void onAdClosed() {
    }
}
