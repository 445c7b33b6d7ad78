package com.google.android.ump;

/** Stand-in for com.google.android.ump.ConsentRequestParameters (User Messaging Platform). */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        /**
         * Nothing can be set on this builder, unlike the real one, which takes debug settings and
         * an under-age tag.
         */
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
