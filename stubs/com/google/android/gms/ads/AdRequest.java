/*
 * Stand-in for the Google Mobile Ads SDK, which no open registry serves: it lets the app's ad
 * code run and shows no ad (every load fails with "no fill").
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
