// Stand-in for the Google Play in-app billing helper (IabHelper), which cannot be had here: it answers unpaid.
package com.g5e.pilotbr3.billing.google.util;

/** The outcome of a billing operation: a response code, 0 meaning OK. */
public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
