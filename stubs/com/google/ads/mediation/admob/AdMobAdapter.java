// Stand-in for the AdMob SDK (not served by any registry here): an ad service is not rebuilt.
package com.google.ads.mediation.admob;

/** Names the AdMob network when a request carries network extras. */
public class AdMobAdapter {
}
