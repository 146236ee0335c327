// Stand-in for the AdMob SDK (not served by any registry here): an ad service is not rebuilt.
package com.google.android.gms.ads;

import android.os.Bundle;

/** A request for one ad. The stand-in asks no server, so it carries nothing. */
public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
