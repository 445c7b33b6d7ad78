package com.google.android.gms.ads;

/** Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads): the banner size, in dp. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * getWidth and getHeight are package-private here; the SDK's are public.
     */
    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
