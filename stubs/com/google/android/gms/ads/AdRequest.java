/*
 * Stand-in for the ad service's AdRequest: the ad service can't be had here, so a request
 * carries nothing and only lets AdView.loadAd be called.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Unlike the Mobile Ads SDK builder, this one takes no settings such as keywords.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
