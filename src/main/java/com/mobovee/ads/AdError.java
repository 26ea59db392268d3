/*
 * Pairs an integer code with a message, both fixed at construction, so a shared constant such as
 * the storage-check error can be compared by identity.
 */
package com.mobovee.ads;

public class AdError {
    public static final AdError CHECK_STARAGE_ERROR = new AdError(1003, "Storage check failed");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
