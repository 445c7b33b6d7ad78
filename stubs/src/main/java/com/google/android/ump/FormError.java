package com.google.android.ump;

/** Stand-in for com.google.android.ump.FormError (User Messaging Platform). */
public class FormError {
    /**
     * There are no getters here, unlike the real class, which provides getErrorCode and
     * getMessage.
     */
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
