package com.google.android.gms.ads;

/** Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads). */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * The body is empty, so the builder's settings are dropped, whereas the real AdRequest keeps
     * them for the request.
     */
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
