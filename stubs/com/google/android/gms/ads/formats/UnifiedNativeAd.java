/*
 * Stand-in for the Google Mobile Ads SDK, which no open registry serves: it lets the app's ad
 * code run and shows no ad (every load fails with "no fill").
 */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
